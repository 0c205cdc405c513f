package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.data.repository.domainitem.toDomainItemData
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitionsInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import kotlinx.datetime.Clock
import tables.DomainItem
import tables.DomainItemRelationship

class AllActivitySyncHelper(
    private val configCache: ConfigCacheInterface,
    private val observationDefinitions: ObservationDefinitionsInterface,
    private val inspectionsDomainItemUtil: InspectionsDomainItemUtilInterface,
) : AllActivitySyncHelperInterface, DbClient {

    private fun persistInspections(
        userId: String,
        inspections: List<InspectionBase>,
        comments: Map<String, String>,
        laborCostMap: Map<Int, List<InspectionLaborCost>>,
        equipmentCostMap: Map<Int, List<InspectionEquipmentCost>>,
        queryId: Int? = null,
    ): List<DomainItem> {
        // The same related URL is passed to both the inspection and associated-asset conversions.
        val relatedBaseUrl = UnityApiConfiguration.pelnetixBaseURL + "Services/AMS/Inspection/ByIds"

        val convertedDomainItems =
            inspectionsDomainItemUtil.convertPelnetixInspectionsToDomainItems(
                userId,
                inspections,
                comments,
                relatedBaseUrl,
                laborCostMap,
                equipmentCostMap,
                queryId,
            )

        // External inspection id -> internal id of the stored inspection
        val newIds = mutableMapOf<Long, Long>()
        val newChildDomainItems = mutableListOf<DomainItem>()
        val newDomainItemRelationships = mutableListOf<DomainItemRelationship>()

        // Every converted inspection needs an external id; a null one throws here. The map lets
        // asset links below find their parent inspection's internal id.
        convertedDomainItems.forEach { domainItem ->
            newIds[domainItem.externalid!!.toLong()] = domainItem.internalid

            // set last sync time
            DomainItemDataHelper.set(domainItem, "lastSyncedTime", Clock.System.now().epochSeconds)
            getWorkDatabase().domainItemQueries.updateOrInsert(domainItem)
        }

        // One pass per distinct inspTemplateId. The first inspection of each template supplies the
        // type and user-action key for the attribute lookup.
        val distinctDomainItemsByTemplate = convertedDomainItems.distinctBy { inspectionDI ->
            DomainItemDataHelper.get(inspectionDI, "inspTemplateId")
        }

        distinctDomainItemsByTemplate.forEach { domainItem ->
            val attributeDefinitions =
                configCache.attributeDefinitionsByDomainItemTypeCache[Pair(
                    domainItem.domainitemtype_id,
                    domainItem.requires_user_action,
                )]?.values
            // This is null when no definitions are cached for that key or none has column
            // "assetToInspect". The relationship attribute id is then null too.
            val assetToInspectAttribute =
                attributeDefinitions?.firstOrNull { it.columnName == "assetToInspect" }
            val assetToInspectAttributeDefinition = assetToInspectAttribute?.let {
                toAttributeDefinition(it)
            }

            val childDomainItems = inspectionsDomainItemUtil.convertPelnetixInspectionsToAssociatedAssets(
                userId,
                inspections,
                assetToInspectAttributeDefinition,
                relatedBaseUrl,
                queryId,
            )
            // forEach returns Unit, so the list comes from the run block: each child is stamped,
            // stored, and passed through unchanged.
            val filteredChildDomainItems = childDomainItems.forEach {
                DomainItemDataHelper.set(
                    it,
                    "lastSyncedTime",
                    Clock.System.now().epochSeconds,
                )
            }.run {
                childDomainItems.map {
                    getWorkDatabase().domainItemQueries.updateOrInsert(it)
                    it
                }
            }

            filteredChildDomainItems.forEach { item ->
                val reln = DomainItemRelationship(
                    item.internalid,
                    DomainItemRelationshipType.Null.ordinal.toLong(),
                    assetToInspectAttributeDefinition?.id,
                    item.externalid?.toLong()?.let { newIds[it] } ?: -1L,
                    "COMPLETE",
                )
                newDomainItemRelationships.add(reln)
            }

            newChildDomainItems.addAll(filteredChildDomainItems)
        }

        getWorkDatabase().apply {
            // Store the associated assets and their links to the inspections together
            transaction {
                newChildDomainItems.forEach { domainItemQueries.updateOrInsert(it) }
                newDomainItemRelationships.forEach { domainItemRelationshipQueries.updateOrInsert(it) }
            }
        }
        // Only the inspections are returned; associated assets and relationships are stored but
        // not returned.
        return convertedDomainItems
    }

    override fun persistInspectionAnswers(
        inspectionAnswers: List<InspectionAnswer>,
        isNewInspection: Boolean,
    ) {
        val inspectionDomainItems =
            inspectionsDomainItemUtil.findAllPelnetixInspections()
        val inspectionDomainItemDatas =
            inspectionDomainItems.map {
                it.toDomainItemData()
            }
        // Ids that aren't numeric become 0 and still count. The list only decides whether to
        // continue.
        val inspectionExternalIds = inspectionDomainItemDatas
            .filter { it.externaldomainitemid != null }
            .map { it.externaldomainitemid?.toIntOrNull() ?: 0 }
        // Answers are dropped without storing when no stored inspection has an external id.
        if (inspectionExternalIds.isEmpty()) {
            return
        }

        // Update answers with additional info
        val pelnetixAnswerList = observationDefinitions.convertInspectionAnswersToValuesJson(
            inspectionAnswers,
            inspectionDomainItemDatas,
        )
        WorkDatabaseUtil.insertPelnetixInspectionAnswers(
            getWorkDatabase(),
            pelnetixAnswerList,
        )
    }

    override fun persistInspectionQuestions(inspectionQuestions: List<InspQuestion>) {
        val inspectionDomainItems =
            inspectionsDomainItemUtil.findAllPelnetixInspections().map {
                it.toDomainItemData()
            }
        val inspectionExternalIds = inspectionDomainItems
            .filter { it.externaldomainitemid != null }
            .map { it.externaldomainitemid?.toIntOrNull() ?: 0 }
        // As with answers, nothing is converted when no stored inspection has an external id.
        if (inspectionExternalIds.isEmpty()) {
            return
        }

        // Update questions with additional info
        observationDefinitions.convertInspectionQuestionsToValuesJson(
            inspectionQuestions,
            inspectionDomainItems,
        )
    }
}
