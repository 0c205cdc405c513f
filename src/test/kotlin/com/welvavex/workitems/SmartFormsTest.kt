/*
 * Runs against the forms store after the pelnetix login from PelnetixProgramTest. syncForms runs
 * once and expects no forms, because no work orders have been pulled yet. The tests cover
 * definitions fetched into the config database, and forms-sync storing only forms linked to the
 * user's work orders. Others cover linking to a work order rather than an inspection with the same
 * id, forms created, changed and deleted through commands, and attachment files downloaded and
 * uploaded byte for byte. The tests share the stores and the session, and later ones pull work
 * orders that earlier ones did not.
 */
package com.welvavex.workitems

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.pelnetix.PelnetixProgramTest
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext
import standin.text
import java.io.File

/** The smart forms service after a pelnetix login: its form definitions, forms and their attachments, and their sync. */
class SmartFormsTest : PelnetixProgramTest() {
    private val forms get() = standIn.store("forms")
    /**
     * A getter, so each use reads the session scope open at that moment.
     */
    private val session get() = GlobalContext.get().getScope("SESSION_SCOPE")

    @BeforeAll
    fun syncForms() {
        // The service's address; no work orders yet, so no forms.
        assertEquals(listOf("[]"), run("forms-sync"))
    }

    @Test
    fun `the service's form definitions are fetched into the config database`() {
        // form-definitions lists what the service offers. form-definitions-sync 200 stores
        // definition 200 in the config database.
        assertEquals(listOf("[200 Backflow Test]"), run("form-definitions"))
        assertEquals(listOf("[200 Backflow Test]"), run("form-definitions-sync 200"))
        val config = session.get<ConfigDatabase>()
        // With the attachments field that the program adds to every smart form.
        assertEquals(listOf("Photos", "device_serial", "result"),
            config.attributeDefinitionQueries.findByFormDefinitionId("200").executeAsList().map { it.columnName }.sorted())
    }

    @Test
    fun `the sync brings the forms of the user's work orders into the work database`() {
        // The form of the work order 1001, as the service links it.
        putRecord("forms", "forms", "f-1", "creationDate" to "2026-11-05T09:00:00Z", "lastUpdateDate" to "2026-11-05T09:30:00Z",
            "linkedEntityId" to "wo-1001", "formDefinitionId" to "200", "values" to mapOf("device_serial" to "BF-2231", "result" to "PASS"))
        // and a form of a work order that isn't the user's.
        putRecord("forms", "forms", "f-9", "creationDate" to "2026-11-05T09:00:00Z", "lastUpdateDate" to "2026-11-05T09:30:00Z",
            "linkedEntityId" to "wo-9999", "formDefinitionId" to "200", "values" to mapOf("device_serial" to "BF-9", "result" to "FAIL"))
        // The user's work orders, pulled with the server's code lists
        assertEquals(listOf("downloaded config", "pulled workorders"), run("cw-config", "cw-pull workorders"))

        // The output lists the stored forms. "f-1 " with its trailing space cannot match a longer
        // id such as "f-10".
        val pulled = run("forms-sync").single()
        assertTrue("f-1 " in pulled && "f-9" !in pulled, pulled)
        val work = session.get<WorkDatabase>()
        val stored = work.domainItemQueries.findByExternalId("f-1").executeAsList()
        // Exactly one row holds f-1, and the form of another user's work order is not stored.
        assertEquals(1, stored.size, stored.toString())
        assertEquals(emptyList<Any>(), work.domainItemQueries.findByExternalId("f-9").executeAsList())
        assertTrue(stored.single().values_json?.valuesMap.toString().contains("BF-2231"))
    }

