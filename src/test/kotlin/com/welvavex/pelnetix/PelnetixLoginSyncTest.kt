package com.welvavex.pelnetix

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.PELNETIX_CONFIG_SYNC_TASKS
import com.welvavex.data.sync.cityworkssync.runPelnetixSyncTasks
import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.data.sync.common.SyncTask
import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.SyncTaskParams
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext

/** The login sync of a pelnetix user after its licence check (which the stand-in refuses), on the shipped sample. */
class PelnetixLoginSyncTest : PelnetixProgramTest() {
    private val session get() = GlobalContext.get().getScope("SESSION_SCOPE")

    /** The sync recorded the user's config sync as done: cleared, so that the next test classes start as the others do. */
    @AfterAll
    fun clearConfig() {
        run("clear-config demo-pelnetix maint.user")
    }

    @Test
    fun `the login sync after the licence check completes, with the activities, the web map, the smart forms and the validations`() {
        // Each task after the licence check, as the sync manager's task runner runs it.
        val tasks = SyncTaskSet.PELNETIX_ALL_SYNC_TASKS.tasks!!.let { it.drop(it.indexOf(SyncTask.PELNETIX_LICENCE_CHECK) + 1) }
        val manager = koin<SyncInterface>() as BaseSyncManager
        val user = koin<CredentialsServiceInterface>().getUserId()!!
        fun runTask(task: SyncTask) = runBlocking { manager.runPelnetixSyncTasks(listOf(SyncTaskParams(task)), user, null, tasks.size, koin()).status }
        val results = tasks.associateWith(::runTask)
        assertEquals(tasks.associateWith { SimpleTaskResult.SUCCESS.status }, results)

        val work = session.get<WorkDatabase>()
        fun item(id: String) = work.domainItemQueries.findByExternalId(id).executeAsList().singleOrNull()
        assertTrue(listOf("1001", "2001", "3001").all { item(it) != null }, "the sample work order, inspection and service request are pulled")
        // The pelnetix application's list shows them, by the ids of the default query's results.
        val list = run("items -1000 -1000").single()
        assertTrue(listOf("1001", "2001", "3001").all { "${item(it)!!.internalid} " in list }, list)

        val webMaps = run("webmaps").single()
        assertTrue("wm-1" in webMaps, webMaps)

        val config = session.get<ConfigDatabase>()
        val formType = config.domainItemTypeQueries.getDomainItemTypeByFormDefinitionId("200").executeAsOne()
        val form = item("5b3e8c1a-7d2f-4e6b-9a1c-2f3e4d5c6b01")!!
        assertEquals(formType._id to "BF-2231", form.domainitemtype_id to form.displayname)
        // A form definition changed on the service is pulled again by the work sync's check for config changes.
        val forms = standIn.store("forms")
        forms.patch("formdefinitions", "200", JsonObject(mapOf("configVersion" to JsonPrimitive(3))))
        runTask(SyncTask.PELNETIX_SMART_FORMS_CHECK_FOR_CONFIG_CHANGES)
        forms.patch("formdefinitions", "200", JsonObject(mapOf("configVersion" to JsonPrimitive(2))))
        assertEquals(3L, config.formDefinitionQueries.getById("200").executeAsOne().version)

        // The sync's field validation pull gave the work order template its script; the inspection template, which
        // the inspections pull stores after it, gets its own from the field validation sync.
        val workOrderType = config.cW_WOTemplateBaseQueries.findByTemplateId(11).executeAsOne().workOrderTypeId!!
        assertTrue("priority 5 is not allowed" in config.domainItemTypeQueries.getById(workOrderType).executeAsOne().preSave.orEmpty())
        assertEquals(listOf("COMPLETE"), run("cw-field-validation"))
        val inspectionType = config.cWInspectionTemplateQueries.findInspectionTemplateByIds(listOf(21)).executeAsOne().domainItemTypeId
        assertTrue("priority 5 is not allowed" in config.formDefinitionQueries.findByDomainItemTypeId(inspectionType).executeAsOne().presave.orEmpty())
    }

    @Test
    fun `the priority codes' category and category values are stored with the priority code list`() {
        val pelnetix = standIn.store("pelnetix")
        val codes = pelnetix.read("General/Codes/ByCodeType")!!
        val priorities = Json.parseToJsonElement("""[{"code": "2", "description": "High", "codeType": "APRIORIT"}]""")
        pelnetix.write("General/Codes/ByCodeType", JsonObject(codes.jsonObject + ("APRIORIT" to priorities)))
        try {
            // The config sync's tasks after the licence check, up to the template pull that stores the code lists.
            val tasks = PELNETIX_CONFIG_SYNC_TASKS.let { it.subList(it.indexOf(SyncTask.PELNETIX_LICENCE_CHECK) + 1, it.indexOf(SyncTask.PELNETIX_TEMPLATES_PULL) + 1) }
            val manager = koin<SyncInterface>() as BaseSyncManager
            val user = koin<CredentialsServiceInterface>().getUserId()!!
            tasks.forEach { runBlocking { manager.runPelnetixSyncTasks(listOf(SyncTaskParams(it)), user, null, tasks.size, koin()) } }
        } finally {
            pelnetix.write("General/Codes/ByCodeType", codes)
        }
        val config = session.get<ConfigDatabase>()
        val category = config.domainValueQueries.getDomainValuesByDomainName("cw_ct_apriorit").executeAsOne().categoryvalue!!
        assertNotNull(config.categoryQueries.findById(category).executeAsOneOrNull(), "the priority's category $category is stored")
        assertEquals(category, config.categoryValueQueries.findById("2").executeAsOneOrNull()?.category)
    }
}
