package com.welvavex.ebuilder

import com.welvavex.ProgramTest
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.application.ApplicationRepositoryInterface
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext
import tables.DomainItem

/** The sync of the ebuilder projects, the user's maps, their workflows and instances, and a workflow action taken and uploaded. */
class EbuilderSyncTest : ProgramTest() {
    private val eb get() = standIn.store("ebuilder")
    /**
     * Getters rather than stored values: the session scope is looked up anew each time, so the
     * databases are the ones of the session opened by the latest login.
     */
    private val session get() = GlobalContext.get().getScope("SESSION_SCOPE")
    private val work get() = session.get<WorkDatabase>()
    private val config get() = session.get<ConfigDatabase>()

    /**
     * Takes the first item with this external id whose status is not Comment, so a comment item
     * sharing the id never stands in for the instance; null when none is stored.
     */
    private fun instance(id: String): DomainItem? =
        work.domainItemQueries.findByExternalId(id).executeAsList().firstOrNull { it.domainitemstatus_id != "Comment" }

    /**
     * Precondition of the tests here: the login prints a single UserAccount line and the sync
     * prints exactly one COMPLETE line. If either assertion fails, the test stops before its own
     * checks.
     */
    private fun loginAndSync() {
        assertTrue(run("eb-login demo-ebuilder eb.user Build#2024").single().startsWith("UserAccount("))
        assertEquals(listOf("COMPLETE"), run("eb-sync"))
    }

    @Test
    fun `syncs the projects, their statuses and the workflows in the user's court`() {
        loginAndSync()
        val projects = run("eb-projects").single()
        assertTrue("Riverside Library" in projects, projects)
        val maps = run("webmaps").single()
        assertTrue("webmapid=wm-2" in maps, "the user's maps are stored: $maps")
        // The project statuses are stored as values of the ebuilder_project_status domain,
        // compared here in the order the query returns them.
        assertEquals(
            listOf("Active", "Closed"),
            config.domainValueQueries.getDomainValuesByDomainName("ebuilder_project_status").executeAsList().map { it.description },
        )
        val report = instance(REPORT)
        assertNotNull(report, "the instance in the user's court is stored")
        assertEquals("Review", report!!.domainitemstatus_id)
        // The instance's type id starts with the project id and three dashes, which ties the
        // workflow to its project.
        assertTrue(report.domainitemtype_id.startsWith("$PROJECT---"), report.domainitemtype_id)
        run("eb-logout")
    }

    @Test
    fun `a project or an instance gone from the server is gone after the next sync`() {
        loginAndSync()
        // Opening first marks the instance SYNCED, so its absence later shows that the sync
        // removed an item it had synced.
        run("eb-open $PROJECT")
        assertEquals("SYNCED", instance(REPORT)?.sync_status)
        // The originals are read before the collections are emptied and are written back in
        // finally, even when an assertion fails.
        val projects = eb.read("projects")!!
        val workflows = eb.read("workflows")!!
        try {
            eb.write("projects", JsonArray(emptyList()))
            eb.write("workflows", JsonArray(emptyList()))
            assertEquals(listOf("COMPLETE"), run("eb-sync"))
            assertFalse("Riverside Library" in run("eb-projects").single())
            // With both server collections empty, the next sync removes the project from the list
            // and deletes the instance.
            assertEquals(null, instance(REPORT))
        } finally {
            eb.write("projects", projects)
            eb.write("workflows", workflows)
        }
        run("eb-logout")
    }

    @Test
    fun `opening a project loads its instance details, and an action taken is uploaded`() {
        loginAndSync()
        assertEquals(listOf("opened Riverside Library"), run("eb-open $PROJECT"))
        val report = instance(REPORT)!!
        val values = report.values_json!!.valuesMap!!
        // The crew value comes from the details loaded when the project was opened; the whole map
        // is printed if it is missing.
        assertEquals("6", values["crew"]?.jsonPrimitive?.content, values.toString())

        val taken = run("eb-action ${report.internalid} submit").single()
        assertTrue(taken.startsWith("DomainItem("), taken)
        // The submission is found by the report id; its action and process key must match what was
        // sent.
        val uploaded = eb.find("submissions", REPORT)!!
        assertEquals(JsonPrimitive("submit"), uploaded["action"], uploaded.toString())
        assertEquals(JsonPrimitive(REPORT_TYPE), uploaded["workflowProcessKey"], uploaded.toString())
        // Flattens the submission's sections into their value objects, then looks for the one
        // whose reference is crew; it must carry the stored 6 as its display value.
        val sent = (uploaded["sections"] as JsonArray).flatMap { ((it as JsonObject)["values"] as JsonArray).map { value -> value as JsonObject } }
        assertEquals(JsonPrimitive("6"), sent.firstOrNull { it["reference"] == JsonPrimitive("crew") }?.get("displayValue"), uploaded.toString())
        run("eb-logout")
    }

