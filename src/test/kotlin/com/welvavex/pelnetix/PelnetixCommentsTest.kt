package com.welvavex.pelnetix

import com.welvavex.ProgramTest
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.text

/** An activity's comments, read and added on the pelnetix server where the window does it after a login. */
class PelnetixCommentsTest : ProgramTest() {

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

    @Test
    fun `an activity's comments are read, and a comment added is on the server`() {
        val comments = run("cw-comments WorkOrder 1001").single()
        assertTrue("Valve box is buried" in comments, comments)
        val added = run("cw-comment WorkOrder 1001 Probe found the box").single()
        assertTrue("Probe found the box" in added && "Morgan Maint" in added, added)
        assertTrue(standIn.store("pelnetix").list("General/Comments").any { it.text("comments") == "Probe found the box" })
    }
}
