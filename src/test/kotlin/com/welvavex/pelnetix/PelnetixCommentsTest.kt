package com.welvavex.pelnetix

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.text

/** An activity's comments, read and added on the pelnetix server where the window does it after a login. */
class PelnetixCommentsTest : PelnetixProgramTest() {

    @Test
    fun `an activity's comments are read, and a comment added is on the server`() {
        val comments = run("cw-comments WorkOrder 1001").single()
        assertTrue("Valve box is buried" in comments, comments)
        val added = run("cw-comment WorkOrder 1001 Probe found the box").single()
        // The added comment comes back with its text and its author's name.
        assertTrue("Probe found the box" in added && "Morgan Maint" in added, added)
        assertTrue(standIn.store("pelnetix").list("General/Comments").any { it.text("comments") == "Probe found the box" })
    }
}
