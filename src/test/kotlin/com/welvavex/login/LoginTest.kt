package com.welvavex.login

import com.welvavex.ProgramTest
import com.welvavex.data.GlobalState
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext
import standin.text

/** Finding the organisation's server through the directory, logging in with a password and out, the users the device remembers, and an ebuilder user's accounts. */
class LoginTest : ProgramTest() {

    /**
     * JUnit runs this after every test, whether or not the test failed.
     */
    @AfterEach
    fun logOut() {
        run("logout")
    }

    @Test
    fun `a user logs in with the password that the organisation's server knows`() {
        // The arguments are the organisation, the user name and the password. A successful login
        // prints the user account.
        val user = run("login demo field.user Field#2024").single()

        assertTrue("username=field.user" in user, user)
        // The organisation's server issued the user a token, and the session is the user's
        assertTrue(standIn.store("org").list("tokens").any { it.text("userName") == "field.user" })
        // The session's user id is field.user's record id in the org store.
        assertEquals("1", koin<CredentialsServiceInterface>().getUserId())
        // last-user prints the device's record of the most recent login.
        assertTrue("user_name=field.user" in run("last-user").single())
    }

    @Test
    fun `a wrong password logs nobody in`() {
        // A refused password prints "null" and leaves no user in the session.
        assertEquals(listOf("null"), run("login demo field.user Wrong#2024"))

        assertNull(koin<CredentialsServiceInterface>().getUserId())
    }

    @Test
    fun `an organisation the directory does not know is refused`() {
        // An organisation the directory cannot resolve prints "error:", not "null", which keeps it
        // apart from a refused password.
        val answer = run("login nowhere field.user Field#2024").single()

        assertTrue(answer.startsWith("error:"), answer)
        assertNull(koin<CredentialsServiceInterface>().getUserId())
    }

    @Test
    fun `a user who logged in before logs in against the stored password when the server refuses`() {
        // This first login lets the device store the password that the next login falls back on.
        run("login demo field.user Field#2024")
        run("logout")
        // The server no longer takes this password: the stored one still lets the user in
        password("Changed#2025")
        try {
            assertTrue("username=field.user" in run("login demo field.user Field#2024").single())
        } finally {
            // Restores the server's password so that later tests can log in with it.
            password("Field#2024")
        }
    }

    @Test
    fun `a user who logged in before logs in offline, with the servers out of reach`() {
        // run takes several commands and runs them in order. The preference saved in this session
        // must outlive the logout to be read back offline.
        run("login demo field.user Field#2024", "pref-set 7 PREF_BASEMAP streets", "logout")
        // The current directory URL is kept for the finally block to restore.
        val directory = run("setting pk_directory_server_url").single()
        // With the directory pointed at an address out of reach, every online login fails.
        run("setting pk_directory_server_url http://127.0.0.1:1/")
        try {
            assertTrue(run("login demo field.user Field#2024").single().startsWith("error:"))

            // local-login checks only the password stored on the device: a wrong one prints
            // "null".
            assertEquals(listOf("null"), run("local-login field.user Wrong#2024"))
            assertTrue("username=field.user" in run("local-login field.user Field#2024").single())
            // The offline session reads the preferences saved in the earlier online session.
            assertTrue("preference_value=streets" in run("pref-get 7 PREF_BASEMAP").single())
            assertEquals("1", koin<CredentialsServiceInterface>().getUserId())
        } finally {
            run("setting pk_directory_server_url $directory")
        }
    }

    @Test
    fun `logging out ends the session`() {
        run("login demo field.user Field#2024")

        // Logout prints "logged out" and clears the credentials, the SESSION_SCOPE scope, the
        // Unity API base URL and GlobalState.loggedIn.
        assertEquals(listOf("logged out"), run("logout"))
        assertNull(koin<CredentialsServiceInterface>().getUserId())
        assertNull(GlobalContext.get().getScopeOrNull("SESSION_SCOPE"))
        assertEquals("", UnityApiConfiguration.baseURL)
        assertFalse(GlobalState.loggedIn)
    }

    @Test
    fun `the device remembers each user once, and who logged in last`() {
        // A second user of the organisation
        val org = standIn.store("org")
        // Copies field.user's record under id 3 with a new name and password. This adds a second
        // user rather than replacing the first, and the record is not removed afterwards.
        org.put("useraccounts", JsonObject(org.find("useraccounts", "1")!! + mapOf(
            "id" to JsonPrimitive(3), "userName" to JsonPrimitive("crew.user"), "password" to JsonPrimitive("Crew#2024"))))
        run("login demo field.user Field#2024", "logout", "login demo crew.user Crew#2024")
        assertTrue("user_name=crew.user" in run("last-user").single())

        run("logout", "login demo field.user Field#2024")

        val users = run("device-users").single()
        // The \b keeps a longer user name from counting as a match. Each user must appear exactly
        // once, even though field.user has logged in twice.
        assertEquals(1, Regex("user_name=field.user\\b").findAll(users).count(), users)
        assertEquals(1, Regex("user_name=crew.user\\b").findAll(users).count(), users)
        assertTrue("user_name=field.user" in run("last-user").single())
    }

    @Test
    fun `the accounts of a user logged in to an ebuilder organisation are listed`() {
        run("eb-login demo-ebuilder eb.user Build#2024")

        val accounts = run("accounts").single()
        // The ebuilder user's accounts are printed as a list that starts with the eb-demo account.
        assertTrue(accounts.startsWith("[Account(id=eb-demo, name=Demo Construction"), accounts)
    }

    /** The password that the organisation's server holds for field.user. */
    private fun password(password: String) {
        standIn.store("org").patch("useraccounts", "1", buildJsonObject { put("password", JsonPrimitive(password)) })
    }
}
