/*
 * Drives the connect commands against the server's connect store. connect-token takes a token from
 * a system property, and connect-views, connect-topic and connect-link then call the service with
 * it. Each test checks the printed lines and then what the store holds. A @BeforeEach removes
 * every token held, so no test depends on an earlier sign-in.
 */
package com.welvavex.device

import com.welvavex.ProgramTest
import com.welvavex.trimbleconnect.api.WelvavexConnectApi
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import standin.text
import unnamed.TokenStore

/** The connect service: its project's views, and the topics with document links that processes are shared through. */
class ConnectTest : ProgramTest() {

    /** The setting from which the sign-in stand-in takes the token that the sign-in service would give the connect service. */
    private val signInToken = "welvavex.oauth.TC-OAuth-Key.accessToken"

    /** The connect project that the program works in. */
    private val project = "8Ye3LFp2H8M"

    /** Nobody has signed in to the connect service yet. */
    @BeforeEach
    fun signedOut() {
        // A token is held in three places: this setting, the token store under the same key, and
        // WelvavexConnectApi's static field. All three are cleared, or a token from an earlier
        // test would still be sent.
        System.clearProperty(signInToken)
        TokenStore(koin(), "TC-OAuth-Key").clear()
        WelvavexConnectApi.ACCESS_TOKEN = ""
    }

    @Test
    fun `once signed in, the project's views come with their thumbnails`() {
        System.setProperty(signInToken, "sample-connect-access-token")

        // connect-token must run before the other commands, which use the token it obtains.
        assertEquals(listOf("AuthenticationResponse(status=SUCCESS, message=null)"), run("connect-token"))
        val views = run("connect-views").single()

        assertTrue(views.startsWith("[ViewsResponse(id=view-1, name=Pump Station 3D, "), views)
        // getViews suspends, hence runBlocking. The thumbnail must match the PNG bytes the store
        // keeps for view-1, byte for byte.
        val thumbnail = runBlocking { koin<WelvavexConnectRepositoryInterface>().getViews() }!!.single().thumbnailByteArray
        assertArrayEquals(standIn.store("connect").readBytes("view-1.png"), thumbnail)
    }

    @Test
    fun `a process shared as a topic is kept by the connect service, with its document link`() {
        System.setProperty(signInToken, "sample-connect-access-token")
        val guid = "5d0c9a3e-2b7f-4a61-9c8e-0f1d2e3a4b5c"
        val url = "https://eb.example/da2/Processes/StartProcess.aspx?ProcessID=P-100"

        // drop(1) discards connect-token's line, leaving one line for the topic and one for the
        // link.
        assertEquals(listOf("topic created", "link created"),
            run("connect-token", "connect-topic $guid P-100", "connect-link $guid $url Reference link for process P-100").drop(1))

        val topic = standIn.store("connect").find("topics", guid)!!
        // The topic is kept under its guid, with the program's project, the process id as its
        // title and the status New.
        assertEquals(listOf(project, "P-100", "New"), listOf(topic.text("projectId"), topic.text("title"), topic.text("topic_status")))
        assertEquals(JsonArray(listOf(JsonPrimitive("unity"), JsonPrimitive("poc"))), topic["labels"])
        val link = standIn.store("connect").list("documentreferences").single { it.text("topicGuid") == guid }
        assertEquals(listOf(url, "Reference link for process P-100", "URL"), listOf(link.text("url"), link.text("description"), link.text("type")))
    }

    @Test
    fun `without signing in, the connect calls are refused as an expired session`() {
        assertTrue(run("connect-token").single().startsWith("AuthenticationResponse(status=FAILURE"))

        // Both calls print the same error, and the refused topic call must leave no topic behind.
        assertEquals(listOf("error: Token expired", "error: Token expired"), run("connect-views", "connect-topic 1 P-1"))
        assertTrue(standIn.store("connect").list("topics").none { it.text("id") == "1" })
    }

    @Test
    fun `a token the connect service does not take, and a link to a topic it does not have, fail`() {
        System.setProperty(signInToken, "unknown-connect-token")
        run("connect-token")
        val refused = run("connect-views").single()
        // A token the service rejects shows 401 in the error. A valid token with an unknown topic
        // guid shows 404 and stores no link.
        assertTrue(refused.startsWith("error:") && "401" in refused, refused)

        System.setProperty(signInToken, "sample-connect-access-token")
        run("connect-token")
        val unknown = run("connect-link no-such-topic https://eb.example/doc Link").single()
        assertTrue(unknown.startsWith("error:") && "404" in unknown, unknown)
        assertTrue(standIn.store("connect").list("documentreferences").none { it.text("topicGuid") == "no-such-topic" })
    }
}
