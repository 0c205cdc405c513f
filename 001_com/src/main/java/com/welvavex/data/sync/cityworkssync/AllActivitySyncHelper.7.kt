package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.util.iso8601TimestampToLocalDateTimeString
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import tables.DomainItem

/**
 * Helper class to manage synchronization of "All Activity" entities.
 *
 * Note that these have tables in the Work databases as well as domainItems for linking to "All Activity"
 */
class AllActivitySyncHelper(
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val inspectionTemplatesSync: InspectionTemplatesSyncInterface,
    private val filterConfigHelper: FilterConfigHelperInterface,
): AllActivitySyncHelperInterface, DbClient {
    override suspend fun fetchAndPersistInspections(
        pelnetixService: PelnetixServiceInterface,
        inspectionIds: List<Int>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem> {
        // -- Inspections --
        info("-- Inspections --")
        // Every later step works from this single fetch of the requested inspections.
        return pelnetixService.fetchInspections(inspectionIds).let { inspections ->
            inspections.forEach {
                debug("${it.inspectionId}, ${it.inspTemplateName}, ${it.inspTemplateId}, ${it.status}")
            }
            info("")
            if (queryId != null) {
                // Ids that were requested but not returned by the service are removed from this
                // query's stored results, so the query no longer lists them.
                val inspectionIdsToBeDeleted = (inspectionIds - inspections.map { it.inspectionId }.toSet()).map { it?.toLong() }
                getWorkDatabase().cWInspectionQueryResultsQueries.deleteByQueryIdAndInspectionId(queryId = queryId.toLong(), inspectionIdsToBeDeleted)
                }

            // -- Inspection Template Ids --
            info("-- Inspection Template Ids --")
            // Null template ids are dropped and duplicates removed, so each template is checked
            // and fetched once.
            val inspectionTemplateIds = inspections.mapNotNull(InspectionBase::inspTemplateId).toSet().toList().also {
                it.forEach { debug(it.toString()) }
                info("")
            }

            // Check which templates are already downloaded
            val downloadedTemplateIds = getConfigDatabase().cWInspectionTemplateQueries.selectAll().executeAsList().map {
                it.inspTemplateId.toInt()
            }
            // Filter out the templates that are already downloaded
            val templateIdsToDownload = inspectionTemplateIds - downloadedTemplateIds.toSet()
            // These start as every fetched inspection and are narrowed only when some requested
            // templates are not returned.
            var filteredInspections = inspections
            var filteredInspectionIds = inspections.mapNotNull(InspectionBase::inspectionId)

            // Download the inspection templates that are not already downloaded
            if (templateIdsToDownload.isNotEmpty()) {
                // -- Inspection Templates --
                info("-- Inspection Templates --")
                val inspectionTemplates = pelnetixService.fetchInspectionTemplates(templateIdsToDownload)
                // Log if any templates are not found
                if(inspectionTemplates.size != templateIdsToDownload.size) {
                    val inspectionTemplateToBeRemoved = templateIdsToDownload - inspectionTemplates.map { it.inspTemplateId }.toSet()
                    warn("Inspection templates not found for template Ids $inspectionTemplateToBeRemoved")
                    // Filter out the templates that are not found from the inspections list
                    filteredInspections = inspections.filter { inspection ->
                        inspection.inspTemplateId !in inspectionTemplateToBeRemoved
                    }
                    filteredInspectionIds = filteredInspections.mapNotNull(InspectionBase::inspectionId)
                    // Delete inspections which doesnt have inspection template to download from the query results.
                    if(queryId != null) {
                        // Inspections whose template could not be fetched are dropped from the
                        // stored query results, since they are also left out of everything
                        // persisted below.
                        val inspectionIdsToBeDeletedFromQueryResults = inspections.filter { inspection -> inspection.inspTemplateId in inspectionTemplateToBeRemoved }
                            .map{it.inspectionId?.toLong()}
                        getWorkDatabase().cWInspectionQueryResultsQueries.deleteByInspectionId(inspectionIdsToBeDeletedFromQueryResults)
                    }
                }
                // Template configs are written only when at least one template came back, but the
                // filter config below is refreshed whenever a download was attempted.
                if (inspectionTemplates.isNotEmpty()) {
                    val universalCustomFields = commonConfigSyncHelper.fetchUniversalCustomFields()
                    // Only the crew employees, crew equipment and the empty-account-domains flag
                    // are needed here; the other components are ignored by position.
                    val (_, crewEmployees, crewEquipments, _, _, isEmptyAccountDomains) = commonConfigSyncHelper.fetchAndPersistCrewCostDomainValues(employeeSid, false)
                    inspectionTemplatesSync.insertInspectionTemplateConfigs(
                        pelnetixService = pelnetixService,
                        configDatabase = getConfigDatabase(),
                        inspectionTemplates = inspectionTemplates,
                        universalCustomFields = universalCustomFields,
                        crewEmployees = crewEmployees,
                        crewEquipments = crewEquipments,
                        isEmptyAccountDomains = isEmptyAccountDomains
                    )
                }

                filterConfigHelper.updateFilterConfig()
            }

            // -- Inspection Templates Entities --
            info("-- Inspection Templates Entities --")
            // Entities are fetched for every inspection template, not only the newly downloaded ones
            pelnetixService.fetchInspectionTemplatesEntityTypes(inspectionTemplateIds).also { entities ->
                entities.forEach{ entity ->
                    debug("${entity.inspTemplateId}, ${entity.applyToEntity}")
                }
                info("")
            }

            // -- Inspection Comments --
            info("-- Inspection Comments --")
            // Comments are keyed by the inspection id as a string, so the persisted comment map
            // uses string keys.
            val inspectionsIdsWithCommentsListMap = pelnetixService
                .fetchCommentsByIds(filteredInspectionIds.map { it.toString() }, CommentActivityType.Inspection)
            val comments = mutableMapOf<String, String>()
            inspectionsIdsWithCommentsListMap.forEach { (inspectionId, commentRecordList) ->
                if (commentRecordList.isNotEmpty()) {
                    // Builds one text block per inspection, for example "By Ann : <local
                    // time>\nFirst\n\nBy Bob : <local time>\nSecond\n". Records with empty text
                    // are skipped, and an inspection whose records are all empty still maps to an
                    // empty string.
                    var formattedComments = ""
                    commentRecordList.forEachIndexed { index, commentRecord ->
                        val commentsString = commentRecord.comments ?: ""
                        if (commentsString.isNotEmpty()) {
                            // do not include new line in front of first comment in the list
                            val newLine = if (index == 0) "" else "\n"
                            formattedComments += "${newLine}By ${commentRecord.authorName} : " +
                                "${commentRecord.dateCreated?.iso8601TimestampToLocalDateTimeString()}\n" +
                                "${commentsString}\n"
                        }
                    }
                    comments[inspectionId] = formattedComments
                }
            }
            comments.forEach { (inspectionId, comment) ->
                debug("Id- $inspectionId, Comment - $comment")
            }
            info("")

            // -- Inspection Labor Costs --
            info("-- Inspection Labor Costs --")
            val laborCostList = pelnetixService.fetchInspectionLaborCosts(filteredInspectionIds)
            val laborCostMap = mutableMapOf<Int, MutableList<InspectionLaborCost>>()
            laborCostList.forEach { laborCost ->
                debug("${laborCost.inspectionId}, ${laborCost.laborName}")
                // Costs with no inspection id are grouped under key 0.
                laborCostMap.getOrPut(laborCost.inspectionId ?: 0) { mutableListOf() }.add(laborCost)
            }
            info("")

            // -- Inspection Equipment Costs --
            info("-- Inspection Equipment Costs --")
            val equipmentCostList = pelnetixService.fetchInspectionEquipmentCosts(filteredInspectionIds)
            val equipmentCostMap = mutableMapOf<Int, MutableList<InspectionEquipmentCost>>()
            equipmentCostList.forEach { equipmentCost ->
                debug("${equipmentCost.inspectionId}, ${equipmentCost.equipmentCostId}")
                // Costs with no inspection id are grouped under key 0, as with labor costs.
                equipmentCostMap.getOrPut(equipmentCost.inspectionId ?: 0) { mutableListOf() }.add(equipmentCost)
            }
            info("")

            info("Persist Inspection...")
            // Only inspections that passed the template check are persisted; the returned domain
            // items are the result of the whole call.
            val domainItems = persistInspections(
                userId = userId,
                inspections = filteredInspections,
                comment = comments,
                laborCosts = laborCostMap,
                equipmentCosts = equipmentCostMap,
                queryId = queryId
            )

            info("Inspection Answers...")
            // Answers and questions are limited to the same filtered ids, so none are stored for
            // inspections that were left out.
            pelnetixService.fetchInspectionAnswers(filteredInspectionIds).also { inspectionAnswers ->
                info("Received ${inspectionAnswers.size} Inspection Answers")
                persistInspectionAnswers(inspectionAnswers)
            }

            info("Inspection Questions...")
            pelnetixService.fetchInspectionQuestions(filteredInspectionIds).also { inspectionQuestions ->
                info("Received ${inspectionQuestions.size} Inspection Questions")
                persistInspectionQuestions(inspectionQuestions)
            }

            domainItems
        }
    }
}
