package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import tables.classification.Category
import tables.classification.CategoryValue
import tables.domain.DomainItemTypeMapLayer
import tables.domain.Relationship

/**
 * Builds priority categories, domain item type to map layer rows and default crew relationships
 * for the config database.
 */
internal class CommonConfigSync : CommonConfigSyncInterface, DbClient {

    /**
     * Create and return the category entity for the priority
     */
    override fun getCategory(): Category {
        // Each call draws a new categoryId from the sequence, so two calls never share one,
        // although id is always 1.
        return Category(
            id = 1,
            category_name = "cw_priority",
            categoryId = Sequence.getNextValStr(),
            domainItemTypeId = 1,
            layerId = 0
        )
    }

    /**
     * Create and return a category value for a priority
     */
    override fun getCategoryValue(
        codeDesc: CodeDesc,
        category: Category
    ): CategoryValue {
        // A null or non-numeric code becomes 0. It takes the else colour, gets label "0" and sorts
        // first. Code "4" gives label "4", sortOrder 4 and "#ffe69200".
        val priorityLong = codeDesc.code?.toLongOrNull() ?: 0L
        val color: String = when (priorityLong) {
            1L, 2L -> "#ffbc3800"
            3L, 4L, 5L -> "#ffe69200"
            6L -> "#ff39b54a"
            7L -> "#B3B3B3"
            else -> "#ffbc3800"
        }
        // Every value gets id 1 and categoryValueId 0. Only categoryId, colour, value, label and
        // sortOrder differ.
        return CategoryValue(
            id = 1,
            categoryId = category.id,
            hexcolor = color,
            value = codeDesc.description ?: "",
            categoryValueId = 0,
            label = priorityLong.toString(),
            sortOrder = priorityLong,
            layerId = 0
        )
    }

    /**
     * Function used to persist DomainItemTypeName and DomainItemTypeId data along with MapLayer
     */
    override fun persistDomainItemTypeMapLayer(
        tempDb: Boolean,
        deleteExistingEntries: Boolean,
        businessCaseLabelMapList: Map<Long, List<BusinessCaseLabelItemBase>>,
        entityToInspectionTemplates: Map<String, List<InspTemplateBase>>,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    ) {
        val configDatabase: ConfigDatabase = when (tempDb) {
            true -> {
                getConfigTempDatabase()
            }

            else -> {
                getConfigDatabase()
            }
        }
        // Clearing happens before the conversions and the insert below, so the rows written in
        // this call are not removed with the old ones.
        if (deleteExistingEntries) {
            configDatabase.domainItemTypeMapLayerQueries.deleteItemsWithNodomainItemTypeId()
            info("Deleted the Existing ")
        }
        val caseDomainItemTypeLayer = convertToCaseDomainItemTypeMapLayers(
            configDatabase,
            businessCaseLabelMapList
        )
        val ispectionDomainItemTypeLayer = convertToInspectionDomainItemTypeMapLayers(
            configDatabase,
            entityToInspectionTemplates
        )

        val workOrderDomainItemTypeMapLayer = convertToWorkOrderDomainItemTypeMapLayer(
            configDatabase,
            entityToWoTemplateList
        )
        val serviceRequestDomainItemTypeMapLayer = convertToServiceRequestDomainItemTypeMapLayer(
            configDatabase,
            entityToSrTemplateList
        )
        // Rows are inserted in this order: inspection, work order, service request, case.
        ConfigDatabaseUtil.insertDomainItemTypeMapLayer(
            configDatabase,
            ispectionDomainItemTypeLayer + workOrderDomainItemTypeMapLayer + serviceRequestDomainItemTypeMapLayer + caseDomainItemTypeLayer
        )
    }

