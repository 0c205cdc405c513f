package com.welvavex.data.sync.cityworkssync

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.util.iso8601TimestampToLocalDateTimeString
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.comments.CommentRecord
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import tables.DomainItem

@StabilityInferred(parameters = 1)
class AllActivitySyncHelper(private val commonConfigSyncHelper: CommonConfigSyncInterface,
                            private val serviceRequestTemplateSync: ServiceRequestTemplateSyncInterface,
                            private val customFieldConfig: CustomFieldConfigInterface,
                            private val filterConfigHelper: FilterConfigHelperInterface) : AllActivitySyncHelperInterface, DbClient {


    /**
     * Fetches service requests by id with their templates, comments, caller info, costs and custom
     * fields, then stores them. The result holds the persisted domain items. When a query id is
     * given, that query's result rows are pruned to what was actually synced.
     */
    override suspend fun fetchAndPersistServiceRequests(pelnetixService: PelnetixServiceInterface,
                                                        filteredServiceRequestIds: List<Int>,
                                                        userId: String,
                                                        employeeSid: Int,
                                                        queryId: Int?): List<DomainItem> {

        info("Service Requests")

        info("-----")
        val serviceRequests = pelnetixService.fetchServiceRequestByIds(filteredServiceRequestIds)
        serviceRequests.forEach {
            info("${it.requestId}, ${it.problemSid}, ${it.status}")
        }
        info("")

        if (queryId != null) {
            // Requested ids that the server did not return are removed from this query's stored
            // results, so stale rows do not outlive the server data.
            val requestIdsToBeDeleted = filteredServiceRequestIds.minus(serviceRequests.map { it.requestId }.toSet()).map { it?.toLong() }
            workDatabase.cWServiceRequestQueryResultsQueries.deleteByQueryIdAndRequestId(queryId.toLong(), requestIdsToBeDeleted)
        }

        info("-- Service Requests Template Ids --")
        val serviceRequestTemplateIds = serviceRequests.map { it.problemSid }.filterNotNull().toSet().toList()

        serviceRequestTemplateIds.forEach {
            info("$it")
        }
        info("-----")

        info("-- Service Requests Entities --")
        // Entities are fetched for every requested id, before requests with missing templates are
        // dropped.
        val serviceRequestEntities = pelnetixService.fetchServiceRequestEntitiesByRequestIds(filteredServiceRequestIds, false)
        info("-----")

        val allDownloadedTemplateIds = configDatabase.cWServiceRequestTemplateQueries.selectAll().executeAsList().map { it.problemSid.toInt() }
        // Only templates not already stored in the config database are fetched. Templates already
        // on the device are not requested again.
        val serviceRequestTemplateIdsToDownload = serviceRequestTemplateIds.minus(allDownloadedTemplateIds.toSet())

        var filteredServiceRequests = serviceRequests
        var filteredRequestIds = serviceRequests.mapNotNull { it.requestId }

        val serviceRequestTemplates = if (serviceRequestTemplateIdsToDownload.isNotEmpty()) {
            info("Service Request Templates")
            info("-----")
            pelnetixService.fetchServiceRequestTemplateByIds(serviceRequestTemplateIdsToDownload)
        } else emptyList()

        // Fewer templates than requested means some template ids are unknown to the server.
        // Requests using those templates are dropped from persistence and removed from the query
        // results.
        if (serviceRequestTemplates.size != serviceRequestTemplateIdsToDownload.size) {
            val serviceRequestTemplateToDownload = serviceRequestTemplateIdsToDownload.minus(serviceRequestTemplates.map { it.problemSid }.toSet())
            warn("Service request templates not found for template Ids $serviceRequestTemplateToDownload")
            val filteredByTemplate = serviceRequests.filter { !serviceRequestTemplateToDownload.contains(it.problemSid) }
            filteredServiceRequests = filteredByTemplate
            filteredRequestIds = filteredServiceRequests.mapNotNull { it.requestId }

            val serviceRequestIdsToBeDeletedFromQueryResults = serviceRequests.filter { serviceRequestTemplateToDownload.contains(it.problemSid) }
                .map { it.requestId?.toLong() }
            // With no query id, -1 is passed in place of a query id.
            workDatabase.cWServiceRequestQueryResultsQueries.deleteSyncedServiceRequestIds(serviceRequestIdsToBeDeletedFromQueryResults, queryId?.toLong() ?: -1L)
        }

        if (serviceRequestTemplates.isNotEmpty()) {
            serviceRequestTemplates.forEach {
                info("${it.problemSid}, ${it.problemCode}")
            }

            // Universal custom fields are fetched only when new templates arrived, since they are
            // stored with those template configs.
            val universalCustomFields = commonConfigSyncHelper.fetchUniversalCustomFields()

            // Only employees, equipment and the empty-account-domains flag are used from the crew
            // cost domain values.
            val (_, employees, equipments, _, _, isEmptyAccountDomains) = commonConfigSyncHelper.fetchAndPersistCrewCostDomainValues(
                employeeSid, false
            )
            serviceRequestTemplateSync.insertServiceRequestTemplateConfigs(serviceRequestTemplates,
                                                                           universalCustomFields,
                                                                           employees,
                                                                           isEmptyAccountDomains,
                                                                           configDatabase, pelnetixService,
                                                                           equipments)
        }

        // The filter config is refreshed only when templates had to be requested.
        if (serviceRequestTemplateIdsToDownload.isNotEmpty()) {
            filterConfigHelper.updateFilterConfig()
        }

        info("-- Service Request Caller Info --")

        // Caller info is keyed by request id. A record with a null request id throws here.
        val requestIdsWithCallerInfoMap = pelnetixService.fetchServiceRequestCallerInfo(filteredRequestIds).associateBy { it.requestId!!.toInt() }

        info("-- Service Request Comments --")
        // Comments are also fetched for every requested id, not only the ones that will be
        // persisted.
        val requestIdsWithCommentsListMap = pelnetixService.fetchCommentsByIds(filteredServiceRequestIds.map { it.toString() }, CommentActivityType.Request)

        val requestIdsWithCommentsMap = mutableMapOf<Int, String>()
        requestIdsWithCommentsListMap.forEach { commentsRecord: Map.Entry<String, List<CommentRecord>> ->
            val commentRecordList: List<CommentRecord> = commentsRecord.value
            if (commentRecordList.isNotEmpty()) {
                var formattedComments = ""
                commentRecordList.forEachIndexed { index, commentRecord: CommentRecord ->
                    val commentsString = commentRecord.comments ?: ""
                    if (commentsString.isNotEmpty()) {
                        // Records are joined with a blank line between them. Two comments give "By
                        // A : t1\nc1\n\nBy B : t2\nc2\n".
                        val newLine = if (index == 0) "" else "\n"
                        formattedComments += "$newLine" +
                                "By ${commentRecord.authorName} : ${commentRecord.dateCreated?.let { iso8601TimestampToLocalDateTimeString(it) }}\n" +
                                "${commentsString}\n"

                    }
                }
                // Entries with a blank key are skipped. A request whose comments are all empty
                // still maps to an empty string.
                if (commentsRecord.key.isNotEmpty()) requestIdsWithCommentsMap[(commentsRecord.key).toInt()] = formattedComments
            }
        }

        requestIdsWithCommentsMap.forEach { comment ->
            info("Id- ${comment.key}, Comment - ${comment.value}")
        }
        info("")


        info("Service Request Custom Field Categories")
        info("-----")
        // Category id 0 is ignored, as are duplicates. Only categories not yet stored are fetched,
        // each tagged as "REQUEST".
        val newCustomFieldCategoryIDs = filteredServiceRequests.mapNotNull { it.reqCustFieldCatId }.filter { it != 0 }.toSet().toList()
        val downloadedCustomFieldCategoryIDs = configDatabase.cWCustomFieldQueries.findAllCategoryIds().executeAsList().mapNotNull { it.categoryId?.toInt() }.toSet()
        val customFieldCategoryIDsToDownload = newCustomFieldCategoryIDs.minus(downloadedCustomFieldCategoryIDs)

        val categories = if (customFieldCategoryIDsToDownload.isNotEmpty()) {
            val categoryIDTypeMap = mutableMapOf<Int, String>()
            customFieldCategoryIDsToDownload.forEach { categoryIDTypeMap[it] = "REQUEST" }
            customFieldConfig.fetchCustomFields(pelnetixService, categoryIDTypeMap, false)
        } else emptyList()

        if (categories.isNotEmpty()) {
            commonConfigSyncHelper.fetchAndPersistCustomFieldsCodeTypes(
                configDatabase, categories, emptyList()
            )
        }

        info("-- Service Request Labor Costs --")
        val laborCosts = pelnetixService.fetchRequestLaborCosts(filteredRequestIds)
        val laborCostMap = mutableMapOf<Int, MutableList<RequestLaborCost>>()
        laborCosts.forEach {
            info("${it.requestId}, ${it.laborName}")
            // Costs with no request id are grouped under key 0, in server order per request.
            if (laborCostMap[it.requestId ?: 0].isNullOrEmpty()) {
                laborCostMap[it.requestId ?: 0] = mutableListOf(it)
            } else {
                laborCostMap[it.requestId ?: 0]?.add(it)
            }
        }
        info("")


        info("-- Request Equipment Costs --")
        val requestEquipmentCosts = pelnetixService.fetchRequestEquipmentCosts(filteredRequestIds)
        val requestEquipmentCostsMap = mutableMapOf<Int, MutableList<RequestEquipmentCost>>()
        requestEquipmentCosts.forEach {
            debug("${it.requestId}, ${it.equipmentCostId}")
            // Equipment costs are grouped the same way as labor costs, with null request ids under
            // key 0.
            if (requestEquipmentCostsMap[it.requestId ?: 0].isNullOrEmpty()) {
                requestEquipmentCostsMap[it.requestId ?: 0] = mutableListOf(it)
            } else {
                requestEquipmentCostsMap[it.requestId ?: 0]?.add(it)
            }
        }
        info("")

        info("-- Service Request Custom Fields --")
        val serviceRequestCustomFields = pelnetixService.fetchServiceRequestCustomFields(filteredRequestIds)

        info("Persist Service Requests...")
        // Only requests whose templates are available are persisted. The maps may hold extra ids
        // that are never read.
        val domainItems: List<DomainItem> = persistServiceRequests(
            userId, filteredServiceRequests, requestIdsWithCommentsMap, requestIdsWithCallerInfoMap,
            laborCostMap, requestEquipmentCostsMap, serviceRequestCustomFields, queryId
        )

        info("Persist Citywork WorkOrder Entities")
        // Child entities are written after the parent domain items exist.
        persistServiceRequestChildItems(domainItems, serviceRequestEntities, userId, queryId)

        return domainItems
    }
}
