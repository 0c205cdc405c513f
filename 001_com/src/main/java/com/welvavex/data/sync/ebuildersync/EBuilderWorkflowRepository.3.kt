package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.Sequence
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tables.DomainItem

class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
) : EBuilderWorkflowRepositoryInterface, DbClient {

    companion object

    override suspend fun copy(internalId: Long): DomainItem? {
        // The item may be null. It is used only for the project fallback and the pending-details
        // check. For example, a domainitemtype_id of "P1---T2" gives the fallback project "P1".
        val domainItem = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOneOrNull()
        // We need the api to copy the workflow instance
        val api = ebuilderApi ?: return null
        // Grab the current user
        val userId = credentialsService.getUserId() ?: return null
        // Grab the current project, or fallback to the used one from the domain item.
        val projectId = credentialsService.getProjectId() ?:
            domainItem
            ?.domainitemtype_id?.split("---")?.getOrNull(0) ?: return null
        return try {
            val workflowInstanceId = domainItem?.externalid
            // Items still marked PENDING_DETAILS get their details fetched first, before the copy
            // request is built from them.
            if (domainItem?.sync_status == "PENDING_DETAILS" && workflowInstanceId != null) {
                fetchWorkflowInstanceDetail(workflowInstanceId)
            }
            val (instanceDetails, itemType, sourceDomainItem) = buildInstanceDetails(internalId, "Copy", null, null, null)

            val response = withContext(dispatcher) {
                api.copyWorkflowInstance(
                    customerId = userId,
                    projectId = projectId,
                    details = instanceDetails
                )
            }
            // A failed response or an empty body returns null without logging.
            if (response.isSuccessful) {
                val responseBody = response.body() ?: return null
                // first() throws on empty mainSections, and the catch below turns that into null.
                val allValues = responseBody.mainSections.let { it.first().values }

                // Missing fields fall back to an empty string, never null.
                val instanceName = allValues.firstOrNull { it.fieldId == "ProcessDocument" }?.value ?: ""
                val subject = allValues.firstOrNull { it.fieldId == "Subject" }?.value ?: ""
                val projectName = allValues.firstOrNull { it.fieldId == "Project" }?.value ?: ""
                val processName = allValues.firstOrNull { it.fieldId == "Process" }?.value ?: ""

                // Extract DueDate
                val dueDate = allValues.firstOrNull { it.fieldId == "DueDate" }?.isoDate?.let {
                    // A malformed isoDate makes parse throw, so the whole copy returns null. A
                    // missing DueDate stays null and is stored as JSON null.
                    Instant.parse(it).toEpochMilliseconds()
                }

                val nextVal = Sequence.getNextVal()
                val createdAt = Clock.System.now().toEpochMilliseconds()
                val json = ValuesJson(
                    buildJsonObject {
                        put("Name", instanceName)
                        put("Subject", subject)
                        put("DueDate", dueDate)
                        put("ProcessDocument", instanceName)
                        put("Process", processName)
                        put("Project", projectName)
                    }.toMutableMap()
                )

                // Create domain item
                val copyDomainItem = DomainItem(
                    userId,
                    nextVal,
                    -1L,
                    sourceDomainItem.geometry,
                    responseBody.workflowInstanceId,
                    itemType._id,
                    "DRAFT",
                    null,
                    null,
                    null,
                    null,
                    null,
                    createdAt,
                    userId,
                    null,
                    userId,
                    userId,
                    null,
                    null,
                    dueDate,
                    null,
                    null,
                    true,
                    json,
                    null,
                    instanceName,
                    null,
                    null,
                    "COMPLETE",
                    sourceDomainItem.relateditemtype,
                    null,
                    null,
                    null,
                    null,
                    "SYNCED",
                    true
                )

                // The copied row is inserted before the response details are mapped. The method
                // returns what mapAndSaveInstanceDetails returns, not copyDomainItem.
                withContext(dispatcher) {
                    workDatabase.domainItemQueries.insert(copyDomainItem)
                    mapAndSaveInstanceDetails(
                        coroutineScope = this,
                        workflowInstanceDetails = responseBody,
                        projectId = projectId,
                        itemTypeDescription = itemType.description ?: ""
                    )
                }
            }
            else {
                null
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops; every other failure is logged
            // and turned into null.
            if (e is CancellationException) {
                throw e
            }
            errorLog("Error while trying to copy domain item", e)
            null
        }
    }

}
