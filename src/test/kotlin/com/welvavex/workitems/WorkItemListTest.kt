package com.welvavex.workitems

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The list of an application's work items, with its form's filters and sort, and one item's details. */
class WorkItemListTest : WorkItemProgramTest() {

    override fun prepare() {
        putRecord("org", "attributedefinitions", "34", "formDefinitionId" to "11", "columnName" to "displayName", "aliasName" to "Name",
            "type" to "FieldTypeString", "mandatory" to false, "length" to 100, "editable" to true, "visibility" to true, "sortOrder" to 3,
            "active" to true, "version" to 1, "attributeDisplayGroupId" to "21")
        putRecord("org", "attributedefinitions", "35", "formDefinitionId" to "11", "columnName" to "inspections", "aliasName" to "Inspections",
            "type" to "FieldTypeDomainItems", "mandatory" to false, "length" to 0, "editable" to true, "visibility" to true, "sortOrder" to 4,
            "active" to true, "version" to 1, "attributeDisplayGroupId" to "21")
        // displayName is the only sortable and filterable column, which is why a sort on
        // externalId must give an error.
        putRecord("org", "formdefinitions", 11, "definition" to mapOf(
            "sortConfig" to mapOf("sortableAttributes" to listOf(mapOf("columnName" to "displayName", "ascendingDescription" to "A-Z", "descendingDescription" to "Z-A"))),
            "filterConfig" to mapOf("filterableAttributes" to listOf(mapOf("columnName" to "displayName", "displayName" to "Name"))),
        ))
        workOrder(7005, "Hydrant flush, Oak Ave")
        workOrder(7006, "Valve repair, Elm St")
        // putRecord merges into record 7002, so its other fields stay. Only _relatedItems is
        // added, listing inspection 7011 under the column of field 35.
        putRecord("org", "domainitems", 7002, "_relatedItems" to mapOf("inspections" to listOf(mapOf(
            "id" to 7011, "version" to 1, "active" to true, "externalId" to "INSP-7011", "workOrderType" to 100, "workOrderStatus" to 1,
            "assignedTo" to mapOf("id" to 1), "displayType" to "Inspection", "displayName" to "Hydrant H-301",
        ))))
    }

    private fun workOrder(id: Int, name: String) = putRecord("org", "domainitems", id, "version" to 1, "active" to true,
        "externalId" to "WO-$id", "organisationalUnit" to 1, "workOrderType" to 101, "workOrderStatus" to 1, "workOrderPriority" to 1,
        "assignedTo" to mapOf("id" to 1), "createdBy" to 1, "creationDate" to "2026-11-07T08:00:00Z", "lastUpdated" to "2026-11-07T08:00:00Z",
        "displayType" to "Work Order", "displayName" to name)

    /**
     * Captures the two comma-separated parts that follow an id and a space. For example, "-7 Valve
     * repair, Elm St]" gives "Valve repair, Elm St". A title with no comma is not found.
     */
    private fun titles(line: String) = Regex("""-?\d+ ([^,\]]+, [^,\]]+)""").findAll(line).map { it.groupValues[1] }.toList()

    @Test
    fun `the list holds the application's items, sorted and filtered by the form's fields`() {
        assertEquals(listOf("Hydrant flush, Oak Ave", "Main break, Elm St", "Valve repair, Elm St"), titles(run("items 11 1001 sort=displayName").single()))
        assertEquals(listOf("Valve repair, Elm St", "Main break, Elm St", "Hydrant flush, Oak Ave"), titles(run("items 11 1001 sort=displayName:desc").single()))
        // The filter value elm finds Elm St, so matching ignores case, and the sort still orders
        // the items that are left.
        assertEquals(listOf("Main break, Elm St", "Valve repair, Elm St"), titles(run("items 11 1001 sort=displayName displayName=elm").single()))
        assertTrue(!run("items 10 1000").single().contains("Elm St"))
    }

    @Test
    fun `the list can't be sorted by a field its form does not offer`() {
        assertTrue(run("items 11 1001 sort=externalId").single().startsWith("error"))
    }

    @Test
    fun `an item's details hold its related and child items`() {
        val items = run("items 11 1001").single()
        val id = itemId(items, "Main break, Elm St")
        val details = run("item $id").single()
        assertTrue(details.contains("displayname=Main break, Elm St"), items + details)
        val (related, children) = details.substringBefore("(children, ") to details.substringAfter("(children, ")
        assertTrue(Regex("""\(related, \{35=\[DomainItemDisplayItem\(.*displayname=Hydrant H-301""").containsMatchIn(related), details)
        // The item linked through the form's field "inspections" is also its child under that field
        assertTrue(Regex("""^\{35=\[DomainItemDisplayItem\(.*displayname=Hydrant H-301""").containsMatchIn(children), details)
    }
}
