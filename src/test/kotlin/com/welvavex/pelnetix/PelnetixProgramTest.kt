package com.welvavex.pelnetix

import com.welvavex.ProgramTest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll

/** The program after the maintenance user's login to the pelnetix server with the sign-in service's token; logged out at the end. */
abstract class PelnetixProgramTest : ProgramTest() {

    @BeforeAll
    fun logIn() {
        System.setProperty("welvavex.oauth.accessToken", "sample-maintain-sso-token")
        assertTrue(run("cw-login demo-pelnetix maint.user").single().startsWith("UserAccount("))
    }

    @AfterAll
    fun logOut() {
        run("cw-logout")
        System.clearProperty("welvavex.oauth.accessToken")
    }
}
