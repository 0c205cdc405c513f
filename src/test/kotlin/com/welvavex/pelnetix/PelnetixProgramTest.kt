/*
 * Base class for tests that need a session on the pelnetix server. logIn runs once before a
 * subclass's tests and logOut once after them. Because both are instance methods under @BeforeAll
 * and @AfterAll, JUnit needs a per-class test instance for them. logIn goes through the same steps
 * a login window takes and asserts each result. A broken step therefore fails the setup at that
 * step, not in some later test.
 */
package com.welvavex.pelnetix

import com.welvavex.ProgramTest
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.oauth.OAuthType
import com.welvavex.kmp.oauth.authorizationgrant.AuthenticationStatus
import com.welvavex.kmp.oauth.loginAuthConfig
import com.welvavex.kmp.oauth.mapAuthConfig
import com.welvavex.presenter.login.CwLoginManagerInterface
import com.welvavex.unity.api.util.LoginPayload
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import unnamed.OAuthFlowFactory

/**
 * The program after the maintenance user's login to the pelnetix server with the sign-in service's token; logged out at the end.
 * The stand-in refuses the licence checks, so the test logs in as a login that passed them does, by the login window's
 * calls (the organisation, the login, the map portal sign-in, the token payload) without the login sync.
 */
abstract class PelnetixProgramTest : ProgramTest() {

    @BeforeAll
    fun logIn() = runBlocking {
        // The token property is set first, because the steps below sign in with it.
        System.setProperty("welvavex.oauth.accessToken", "sample-maintain-sso-token")
        koin<GlobalDataRepositoryInterface>().fetchAndStoreOrganisation("demo-pelnetix")
        // This payload carries only the user name; the other two fields are empty strings.
        UnityApiConfiguration.loginPayload = LoginPayload("maint.user", "", "")
        // The auth type is set before the login manager and the map sign-in read the shared login
        // configuration.
        loginAuthConfig.authType = OAuthType.ARCGIS
        assertNotNull(koin<CwLoginManagerInterface>().login("maint.user", "demo-pelnetix"))
        // Only the returned status of the map portal sign-in is checked. The callback ignores both
        // of its arguments.
        assertEquals(AuthenticationStatus.SUCCESS, OAuthFlowFactory.getOAuthFlowInterface(mapAuthConfig).authenticate { _, _ -> }.status)
        assertTrue(koin<PelnetixDataRepositoryInterface>().getTokenPayload())
    }

    @AfterAll
    fun logOut() {
        // The session is ended before the token property is removed, which reverses the order of
        // logIn.
        run("cw-logout")
        System.clearProperty("welvavex.oauth.accessToken")
    }
}
