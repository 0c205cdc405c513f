/*
 * Calls the script interface through the script command, naming a call and its arguments, and
 * checks the JSON text it prints. prepare adds server records: a field definition with related
 * items that tie work order 7002 to an inspection, and a work order with no assignee. Script calls
 * take internal ids, so the tests look these up by external id in the session's WorkDatabase.
 */
package com.welvavex.device

import com.welvavex.work.WorkDatabase
import com.welvavex.workitems.WorkItemProgramTest
import com.welvavex.workitems.putRecord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext

/** The calls that a form script makes into the program: work items, the items they belong to, their links, and REST requests. */
class ScriptTest : WorkItemProgramTest() {

    override fun prepare() {
        // The work order "Main break, Elm St" is linked to an inspection through its form's field "inspections"
        putRecord("org", "attributedefinitions", "35", "formDefinitionId" to "11", "columnName" to "inspections", "aliasName" to "Inspections",
            "type" to "FieldTypeDomainItems", "mandatory" to false, "length" to 0, "editable" to true, "visibility" to true, "sortOrder" to 4,
            "active" to true, "version" to 1, "attributeDisplayGroupId" to "21")
        // The inspection is attached through _relatedItems under the column name of field 35, so
        // both records must agree on "inspections".
        putRecord("org", "domainitems", 7002, "_relatedItems" to mapOf("inspections" to listOf(mapOf(
            "id" to 7011, "version" to 1, "active" to true, "externalId" to "INSP-7011", "workOrderType" to 100, "workOrderStatus" to 1,
            "assignedTo" to mapOf("id" to 1), "displayType" to "Inspection", "displayName" to "Hydrant H-301",
        ))))
        // A work order that nobody is assigned to
        putRecord("org", "domainitems", 7008, "version" to 1, "active" to true, "externalId" to "WO-7008", "organisationalUnit" to 1,
            "workOrderType" to 101, "workOrderStatus" to 1, "workOrderPriority" to 1, "createdBy" to 1, "creationDate" to "2026-11-07T08:00:00Z",
            "lastUpdated" to "2026-11-07T08:00:00Z", "displayType" to "Work Order", "displayName" to "Leak check, Ash St")
    }

    @Test
    fun `a script reads a work item, and from its related item the work item it belongs to`() {
        // The work order's internal id is picked out of the items listing by its display name.
        val id = itemId(run("items 11 1001").single(), "Main break, Elm St")
        val item = run("script getDomainItem $id").single()
        assertTrue(item.startsWith("{") && "Main break, Elm St" in item, item)

        val work = GlobalContext.get().getScope("SESSION_SCOPE").get<WorkDatabase>()
        // The inspection's internal id is found through its external id, because the script call
        // expects an internal id.
        val inspection = work.domainItemQueries.findByExternalId("INSP-7011").executeAsList().single().internalid
        val parents = run("script getParentDomainItems $inspection").single()
        assertTrue(parents.startsWith("[{") && "Main break, Elm St" in parents, parents)
    }

    @Test
    fun `a work item that nobody is assigned to reads with no assignee`() {
        val work = GlobalContext.get().getScope("SESSION_SCOPE").get<WorkDatabase>()
        val id = work.domainItemQueries.findByExternalId("WO-7008").executeAsList().single().internalid
        val item = run("script getDomainItem $id").single()
        // A missing assignee must not be printed as the text null under assignedtouser_id.
        assertTrue("Leak check, Ash St" in item && "\"assignedtouser_id\":\"null\"" !in item, item)
    }

    @Test
    fun `an item that isn't there reads as nothing, and its links as the three empty lists`() {
        // An unknown id gives null for the item, while the links call still answers with all three
        // lists, each empty.
        assertEquals(listOf("null", """{"cw_workorders":[],"cw_inspections":[],"cw_servicerequests":[]}"""),
            run("script getDomainItem 999999", "script getLinkedDomainItemsForDomainItem 999999"))
    }

    @Test
    fun `a script's REST request answers with the status and body, or -1 where nothing answers`() {
        val answer = run("script executeRestRequest GET ${standIn.address}weather/places/80301").single()
        assertTrue(answer.startsWith("""{"status":200,"body":""") && "boulder" in answer, answer)

        // Port 1 on the local host serves as an address where no answer is expected; status -1
        // then carries the error text in the body.
        val nothing = run("script executeRestRequest GET http://127.0.0.1:1/nothing").single()
        assertTrue(nothing.startsWith("""{"status":-1,"body":"error:"""), nothing)
    }
}