    private fun convertToCaseDomainItemTypeMapLayers(
        configDatabase: ConfigDatabase,
        entityToBusinessCaseLabelLayerItemBase: Map<Long,
            List<BusinessCaseLabelItemBase>>
    ): List<DomainItemTypeMapLayer> {
        val domainItemMapLayers = mutableListOf<DomainItemTypeMapLayer>()
        // Maps each business case label id to its domain item type id
        val downloadedTemplates = configDatabase.cWBusinessCaseLabelQueries.selectAll().executeAsList()
            .associate { it.labelId to it.domainItemTypeId }
        // Case rows carry an empty entity key, unlike the other three builders, which use the map
        // key.
        entityToBusinessCaseLabelLayerItemBase.entries.forEach { companionMap ->
            companionMap.value.forEach { companionTemplate ->
                val formDefinitionId = downloadedTemplates[companionTemplate.labelId]
                // Labels missing from the stored business case labels are skipped without logging.
                if (formDefinitionId != null) {
                    // assetTypeId stays null when the form definition has no "assetToInspect"
                    // column. The row is still added.
                    val assetTypeId = ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
                        configDatabase,
                        "assetToInspect",
                        formDefinitionId
                    )?.id
                    domainItemMapLayers.add(
                        DomainItemTypeMapLayer(
                            assetTypeId,
                            CaseConfigurations.caseChildDomainItemTypeId,
                            "",
                            downloadedTemplates[companionTemplate.labelId]
                        )
                    )
                }
            }
        }
        return domainItemMapLayers
    }

    private fun convertToInspectionDomainItemTypeMapLayers(
        configDatabase: ConfigDatabase,
        entityToInspectionTemplates: Map<String, List<InspTemplateBase>>
    ): List<DomainItemTypeMapLayer> {
        val domainItemMapLayers = mutableListOf<DomainItemTypeMapLayer>()
        val inspectionTemplates = configDatabase.cWInspectionTemplateQueries.selectAll().executeAsList()

        // Create a mapping from InspTemplateId to DomainItemTypeId for fast lookup
        val inspTemplateIdToDomainItemTypeId = inspectionTemplates.associate { it.inspTemplateId to it.domainItemTypeId }
        entityToInspectionTemplates.entries.forEach { companionMap ->

            companionMap.value.forEach { companionTemplate ->
                val formDefinitionId = inspTemplateIdToDomainItemTypeId[companionTemplate.inspTemplateId?.toLong()]
                if (formDefinitionId != null) {
                    val assetTypeId = ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
                        configDatabase,
                        "assetToInspect",
                        formDefinitionId
                    )?.id
                    domainItemMapLayers.add(
                        DomainItemTypeMapLayer(
                            assetTypeId,
                            InspectionConfigurations.inspectionChildDomainItemTypeId,
                            companionMap.key.toString(),
                            inspTemplateIdToDomainItemTypeId[companionTemplate.inspTemplateId?.toLong()]
                        )
                    )
                }
            }
        }
        return domainItemMapLayers

    }

    private fun convertToWorkOrderDomainItemTypeMapLayer(
        configDatabase: ConfigDatabase,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>
    ): List<DomainItemTypeMapLayer> {

        val assetToInspectAttributeId = ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
            configDatabase,
            "assetToInspect",
            WorkOrderConfigurations.workorderClassificationFormDefinitionId
        )?.id
        val cwWoTemplateBase = configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList()
        val domainItemMapLayers = mutableListOf<DomainItemTypeMapLayer>()
        entityToWoTemplateList.entries.forEach { entrySet ->
            val entityId = entrySet.key
            // A template id that is null or not numeric is compared as 0. The entry is logged and
            // skipped when no stored template matches or its workOrderTypeId is null.
            entrySet.value.forEach { woTemplate ->
                val woTemplateBase = cwWoTemplateBase.find { it.woTemplateId?.toInt() == woTemplate.woTemplateId?.toIntOrNull() ?: 0 }
                val domainItemTypeId = woTemplateBase?.workOrderTypeId
                if (domainItemTypeId != null) {
                    domainItemMapLayers.add(
                        DomainItemTypeMapLayer(
                            assetToInspectAttributeId,
                            WorkOrderConfigurations.workorderChildDomainItemTypeId,
                            entityId,
                            domainItemTypeId
                        )
                    )
                } else {
                    errorLog("Unable to convert WoTemplateId into Integer - $woTemplate")
                }
            }
        }
        return domainItemMapLayers
    }

    private fun convertToServiceRequestDomainItemTypeMapLayer(
        configDatabase: ConfigDatabase,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    ): List<DomainItemTypeMapLayer> {
        val domainItemMapLayers = mutableListOf<DomainItemTypeMapLayer>()
        val serviceRequestTemplates = configDatabase.cWServiceRequestTemplateQueries.selectAll().executeAsList()

        // Create a mapping from ProblemSid to DomainItemTypeId for fast lookup
        val problemSidToDomainItemTypeId = serviceRequestTemplates.associate { it.problemSid to it.domainItemTypeId }

        entityToSrTemplateList.entries.forEach { entrySet ->
            entrySet.value.forEach { serviceRequestTemplate ->
                val domainItemTypeId = problemSidToDomainItemTypeId[serviceRequestTemplate.problemSid?.toLong()]
                // Service requests with no stored problem are skipped without logging. The asset
                // attribute is looked up per template's domain item type.
                if (domainItemTypeId != null) {
                    val assetToInspectAttributeId = ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
                        configDatabase,
                        "assetToInspect",
                        domainItemTypeId
                    )?.id
                    domainItemMapLayers.add(
                        DomainItemTypeMapLayer(
                            assetToInspectAttributeId,
                            ServiceRequestConfigurations.serviceRequestChildDomainItemTypeId,
                            entrySet.key.toString(),
                            problemSidToDomainItemTypeId[serviceRequestTemplate.problemSid?.toLong()]
                        )
                    )
                }
            }
        }
        return domainItemMapLayers

    }

    /**
     * Rebuilds the default crew relationships from the downloaded crews, in either the temporary
     * or the main config database.
     */
    fun createDefaultCrewRelationships(
        crews: List<CrewBase>,
        useTemporyDb: Boolean
    ) {

        // useTemporyDb also travels to every relationship builder below, so they use the same
        // database choice.
        val configDatabase: ConfigDatabase = when (useTemporyDb) {
            true -> {
                getConfigTempDatabase()
            }

            else -> {
                getConfigDatabase()
            }
        }
        // DefaultCrew and Crew
        val defaultCrewAttributeDefinition = ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
            configDatabase,
            columnName = defaultCrewStoreroomColumnName,
            defaultCrewFormDefinitionId
        )
        val crewAttributeDefinition = ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
            configDatabase,
            columnName = crewId,
            defaultCrewFormDefinitionId
        )
        // Crew and related asset
        val relationshipsList = mutableListOf<Relationship>()
        // All three passes and the asset pass below only append to relationshipsList. Nothing is
        // written until the transaction at the end.
        createDefaultCrewRelationshipsLambda(
            crews,
            { it.crewId?.toString() },
            useTemporyDb,
            relationshipsList,
            defaultCrewRelationshipComponents.first { it.fieldName == crewId }.componentId,
            defaultCrewAttributeDefinition?.id!!,
            defaultCrewRelationshipComponents.first { it.fieldName == crewId }.componentId,
            crewAttributeDefinition?.id!!,
            relationshipType = ""
        )
        createDefaultCrewRelationshipsLambda(
            crews,
            { it.crewId?.toString() },
            useTemporyDb,
            relationshipsList,
            defaultCrewRelationshipComponents.first { it.fieldName == crewId }.componentId,
            crewAttributeDefinition.id,
            defaultCrewRelationshipComponents.first { it.fieldName == crewId }.componentId,
            crewAttributeDefinition.id,
            relationshipType = ""
        )
        // The key joins storeroom and crew id with "-=-", so storeroom "S1" and crew 12 give
        // "S1-=-12".
        createDefaultCrewRelationshipsLambda(
            crews,
            { it.defaultStoreroom + "-=-" + it.crewId?.toString() },
            useTemporyDb,
            relationshipsList,
            defaultCrewRelationshipComponents.first { it.fieldName == defaultCrewStoreroomColumnName }.componentId,
            defaultCrewAttributeDefinition.id,
            defaultCrewRelationshipComponents.first { it.fieldName == crewId }.componentId,
            crewAttributeDefinition.id,
            relationshipType = ""
        )
        // Links each crew to the first associated value of its related asset. Both executeAsOne
        // calls throw unless exactly one row matches.
        AssetConfigSync.createGeneralRelationship(
            { it.relatedFakeAsset?.associatedValues?.firstOrNull()?.value?.stringValue },
            {
                configDatabase.attributeDefinitionQueries.fetchByColumnNameInteger(
                    1,
                    assetLayerIdColumnName
                ).executeAsOne().formDefinitionId
            },
            {
                configDatabase.formDefinitionQueries.getFormDefinition(
                    13,
                    assetLayerIdColumnName
                ).executeAsOne().id
            },
            crews,
            { it.crewId?.toString() },
            useTemporyDb,
            relationshipsList,
            defaultCrewRelationshipComponents[0].componentId,
            crewAttributeDefinition.id
        )
        // Replace the existing crew relationships with the new ones
        configDatabase.transaction {
            // The delete runs before the inserts, keyed by this attribute-definition pair, so a
            // repeated sync replaces these relationships instead of adding to them.
            getConfigDatabase().relationshipQueries.deleteByParentAndChildAttributeDefinitionId(
                defaultCrewAttributeDefinition.id,
                crewAttributeDefinition.id
            )
            relationshipsList.forEach {
                getConfigDatabase().relationshipQueries.insertInto(it)
            }
        }
    }
}
