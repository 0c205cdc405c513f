/*
 * prepare adds two inspections to the org store: 7003 assigned to user 1 and 7004 assigned to user
 * 2. The test reads the apps command before and after status 1 is put into status group 2. Only
 * items in that group, and only the user's own, are counted.
 */
package com.welvavex.workitems

import com.welvavex.config.ConfigDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext
import tables.workflow.DomainItemStatus_Group

/** The application chooser: the user's applications with the counts of their work items. */
class AppChooserTest : WorkItemProgramTest() {

    /**
     * Overrides the WorkItemProgramTest hook to add the two inspection records.
     */
    override fun prepare() {
        // A second inspection of the user, and one assigned to another user, which the user's count leaves out.
        putRecord("org", "domainitems", 7003, "version" to 1, "active" to true, "externalId" to "INSP-7003", "organisationalUnit" to 1,
            "workOrderType" to 100, "workOrderStatus" to 1, "workOrderPriority" to 2, "assignedTo" to mapOf("id" to 1), "createdBy" to 1,
            "creationDate" to "2026-11-06T08:00:00Z", "lastUpdated" to "2026-11-06T08:00:00Z", "displayType" to "Inspection", "displayName" to "Hydrant H-105")
        putRecord("org", "domainitems", 7004, "version" to 1, "active" to true, "externalId" to "INSP-7004", "organisationalUnit" to 1,
            "workOrderType" to 100, "workOrderStatus" to 1, "workOrderPriority" to 2, "assignedTo" to mapOf("id" to 2), "createdBy" to 2,
            "creationDate" to "2026-11-06T09:00:00Z", "lastUpdated" to "2026-11-06T09:00:00Z", "displayType" to "Inspection", "displayName" to "Hydrant H-900")
    }

    @Test
    fun `the chooser lists the user's applications with the counts of their own items in field statuses`() {
        // The org server's statuses belong to no status group: nothing counts yet.
        assertEquals(listOf("[10 Field Inspections: 0, 11 Work Orders: 0]"), run("apps"))
        // Status 1 in the group of the statuses the field works on (group 2).
        GlobalContext.get().getScope("SESSION_SCOPE").get<ConfigDatabase>().domainItemStatus_GroupQueries.insertInto(DomainItemStatus_Group("1", "2"))
        // Once status 1 is in group 2, the inspections application counts 2 and the work orders
        // application counts 1. Inspection 7004, assigned to user 2, is not counted.
        assertEquals(listOf("[10 Field Inspections: 2, 11 Work Orders: 1]"), run("apps"))
    }
}
