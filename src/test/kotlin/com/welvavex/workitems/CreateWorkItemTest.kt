/*
 * Creates items with item-new, which prints the new internal id. The items are saved with
 * item-save STATUS name=value, or dropped with item-discard. rows reads the stored rows by
 * internal id so each test can check status, sync flag and values. A save is checked against the
 * form's rules: a COMPLETE save needs every mandatory field, while a DRAFT save may leave them
 * empty.
 */
package com.welvavex.workitems

import com.welvavex.work.WorkDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext

/** Creating a work item from its type's form: its draft, saving it under the form's rules, discarding it. */
class CreateWorkItemTest : WorkItemProgramTest() {

    /**
     * Resolves the session's work database on each call and returns every row with that internal
     * id; the list is empty once the item is discarded.
     */
    private fun rows(id: Long) = GlobalContext.get().getScope("SESSION_SCOPE").get<WorkDatabase>()
        .domainItemQueries.findByInternalId(id).executeAsList()

    @Test
    fun `a new work item is a draft until it is saved complete`() {
        val id = run("item-new 1001 101 pipe_diameter=150").single().toLong()
        // A new item is stored as a DRAFT that has not been synced.
        assertEquals(listOf("DRAFT" to "UNSYNCED"), rows(id).map { it.status to it.sync_status })

        val saved = run("item-save $id COMPLETE repair_date=2026-11-20T10:00:00Z").single()
        assertTrue(saved.startsWith("COMPLETE"), saved)
        val row = rows(id).single()
        assertEquals("COMPLETE", row.status)
        // The pipe_diameter given at creation is still in the values after the save.
        assertTrue(row.values_json?.valuesMap.toString().contains("150"), row.values_json?.valuesMap.toString())
    }

    @Test
    fun `a pulled work item's edits are stored`() {
        val id = itemId(run("items 11 1001").single(), "Main break, Elm St")
        assertTrue(run("item-save $id COMPLETE repair_date=2026-11-20T10:00:00Z pipe_diameter=80").single().startsWith("COMPLETE"))
        val values = rows(id).single().values_json?.valuesMap.toString()
        // The value 80 is stored as the text "80.0", so the check looks for that form.
        assertTrue("pipe_diameter=\"80.0\"" in values && "2026-11-20T10:00:00Z" in values, values)
    }

    @Test
    fun `the form's rules refuse a wrong value and a missing mandatory one`() {
        val id = run("item-new 1001 101").single().toLong()
        // A non-numeric value, a missing mandatory repair_date and an unknown field colour are
        // each refused with an error line.
        assertTrue(run("item-save $id COMPLETE pipe_diameter=wide").single().startsWith("error: 'wide'"))
        assertTrue(run("item-save $id COMPLETE pipe_diameter=100").single().startsWith("error: repair_date is mandatory"))
        assertTrue(run("item-save $id COMPLETE colour=red").single().startsWith("error"))
        // A draft may be saved with its mandatory fields still empty.
        assertTrue(run("item-save $id DRAFT pipe_diameter=100").single().startsWith("DRAFT"))
        // The refused COMPLETE saves left the row a DRAFT.
        assertEquals("DRAFT", rows(id).single().status)
    }

    @Test
    fun `a discarded draft is gone`() {
        val id = run("item-new 1001 101").single().toLong()
        run("item-discard $id")
        // After the discard, no row with this internal id remains.
        assertEquals(emptyList<Any>(), rows(id))
    }
}
