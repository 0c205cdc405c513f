package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.SimpleTaskResult
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

// Template pull task. If a Pelnetix base URL is set, it fetches business case labels,
// inspection templates, universal custom fields, service request problem nodes and templates,
// crew cost and activity templates, workorder templates and custom field attributes in turn,
// reporting progress along the way, and finally persists the domain item type map layer.
private suspend fun BaseSyncManager.pelnetixTemplatePullTask(): SimpleTaskResult {
    // With no Pelnetix base URL every fetch and persist is skipped, yet the task still reports
    // SUCCESS.
    if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_templates))

        // Unlicensed permits give an empty label list, so the grouping passed to the map layer
        // below is an empty map.
        val businessCaseLabelItems = if (ConfigDatabaseUtil.isPermitLicensed()) {
            pelnetixDataRepository.fetchBusinessCaseLabels()
        } else {
            emptyList()
        }

        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_pelnetix_inspection_templates))
        // Pull inspection templates for the entity types stored in the CWInspectionTemplateEntityType table
        val entityTypes = configDatabase.cWInspectionTemplateEntityTypeQueries.findAllEntityTypes()
            .executeAsList().mapNotNull { it.entityType }.distinct()
        val entityToInspectionTemplates =
            pelnetixDataRepository.fetchTemplates(entityTypes = entityTypes)

        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_universal_custom_fields))
        val universalCustomFields = pelnetixDataRepository.fetchUniversalCustomFields()

        // Flattening then toSet drops templates shared by several entity types, so each is passed
        // on once, in first-seen order.
        val inspectionTemplateList = entityToInspectionTemplates.values.flatten().toSet().toList()
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_fetching_pelnetix_service_request_problem_nodes))
        pelnetixDataRepository.fetchAndPersistServiceRequestProblemNodes()
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_fetching_pelnetix_service_request_templates))
        val srTemplates = pelnetixDataRepository.fetchServiceRequestTemplates()

        // Fetch crew cost and activity templates
        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_crew_cost_and_activity_templates))
        // This must follow the label, inspection, universal field and service request fetches,
        // since it consumes all four results.
        pelnetixDataRepository.fetchAndPersistCrewCostAndActivityTemplates(
            businessCaseLabelItems, inspectionTemplateList, srTemplates, universalCustomFields
        )

        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_workorder_templates))
        val entityToWoTemplateList =
            pelnetixDataRepository.fetchAndPersistWorkorderTemplateBases()

        val problemLeaves = pelnetixDataRepository.fetchServiceRequestTemplates()

        val entityToSrTemplateList =
            problemLeaves.groupBy {
                it.applyToEntity
            }

        val customFields = pelnetixDataRepository.fetchAndPersistCustomFieldAttributes()

        // This depends on the attributes persisted just above and on the universal fields fetched
        // earlier.
        pelnetixDataRepository.fetchAndPersistCustomFieldsCodeTypes(
            customFields = customFields,
            universalCustomFields = universalCustomFields
        )
        pelnetixDataRepository.persistWorkorderUniversalCustomFields(universalCustomFields = universalCustomFields)

        syncProgress.showSyncProgress(text(SharedRes.strings.sync_fetching_domainitemtype_maplayer))
        info("Persisting DomainItemType MapLayer...")

        // This runs last because it replaces existing entries with the maps built above.
        pelnetixDataRepository.persistDomainItemTypeMapLayer(
            clearExisting = true,
            businessCaseLabelItemsByParent = businessCaseLabelItems.groupBy {
                it.parentId
            },
            entityToInspectionTemplates = entityToInspectionTemplates,
            entityToWoTemplateList = entityToWoTemplateList,
            entityToSrTemplateList = entityToSrTemplateList
        )
    }
    return SimpleTaskResult.SUCCESS
}
