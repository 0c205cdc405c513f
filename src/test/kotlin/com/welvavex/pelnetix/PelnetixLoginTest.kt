package com.welvavex.pelnetix

import com.welvavex.ProgramTest
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.text

/** Logging in to the pelnetix server (organisation demo-pelnetix): its licence checks refuse the login. */
class PelnetixLoginTest : ProgramTest() {
    private val signInToken = "welvavex.oauth.accessToken"

    @AfterEach
    fun logOut() {
        run("cw-logout")
        System.clearProperty(signInToken)
    }

    @Test
    fun `the user logs in, and the licence checks refuse the pelnetix server`() {
        System.setProperty(signInToken, "sample-maintain-sso-token")
        val user = run("cw-login demo-pelnetix maint.user").single()
        assertTrue(user.startsWith("UserAccount(") && "maint.user" in user, user)
        assertTrue(koin<GlobalDataRepositoryInterface>().findUserExists("demo-pelnetix", "maint.user"))

        assertEquals(listOf("false"), run("cw-licence"))
        // the pelnetix server was asked with a session it issued for the user
        assertTrue(standIn.store("pelnetix").list("tokens").any { it.text("userName") == "maint.user" })
    }
}
