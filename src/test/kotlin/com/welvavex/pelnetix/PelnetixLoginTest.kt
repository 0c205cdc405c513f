/*
 * Checks a first login to the demo-pelnetix organisation end to end. The login command returns the
 * refusal line, and the pelnetix store records a token issued for the user. Even so, no user id is
 * kept and a pull fails. A second login returns the same refusal. The sign-in token is passed
 * through a JVM-wide system property, which clearToken removes after each test.
 */
package com.welvavex.pelnetix

import com.welvavex.ProgramTest
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.text

/** Logging in to the pelnetix server (organisation demo-pelnetix) from the start: its licence checks refuse the login. */
class PelnetixLoginTest : ProgramTest() {
    private val signInToken = "welvavex.oauth.accessToken"

    @AfterEach
    fun clearToken() {
        // System properties are shared by the whole JVM, so leaving the token set would let later
        // test classes sign in with it.
        System.clearProperty(signInToken)
    }

    @Test
    fun `the licence checks refuse the login, which leaves no session, and the next login runs them again`() {
        // A user that no other test logs in, so that the login is the user's first
        System.setProperty(signInToken, "sample-crew-sso-token")
        // This is the whole output that cw-login prints when refused: one line in a list.
        // Comparing the full list both times means any extra output line also fails the test.
        val refused = listOf("PELNETIX_ALL_SYNC_TASKS FAILED: logged out")
        assertEquals(refused, run("cw-login demo-pelnetix crew.user"))
        // the pelnetix server was asked with a session it issued for the user
        assertTrue(standIn.store("pelnetix").list("tokens").any { it.text("userName") == "crew.user" })

        // A null user id shows that the refused login left no session behind, even though the
        // server did issue a token.
        assertNull(koin<CredentialsServiceInterface>().getUserId())
        assertTrue(run("cw-pull workorders").single().startsWith("error"))
        // The same refusal on a repeat login shows that the licence checks are not remembered as
        // passed and skipped.
        assertEquals(refused, run("cw-login demo-pelnetix crew.user"))
    }
}
