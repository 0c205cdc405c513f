package com.welvavex.login

import com.welvavex.ProgramTest
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.text

/** Single sign-on through the sign-in service. */
class SsoLoginTest : ProgramTest() {

    /** The setting from which the sign-in stand-in takes the token that the sign-in service would give. */
    private val signInToken = "welvavex.oauth.accessToken"

    @AfterEach
    fun logOut() {
        run("logout")
        // Clearing the property after every test keeps one test's token from reaching the next
        // test in the same JVM.
        System.clearProperty(signInToken)
    }

    @Test
    fun `a user signs in with the sign-in service and logs in with the token it gives`() {
        System.setProperty(signInToken, "sample-sso-access-token")

        val user = run("sso-login demo sso.user").single()

        assertTrue("username=sso.user" in user, user)
        // The organisation's server traded the sign-in token for one of its own
        assertTrue(standIn.store("org").list("tokens").any { it.text("userName") == "sso.user" })
        // sso.user's record id in the org store is "2".
        assertEquals("2", koin<CredentialsServiceInterface>().getUserId())
        // The device remembers the user with the organisation's sign-in provider
        assertTrue("sso_provider_name=Sign-in Service, user_name=sso.user" in run("last-user").single())
    }

    @Test
    fun `a password login after a single sign-on runs as its own user`() {
        System.setProperty(signInToken, "sample-sso-access-token")
        // The password login replaces the single sign-on session. clear-config drops field.user's
        // stored config, so config-sync must run in full.
        run("sso-login demo sso.user", "login demo field.user Field#2024", "clear-config demo field.user")

        assertEquals(listOf("FULL COMPLETE"), run("config-sync"))
        // field.user's applications: sso.user has only the first
        assertEquals(listOf("[10 Field Inspections: 0, 11 Work Orders: 0]"), run("apps"))
    }

    @Test
    fun `a sign-in token that the organisation's server does not take logs nobody in`() {
        System.setProperty(signInToken, "unknown-sign-in-token")

        // A token the server does not take prints "null" and logs nobody in.
        assertEquals(listOf("null"), run("sso-login demo sso.user"))
        assertNull(koin<CredentialsServiceInterface>().getUserId())
    }
}
