package com.welvavex.pelnetix

import com.welvavex.work.WorkDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext
import standin.text
import java.io.File

/** A work order's costs (labor, equipment, material) and attachments on the pelnetix server. */
class PelnetixCostsTest : PelnetixProgramTest() {
    private val pelnetix get() = standIn.store("pelnetix")

    @Test
    fun `a work order's costs of each kind are read, pulled with it, and a labor cost added is on the server`() {
        // Running several commands gives one output line each, destructured in order.
        val (labor, equipment, material) = run("cw-costs labor 1001", "cw-costs equipment 1001", "cw-costs material 1001")
        assertTrue("laborCostId=9101" in labor && "laborName=Morgan Maint" in labor, labor)
        assertTrue("equipmentCostId=9201" in equipment, equipment)
        assertTrue("materialCostId=9301" in material, material)
        assertEquals(listOf("[]"), run("cw-costs labor 1002"))

        // After cw-config and the work order pull, the stored values_json carries the id of each
        // of the three costs.
        run("cw-config", "cw-pull workorders")
        val values = GlobalContext.get().getScope("SESSION_SCOPE").get<WorkDatabase>()
            .domainItemQueries.findByExternalId("1001").executeAsList().single().values_json.toString()
        assertTrue(listOf("9101", "9201", "9301").all { it in values }, values)

        // The arguments are the work order, the labor id and the hours.
        val added = run("cw-cost-add 1001 501 1.5").single()
        assertTrue("workOrderId=1001" in added && "laborSid=501" in added && "hours=1.5" in added, added)
        val stored = pelnetix.list("Ams/LaborCost").filter { it.text("workOrderId") == "1001" }
        // Two labor costs are listed: the sample's and the one just added.
        assertEquals(2, stored.size, stored.toString())
        // employeeSids is compared as JSON text. The labor id that was sent becomes the only
        // employee id.
        assertTrue(stored.any { it.text("hours") == "1.5" && it["employeeSids"].toString() == "[501]" }, stored.toString())
    }

    @Test
    fun `a file attached to a work order is uploaded, and the work order's attachments list it`() {
        // Text content, so the uploaded bytes can be compared as a string.
        val file = File(storage, "valve.txt").apply { writeText("valve box photo notes") }
        val added = run("cw-attach 1001 ${file.path} text/plain").single()
        assertTrue("value=WOAttachment(" in added && "workOrderId=1001" in added, added)
        val record = pelnetix.list("Ams/Attachments").single { it.text("attachment") == "valve.txt" }
        assertEquals("valve.txt", record.text("attachment"))
        assertEquals("valve box photo notes", pelnetix.readBytes("Ams/Attachments/${record.text("id")}")?.decodeToString())
        val listed = run("cw-attachments 1001").single()
        assertTrue("attachment=valve.txt" in listed, listed)
        assertEquals(listOf("[]"), run("cw-attachments 1002"))
    }

    @Test
    fun `a pulled work order's attachment file is downloaded into local storage`() {
        val file = File(storage, "gauge.txt").apply { writeText("pressure gauge reading 4.2 bar") }
        run("cw-attach 1001 ${file.path} text/plain", "cw-config", "cw-pull workorders")
        val item = GlobalContext.get().getScope("SESSION_SCOPE").get<WorkDatabase>()
            .domainItemQueries.findByExternalId("1001").executeAsList().single().internalid
        // attachments prints "[a, b]". The list is split on ", ", the entry naming gauge.txt is
        // picked, and its first word is taken as the attachment id.
        val attachment = run("attachments $item").single().removeSurrounding("[", "]").split(", ").single { "gauge.txt" in it }.substringBefore(' ')
        val downloaded = run("cw-attachment-download $item $attachment").single()
        // The reply is the downloaded path, the size and the sync status, separated by spaces.
        val (path, size, status) = downloaded.split(' ')
        assertEquals("pressure gauge reading 4.2 bar", File(path).takeIf { it.isFile }?.readText(), downloaded)
        // The size equals the original file's length, and the attachment is marked SYNCED.
        assertEquals(listOf(file.length().toString(), "SYNCED"), listOf(size, status))
    }
}
