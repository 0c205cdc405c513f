package com.welvavex.pelnetix

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.koin.core.context.GlobalContext
import standin.text
import tables.DomainItem

/**
 * The sync of the user's activities with the pelnetix server after a login (the licence checks refuse,
 * so the pulls and the upload are run by their own commands): the user's work orders, inspections and
 * service requests into the work database, and an activity changed here up to the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PelnetixSyncTest : PelnetixProgramTest() {
    /**
     * Looks up the session scope on each access, so it follows the current login.
     */
    private val work get() = GlobalContext.get().getScope("SESSION_SCOPE").get<WorkDatabase>()
    private val pelnetix get() = standIn.store("pelnetix")

    private fun item(id: String): DomainItem? = work.domainItemQueries.findByExternalId(id).executeAsList().firstOrNull()

    @BeforeAll
    fun downloadConfig() {
        // Runs once before the ordered tests and must print downloaded config.
        assertEquals(listOf("downloaded config"), run("cw-config"))
    }

    @Test
    @Order(1)
    fun `the user's open work orders, inspections and service requests are pulled into the work database`() {
        // Each pull prints its own line, in command order.
        assertEquals(listOf("pulled workorders", "pulled inspections", "pulled requests"), run("cw-pull workorders", "cw-pull inspections", "cw-pull requests"))
        val workOrder = item("1001")
        assertNotNull(workOrder, "the open work order submitted to the user's employee (501) is stored")
        assertEquals("SYNCED", workOrder!!.sync_status)
        assertTrue("Shut the main valve" in workOrder.values_json.toString(), workOrder.values_json.toString())
        // Work order 1002 is closed, so the pull leaves it out.
        assertNull(item("1002"), "a closed work order is not pulled")
        assertEquals("SYNCED", item("2001")?.sync_status)
        assertEquals("SYNCED", item("3001")?.sync_status)
    }

    @Test
    @Order(2)
    fun `a work order changed here is uploaded, and a pull keeps a change not yet uploaded`() {
        val workOrder = item("1001")!!
        val values = workOrder.values_json!!.valuesMap!!
        // Changes the fetched item's values map in place, then stores a copy marked UNSYNCED. The
        // data class copy keeps the same values_json object, so the change is stored with it.
        values["unitsAccomplished"] = JsonPrimitive("3")
        work.domainItemQueries.updateOrInsert(workOrder.copy(sync_status = "UNSYNCED"))
        // the pull leaves the work order changed here as it is
        run("cw-pull workorders")
        // The pull left the local change in place instead of overwriting it.
        assertEquals("UNSYNCED", item("1001")?.sync_status)

        // The upload sends the change. The server then holds unitsAccomplished as 3.0, and
        // submitToSid stays 501.
        assertEquals(listOf("uploaded"), run("cw-upload"))
        assertEquals("SYNCED", item("1001")?.sync_status)
        val onServer = pelnetix.list("Ams/WorkOrder").first { it.text("workOrderId") == "1001" }
        assertEquals("3.0", onServer.text("unitsAccomplished"), onServer.toString())
        assertEquals("501", onServer.text("submitToSid"), "the work order stays submitted to the user's employee")
    }

    @Test
    @Order(3)
    fun `without the permit licence, which the server refuses, the cases pull stores no case`() {
        // The licence check prints false. The cases pull still reports success but stores neither
        // 4001 nor 5001.
        assertEquals(listOf("false"), run("cw-licence"))
        assertEquals(listOf("pulled cases"), run("cw-pull cases"))
        assertNull(item("4001"))
        assertNull(item("5001"))
    }

    @Test
    @Order(4)
    fun `an employee whom the server no longer lets be dispatched to leaves the dispatch-to list at the next permissions sync`() {
        // Replaces the server's relates list with one DISPATCHTO entry for the REQUEST table per
        // given employee sid.
        fun dispatchTo(vararg sids: Int) = pelnetix.write("Ams/Relates/ByTableName", JsonArray(sids.map { sid ->
            Json.parseToJsonElement("""{"employeeSid": $sid, "employeeName": "Employee $sid", "fieldName": "DISPATCHTO", "tableName": "REQUEST"}""")
        }))
        try {
            dispatchTo(501, 502)
            // The first permissions sync sees 501 and 502. After the server lists only 501, the
            // second sync must leave only 501 in the dispatch-to domain.
            runBlocking { koin<PelnetixDataRepositoryInterface>().fetchAndPersistEmployeePermissions() }
            dispatchTo(501)
            runBlocking { koin<PelnetixDataRepositoryInterface>().fetchAndPersistEmployeePermissions() }
            val config = GlobalContext.get().getScope("SESSION_SCOPE").get<ConfigDatabase>()
            val stored = config.domainValueQueries.getDomainValuesByDomainName("cw_employee_service_request_dispatch_to").executeAsList()
            assertEquals(listOf("501"), stored.map { it.id })
        } finally {
            // Empties the relates list rather than restoring an earlier one.
            pelnetix.write("Ams/Relates/ByTableName", JsonArray(emptyList()))
        }
    }

    @Test
    @Order(5)
    fun `the inspection form's attributes are stored in its display group`() {
        val config = GlobalContext.get().getScope("SESSION_SCOPE").get<ConfigDatabase>()
        val form = InspectionConfigurations.inspectionClassificationFormDefinitionId
        val groups = config.attributeDisplayGroupQueries.getByFormDefinition(form).executeAsList().map { it._id }
        val attributes = config.attributeDefinitionQueries.findByFormDefinitionId(form).executeAsList()
        assertTrue(attributes.isNotEmpty())
        // Every attribute's display group must be one of the form's stored groups; on failure the
        // message lists both.
        assertTrue(attributes.all { it.attributeDisplayGroup in groups }, "groups $groups, attributes ${attributes.map { it.columnName to it.attributeDisplayGroup }}")
    }

    @Test
    @Order(6)
    fun `a service request custom field category without a target table is left out of the custom fields' fetch`() {
        val name = "Ams/ServiceRequest/CustomFieldCategories"
        val categories = pelnetix.read(name)!!
        // Adds category 9, which has a description but no target table.
        pelnetix.write(name, JsonArray(categories.jsonArray + JsonObject(mapOf("categoryId" to JsonPrimitive(9), "description" to JsonPrimitive("Unsorted")))))
        try {
            // The fetch returns the fields it persisted, and none of them may belong to category
            // 9.
            val fields = runBlocking { koin<PelnetixDataRepositoryInterface>().fetchAndPersistCustomFieldAttributes() }
            assertTrue(fields.none { it.categoryId == 9 }, fields.toString())
        } finally {
            pelnetix.write(name, categories)
        }
    }

    @Test
    @Order(7)
    fun `a service request change that the server refuses to take stays to be uploaded, and goes up at the next upload`() {
        // Marks 3001 as changed locally without altering its values.
        work.domainItemQueries.updateOrInsert(item("3001")!!.copy(sync_status = "UNSYNCED"))
        val requests = pelnetix.read("Ams/ServiceRequest")!!
        // the request is gone from the server, which answers its update with a failure
        try {
            // With no requests on the server, the update of 3001 fails; the command still prints
            // uploaded, but 3001 stays UNSYNCED.
            pelnetix.write("Ams/ServiceRequest", JsonArray(emptyList()))
            assertEquals(listOf("uploaded"), run("cw-upload"))
            assertEquals("UNSYNCED", item("3001")?.sync_status)
        } finally {
            pelnetix.write("Ams/ServiceRequest", requests)
        }
        // Once the requests are back, the next upload takes 3001 up and marks it SYNCED.
        assertEquals(listOf("uploaded"), run("cw-upload"))
        assertEquals("SYNCED", item("3001")?.sync_status)
    }

    @Test
    @Order(8)
    fun `a service request's asset whose entity the server no longer lists is removed at the next pull`() {
        // Writes one HYDRANT entity per uid for request 3001, with entity sids and feature ids
        // counting from 1 in argument order.
        fun entities(vararg uids: String) = pelnetix.write("Ams/ServiceRequestEntity", JsonArray(uids.mapIndexed { i, uid ->
            Json.parseToJsonElement("""{"requestId": 3001, "workOrderSid": 3001, "entityType": "HYDRANT", "entitySid": ${i + 1}, "entityUid": "$uid", "featureId": ${i + 1}, "featureType": "Hydrant"}""")
        }))
        // Collects the entityUid of each child of 3001 whose related item type is GeoServices,
        // giving null for a child without one.
        fun assets() = work.domainItemQueries.findChildrenByDomainItemId(item("3001")!!.internalid).executeAsList()
            .filter { it.relateditemtype == "GeoServices" }.map { it.values_json?.valuesMap?.get("entityUid")?.let { uid -> (uid as JsonPrimitive).content } }
        // the service request's type takes assets of the service request child type, as a web map's asset layer gives them
        val config = GlobalContext.get().getScope("SESSION_SCOPE").get<ConfigDatabase>()
        val type = config.domainItemTypeQueries.getById(item("3001")!!.domainitemtype_id).executeAsOne()
        // Gives the request's type the service request child type so that the pull stores its
        // assets as children.
        config.domainItemTypeQueries.insertOrReplaceInto(type.copy(child_domain_item_type_id = ServiceRequestConfigurations.serviceRequestChildDomainItemTypeId))
        try {
            entities("H-1", "H-2")
            assertEquals(listOf("pulled requests"), run("cw-pull requests"))
            // Sorted, because the order of the stored children is not what is checked.
            assertEquals(listOf("H-1", "H-2"), assets().sortedBy { it })
            entities("H-1")
            assertEquals(listOf("pulled requests"), run("cw-pull requests"))
            // After H-2 leaves the server's list, the pull removes its asset and keeps H-1.
            assertEquals(listOf("H-1"), assets())
        } finally {
            pelnetix.write("Ams/ServiceRequestEntity", JsonArray(emptyList()))
        }
    }
}
