/*
 * Logs in and opens one project for the whole class, then lists, downloads and uploads documents
 * through the eb- commands. Results are checked in the program's WorkDatabase and files folder
 * against the server's ebuilder store. Tests that remove server content or the open project
 * restore them in finally, because every later test in the class shares both.
 */
package com.welvavex.ebuilder

import com.welvavex.ProgramTest
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext
import java.io.File

/** The documents and folders of an ebuilder project: listed, downloaded and uploaded. */
class EbuilderDocumentsTest : ProgramTest() {
    private val eb get() = standIn.store("ebuilder")

    @BeforeAll
    fun openProject() {
        run("eb-login demo-ebuilder eb.user Build#2024", "eb-sync")
        assertEquals(listOf("opened Riverside Library"), run("eb-open $PROJECT"))
    }

    @Test
    fun `lists the project's folders, and keeps its documents to download`() {
        val listed = run("eb-documents").single()
        assertTrue("name=Documents" in listed && "name=Photos" in listed, listed)
        // Listing saves the project's documents as file records, found here by the document's
        // global id.
        val plan = GlobalContext.get().getScope("SESSION_SCOPE").get<WorkDatabase>().fileQueries.findByGlobalId(PLAN).executeAsOne()
        assertEquals("site-plan", plan.filename)
        assertEquals(FOLDER, plan.folderId)
    }

    @Test
    fun `downloads a document, which the list then shows`() {
        // eb-documents runs first so that the document has a record to download from.
        run("eb-documents")
        assertEquals(listOf("true"), run("eb-download $PLAN"))
        // The saved name is the document's name, site-plan, followed by .txt.
        val saved = File(koin<FileDependenciesHelperInterface>().fileStorage.getFilesDir(), "site-plan.txt")
        assertArrayEquals(eb.readBytes(PLAN), saved.readBytes())
        val listed = run("eb-documents plan").single()
        assertTrue("site-plan" in listed, listed)
    }

    @Test
    fun `a document whose content the server no longer has is not downloaded`() {
        run("eb-documents")
        // This is the server's copy of the sample data in the storage folder, so deleting it
        // leaves stubs untouched; the finally writes the bytes back.
        val content = File(storage, "standin-data/ebuilder/files/$PLAN")
        val bytes = content.readBytes()
        content.delete()
        try {
            assertEquals(listOf("false"), run("eb-download $PLAN"))
        } finally {
            content.writeBytes(bytes)
        }
    }

    @Test
    fun `uploads a file into a folder of the project`() {
        val photo = File(storage, "crack.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }
        val uploaded = run("eb-upload ${photo.path} $PHOTOS Crack in slab").single()
        assertTrue(uploaded.startsWith("File(objectId="), uploaded)
        // A JSON string's toString keeps its quotes, hence the quoted comparisons. The upload must
        // be the only document in the Photos folder.
        val stored = eb.list("documents").single { it["parentFolderId"].toString() == "\"$PHOTOS\"" }
        assertEquals("\"crack\"", stored["name"].toString())
        assertEquals("\"Crack in slab\"", stored["description"].toString())
        // The stored name drops the .jpg ending, and the stored content must match the bytes sent.
        assertArrayEquals(photo.readBytes(), eb.readBytes(stored["objectId"].toString().trim('"')))
    }

    @Test
    fun `nothing is uploaded without an open project`() {
        val photo = File(storage, "later.jpg").apply { writeBytes(byteArrayOf(9)) }
        val credentials = koin<com.welvavex.kmp.core.credentials.CredentialsServiceInterface>()
        credentials.clearProjectInfo()
        try {
            assertEquals(listOf("null"), run("eb-upload ${photo.path} $PHOTOS"))
            assertFalse(eb.list("documents").any { it["name"].toString() == "\"later\"" })
        } finally {
            // Reopening the project restores the project info cleared above, for the tests that
            // follow.
            run("eb-open $PROJECT")
        }
    }

    private companion object {
        const val FOLDER = "f47ac10b-58cc-4372-a567-0e02b2c3d479"
        const val PLAN = "1b4e28ba-2fa1-11d2-883f-0016d3cca427"
        const val PHOTOS = "9b2f6c1e-3d4a-4e5b-8c7d-1a2b3c4d5e6f"
    }
}
