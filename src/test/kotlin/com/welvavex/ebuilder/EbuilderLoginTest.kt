/*
 * Checks eb-login, eb-logout, the agreement commands and eb-mfa against the server's ebuilder
 * store, reading and changing its collections through find, list, put and patch. A session shows
 * up as a record in tokens, keyed by the security token the credentials service holds. Patches to
 * users and accounts are undone in finally, and sessions are closed with eb-logout, so the next
 * login starts from the sample state.
 */
package com.welvavex.ebuilder

import com.welvavex.ProgramTest
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Logging in to the ebuilder server (organisation demo-ebuilder), its agreements, its verification code and logging out. */
class EbuilderLoginTest : ProgramTest() {
    private val eb get() = standIn.store("ebuilder")
    private val login = "eb-login demo-ebuilder eb.user Build#2024"

    @Test
    fun `logs in to the ebuilder account and out again`() {
        val account = run(login).single()
        assertTrue(account.startsWith("UserAccount(_id=u-100, username=eb.user"), account)
        // A login also records the user locally, which findUserExists reports by organisation and
        // user name.
        assertTrue(koin<GlobalDataRepositoryInterface>().findUserExists("demo-ebuilder", "eb.user"))
        val token = koin<CredentialsServiceInterface>().securityToken
        assertNotNull(eb.find("tokens", token!!), "the server holds the session")

        assertEquals(listOf("true"), run("eb-logout"))
        // Logging out must end the session on the server, not only in the program.
        assertNull(eb.find("tokens", token), "the server ended the session")
    }

    @Test
    fun `a wrong password or a locked account is refused and opens no session`() {
        // Logging out first makes the token count a baseline that neither refused login may raise.
        run("eb-logout")
        val tokens = eb.list("tokens").size
        assertEquals(listOf("error: InvalidCredentials"), run("eb-login demo-ebuilder eb.user Wrong#1"))
        // Locking is a patch on the user record, undone in finally so later logins work.
        eb.patch("users", "u-100", JsonObject(mapOf("locked" to JsonPrimitive(true))))
        try {
            assertEquals(listOf("error: AccountLocked"), run(login))
        } finally {
            eb.patch("users", "u-100", JsonObject(mapOf("locked" to JsonPrimitive(false))))
        }
        assertEquals(tokens, eb.list("tokens").size)
    }

    @Test
    fun `pending agreements are listed, and one accepted is gone from the list`() {
        // Stored with an empty acceptedBy list, so the agreement is pending for every user.
        eb.put("agreements", buildJsonObject {
            put("id", "agr-2")
            put("accountId", "eb-demo")
            put("title", "Site safety rules")
            put("text", "Wear a helmet on site.")
            put("acceptedBy", JsonArray(emptyList()))
        })
        val account = run(login).single()
        assertTrue("hasPendingAgreements=true" in account, account)

        assertEquals(listOf("[Agreement(id=agr-2, title=Site safety rules, text=Wear a helmet on site.)]"), run("eb-agreements"))
        // An unknown agreement id is refused, and only the accepted agreement records u-100.
        assertEquals(listOf("false"), run("eb-accept agr-unknown"))
        assertEquals(listOf("true"), run("eb-accept agr-2"))
        assertEquals(JsonArray(listOf(JsonPrimitive("u-100"))), eb.find("agreements", "agr-2")!!["acceptedBy"])
        assertEquals(listOf("[]"), run("eb-agreements"))
        run("eb-logout")
    }

    @Test
    fun `an account that asks for a verification code takes only the right one`() {
        eb.patch("accounts", "eb-demo", JsonObject(mapOf("mfaRequired" to JsonPrimitive(true))))
        try {
            val account = run(login).single()
            assertTrue("mfaRequired=true" in account, account)
            // A refused code does not stop the right code from being accepted afterwards.
            assertEquals(listOf("false"), run("eb-mfa 654321"))
            assertEquals(listOf("true"), run("eb-mfa 123456"))
            // the program now holds the token of a full session, which opens the server's other calls
            val session = eb.find("tokens", koin<CredentialsServiceInterface>().securityToken!!)
            assertTrue(session != null && "mfaPending" !in session, session.toString())
            run("eb-logout")
        } finally {
            eb.patch("accounts", "eb-demo", JsonObject(mapOf("mfaRequired" to JsonPrimitive(false))))
        }
    }
}
