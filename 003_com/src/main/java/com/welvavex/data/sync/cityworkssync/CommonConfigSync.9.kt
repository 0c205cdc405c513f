/*
 * Rebuilds the crew relationship rows in a config database. It picks either the temporary or the
 * main database, then looks up two attribute definitions on the default-crew form. Several helper
 * calls append relationship rows into one shared list, and a final transaction swaps the stored
 * rows for that list. Every helper call must finish before the transaction, because the
 * transaction writes only what the list holds by then.
 */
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

internal class CommonConfigSync : CommonConfigSyncInterface, DbClient {
    fun createDefaultCrewRelationships(
        crews: List<CrewBase>,
        useTemporyDb: Boolean
    ) {

        // The same flag is also passed to each helper, so the helpers can work on the same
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
        // Either lookup may return null. The `!!` in the first helper call then throws before
        // anything is deleted, and after it the compiler treats both definitions as non-null for
        // the later `.id` uses.
        val crewAttributeDefinition = ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(
            configDatabase,
            columnName = crewId,
            defaultCrewFormDefinitionId
        )
        // Crew and related asset
        val relationshipsList = mutableListOf<Relationship>()
        // Keys each crew by its id text and pairs the storeroom-column definition with the crew
        // definition, using the crew component on both sides.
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
        // Uses the same crew-id key as the first call, but the crew definition appears on both the
        // parent and the child side.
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
        // Builds a composite key such as storeroom "S1" with crew 7 becoming "S1-=-7". A null crew
        // id shows up as the text "null".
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
        // Keys this relationship on the first associated value of each crew's related fake asset.
        // The two lookup lambdas use `executeAsOne`, which throws unless exactly one row matches.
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
            // Removes only the rows for this parent/child definition pair. Because the delete and
            // the inserts share one transaction, a failed insert should roll the delete back too.
            configDatabase.relationshipQueries.deleteByParentAndChildAttributeDefinitionId(
                defaultCrewAttributeDefinition.id,
                crewAttributeDefinition.id
            )
            // Inserts the rows in the order the helper calls appended them.
            relationshipsList.forEach {
                configDatabase.relationshipQueries.insertInto(it)
            }
        }
    }
}