    @Test
    fun `a form is linked to the work order that it names, not to an inspection of the same id`() {
        // An inspection of the user's whose id is the work order 1001's, pulled before the work orders.
        val pelnetix = standIn.store("pelnetix")
        // Copies the first inspection record with its inspectionId replaced by 1001, then puts the
        // copy into Ams/Inspection.
        pelnetix.put("Ams/Inspection", JsonObject(pelnetix.list("Ams/Inspection").first() + ("inspectionId" to JsonPrimitive(1001))), "inspectionId")
        // The service keeps the linked id in the form's values too.
        putRecord("forms", "forms", "f-2", "creationDate" to "2026-11-06T09:00:00Z", "lastUpdateDate" to "2026-11-06T09:30:00Z",
            "linkedEntityId" to "wo-1001", "formDefinitionId" to "200", "values" to mapOf("device_serial" to "BF-4410", "result" to "PASS", "linked_entity_id" to "wo-1001"))
        // Inspections are pulled before work orders, so an inspection and a work order both with
        // external id 1001 exist when forms-sync runs.
        assertEquals(listOf("downloaded config", "pulled inspections", "pulled workorders"),
            run("cw-config", "cw-pull inspections", "cw-pull workorders"))

        run("forms-sync")
        val work = session.get<WorkDatabase>()
        val form = work.domainItemQueries.findByExternalId("f-2").executeAsList().single()
        // Each parent internal id is mapped to its row's external id and item type. The only
        // parent must be work order 1001.
        val parents = work.domainItemRelationshipQueries.findParentDomainItemByChild(form.internalid).executeAsList()
            .map { work.domainItemQueries.findByInternalId(it).executeAsOne().let { parent -> parent.externalid to parent.relateditemtype } }
        assertEquals(listOf("1001" to WORKORDER_RELATED_ITEM_TYPE), parents)
    }

    @Test
    fun `a form is created, updated and deleted on the service`() {
        // form-new prints the id of the form it created on the service.
        val id = run("form-new 200 wo-1002 device_serial=BF-7 result=PASS").single()
        assertEquals("PASS", (forms.find("forms", id)!!["values"] as kotlinx.serialization.json.JsonObject).text("result"))

        // form-set sends only result, yet device_serial keeps BF-7 from the creation, as the next
        // lines check.
        run("form-set $id 200 wo-1002 result=FAIL")
        val values = forms.find("forms", id)!!["values"] as kotlinx.serialization.json.JsonObject
        assertEquals("FAIL" to "BF-7", values.text("result") to values.text("device_serial"))
        assertTrue(run("forms wo-1002").single().contains(id))

        assertEquals(listOf("deleted"), run("form-del $id"))
        assertEquals(null, forms.find("forms", id))
        // A second delete of the same id prints an error.
        assertTrue(run("form-del $id").single().startsWith("error"), "a form that is gone can't be deleted")
    }

    @Test
    fun `a form attachment's file is uploaded and downloaded`() {
        // Byte i holds i * 7 cut to a byte. For example, byte 40 is 280, which becomes 24.
        val bytes = ByteArray(300) { (it * 7).toByte() }
        forms.writeBytes("file-1", bytes)
        putRecord("forms", "attachments", "a-1", "relatedId" to "f-1", "fileId" to "file-1", "fileName" to "valve.jpg", "description" to "Valve")

        assertTrue(run("form-attachments f-1").single().contains("valve.jpg"))
        val target = File(storage, "valve.jpg")
        // The download prints the number of bytes written, 300, and the file must match the stored
        // bytes exactly.
        assertEquals(listOf("300"), run("attachment-download file-1 ${target.path}"))
        assertArrayEquals(bytes, target.readBytes())
        // An unknown file id gives an error line.
        assertTrue(run("attachment-download missing ${target.path}").single().startsWith("error"))

        // The file of an attachment made for the form goes to the service's attachment store.
        putRecord("forms", "attachments", "a-2", "relatedId" to "f-1", "fileId" to "file-2", "fileName" to "meter.png")
        val photo = File(storage, "meter.png").apply { writeBytes(ByteArray(512) { it.toByte() }) }
        // The upload stores the local file under attachment a-2's fileId, file-2, and prints its
        // size, 512.
        assertEquals(listOf("uploaded 512"), run("attachment-upload a-2 ${photo.path} image/png"))
        assertArrayEquals(photo.readBytes(), forms.readBytes("file-2"))
    }
}
