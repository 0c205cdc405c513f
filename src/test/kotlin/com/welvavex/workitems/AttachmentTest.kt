/*
 * Attaches a file to a new draft item and then saves the item or discards it. The attachments
 * command shows each attachment's name, size, state and upload flag, and an empty list after a
 * discard.
 */
package com.welvavex.workitems

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** A work item's attachments: added while it is a draft, kept when it is saved, gone when it is discarded. */
class AttachmentTest : WorkItemProgramTest() {

    /**
     * Writes 1234 bytes whose values count up and wrap through toByte. The size then shows in the
     * listing as 1234.
     */
    private fun photo(name: String) = File(storage, name).apply { writeBytes(ByteArray(1234) { it.toByte() }) }

    @Test
    fun `an attachment added to a draft is completed with the item`() {
        val id = run("item-new 1001 101").single().toLong()
        assertEquals(listOf("attached"), run("attach $id ${photo("crack.jpg").path} Crack in the main"))
        val listed = run("attachments $id").single()
        // The id may be negative (-?\d+). The rest must be the name, the size 1234, DRAFT and
        // uploaded=UNSYNCED.
        assertTrue(Regex("""\[-?\d+ crack\.jpg 1234 DRAFT uploaded=UNSYNCED]""").matches(listed), listed)

        run("item-save $id COMPLETE repair_date=2026-11-20T10:00:00Z")
        // After the item is saved, its attachment is listed as COMPLETE.
        assertTrue(run("attachments $id").single().contains("crack.jpg 1234 COMPLETE"))
    }

    @Test
    fun `the attachments of a discarded draft are gone`() {
        val id = run("item-new 1001 101").single().toLong()
        run("attach $id ${photo("valve.png").path}")
        run("item-discard $id")
        // After the discard, the command prints an empty list.
        assertEquals(listOf("[]"), run("attachments $id"))
    }
}