    @Test
    fun `a layer of a user's map whose address ends in no layer number leaves the map's other layers synced`() {
        loginAndSync()
        val map = standIn.store("map")
        val webmaps = map.read("webmaps")!!
        // wm-2 is one of the user's maps. Its layers are extended with a map service layer whose
        // address ends in MapServer with no layer number, and with a feature layer whose address
        // ends in /1.
        val item = map.find("webmaps", "wm-2")!!
        val data = item["data"] as JsonObject
        val layers = data["operationalLayers"] as JsonArray
        val service = JsonObject(mapOf(
            "id" to JsonPrimitive("streets"), "title" to JsonPrimitive("Streets"),
            "layerType" to JsonPrimitive("ArcGISMapServiceLayer"),
            "url" to JsonPrimitive("{standin}/map/arcgis/rest/services/Streets/MapServer"),
        ))
        val valves = JsonObject(mapOf(
            "id" to JsonPrimitive("valves"), "title" to JsonPrimitive("Valves"),
            "layerType" to JsonPrimitive("ArcGISFeatureLayer"),
            "url" to JsonPrimitive("{standin}/map/arcgis/rest/services/Assets/FeatureServer/1"),
        ))
        try {
            // Rebuilds the map item with the service layer before its existing layers and the
            // valves layer after them, and puts it back under wm-2.
            map.put("webmaps", JsonObject(item + ("data" to JsonObject(data + ("operationalLayers" to JsonArray(listOf(service) + layers + valves))))))
            // Calls the map data fetch directly, without a full sync.
            runBlocking { koin<EbuilderDataRepositoryInterface>().fetchAndStoreMapData() }
            val stored = config.mapLayerQueries.selectAll().executeAsList().filter { it.webmapid == "wm-2" }
            // valves gets layer index 1 from the number that ends its address. streets has no such
            // number, so it is not stored, yet the map's other layers still are.
            assertEquals(1L, stored.single { it._id == "valves" }.layerindex, stored.toString())
            assertFalse(stored.any { it._id == "streets" }, stored.toString())
        } finally {
            // The whole webmaps collection read earlier is written back.
            map.write("webmaps", webmaps)
        }
        run("eb-logout")
    }

    @Test
    fun `an action asking for a comment of someone is sent as RequestComment`() {
        loginAndSync()
        run("eb-open $PROJECT")
        // The action name RequestCommentFromOwner must reach the server as RequestComment.
        assertTrue(run("eb-action ${instance(REPORT)!!.internalid} RequestCommentFromOwner").single().startsWith("DomainItem("))
        assertEquals(JsonPrimitive("RequestComment"), eb.find("submissions", REPORT)!!["action"])
        run("eb-logout")
    }

    @Test
    fun `an action that the server refuses is not taken`() {
        loginAndSync()
        run("eb-open $PROJECT")
        val before = eb.find("submissions", REPORT)
        eb.delete("tokens", koin<CredentialsServiceInterface>().securityToken!!)
        assertEquals(listOf("null"), run("eb-action ${instance(REPORT)!!.internalid} submit"))
        // Nothing new was submitted, and the instance keeps its external id.
        assertEquals(before, eb.find("submissions", REPORT))
        assertEquals(REPORT, instance(REPORT)?.externalid)
    }

    @Test
    fun `fetching a project's details again leaves one attribute of each column`() {
        loginAndSync()
        // Fetches the same details twice; each column name must still appear only once among the
        // attribute definitions of the project's form.
        runBlocking { repeat(2) { koin<ApplicationRepositoryInterface>().fetchProjectDetails(PROJECT) } }
        val form = config.applicationQueries.getApplicationsById(PROJECT).executeAsOne().formDefinitionId!!
        val columns = config.attributeDefinitionQueries.findByFormDefinitionId(form).executeAsList().map { it.columnName }
        assertEquals(columns.distinct(), columns)
        run("eb-logout")
    }

    @Test
    fun `an instance whose details fail to load is left pending, not downloading`() {
        loginAndSync()
        val details = eb.read("workflowdetails")!!
        try {
            // Removes the report's details, matched by workflowInstanceId, so opening cannot load
            // them; the instance must then stay PENDING_DETAILS.
            eb.delete("workflowdetails", REPORT, "workflowInstanceId")
            run("eb-open $PROJECT")
            assertEquals("PENDING_DETAILS", instance(REPORT)?.sync_status)
        } finally {
            eb.write("workflowdetails", details)
        }
        run("eb-logout")
    }

    @Test
    fun `an action whose grid rows the server refuses is not taken`() {
        loginAndSync()
        run("eb-open $PROJECT")
        val report = instance(REPORT)!!
        // A grid row marked ADDED is written straight into the work database as a JSON string
        // under labor.
        val added = """[{"trade":"Steel","hours":"4","_status":"ADDED"}]"""
        work.domainItemQueries.updateOrInsert(report.copy(values_json = ValuesJson((report.values_json!!.valuesMap!! + ("labor" to JsonPrimitive(added))).toMutableMap())))
        val details = eb.read("workflowdetails")!!
        val before = eb.find("submissions", REPORT)
        try {
            // With the details' sections emptied on the server, the action prints a line starting
            // with error and the submission stays as it was.
            eb.patch("workflowdetails", REPORT, JsonObject(mapOf("sections" to JsonArray(emptyList()))), "workflowInstanceId")
            val taken = run("eb-action ${report.internalid} submit").single()
            assertTrue(taken.startsWith("error"), taken)
            assertEquals(before, eb.find("submissions", REPORT))
        } finally {
            eb.write("workflowdetails", details)
        }
        run("eb-logout")
    }
}
