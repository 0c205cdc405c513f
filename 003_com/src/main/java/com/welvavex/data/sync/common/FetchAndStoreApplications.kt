/*
 * Fetches the applications available to a user from the remote service and stores them, with their
 * linked configuration, in the config database or its temporary copy. The work happens in two
 * phases. First, a loop over the fetched applications fills local row collections, and
 * sync.getDomainItemTypeData adds to several of them in place. Then one transaction hands every
 * collection to the ApplicationSync insert helpers in a fixed order. Map layer selections from the
 * linked section are written after that transaction, each followed by a matching shallow map layer
 * row.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.repository.util.toLong
import com.welvavex.kmp.util.Base64
import com.welvavex.unity.api.model.Application
import tables.action.Action
import tables.action.Action_DomainItemType
import tables.apps.Application_DomainItemType
import tables.apps.Application_WebMapConfig
import tables.apps.ModuleIcon
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemTypeMapLayer
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition
import tables.map.MapLayer
import tables.map.MapLayerSelection
import tables.user.UserAccount_Application
import tables.workflow.DomainItemType
import tables.workflow.DomainItemType_Action

/**
 * tempDb picks which database receives every write in invoke, and userId is paired with each
 * fetched application in the user-account link rows.
 */
internal class FetchAndStoreApplications(
    private val sync: ApplicationSync,
    private val tempDb: Boolean,
    private val userId: String
) {
    /**
     * When result.data is null, no rows are built, but the transaction still runs with empty
     * collections and the map layer selections from result.linked are still written.
     */
    suspend operator fun invoke() {
        val result = sync.unityService.getApplications()
        val applicationsMap: MutableMap<String, Application> = mutableMapOf()
        // A null value is kept for an application with no visible classification ids; the map is
        // passed to insertDomainItemClassifications together with the full result.
        val applicationVisibleClassificationIdsMap: MutableMap<String, List<String>?> =
            mutableMapOf()
        val applicationIdDomainItemTypesMap: MutableMap<String?, ArrayList<com.welvavex.unity.api.model.DomainItemType>> = mutableMapOf()
        // These are sets, so equal rows added while handling several applications that share
        // domain item types, actions or forms are stored once.
        val applicationDomainItemTypes = mutableSetOf<Application_DomainItemType>()
        val domainItemTypesMap: MutableMap<String, DomainItemType> = mutableMapOf()
        val userAccountApplications = mutableListOf<UserAccount_Application>()
        val applicationDomainItemClassifications = mutableListOf<Module_DomainItemClassification>()
        val applicationWebMapConfigList = mutableListOf<Application_WebMapConfig>()
        val applicationIconsList = mutableListOf<ModuleIcon>()
        val domainItemTypeActions = mutableSetOf<DomainItemType_Action>()
        val actions = mutableSetOf<Action>()
        val formDefinitions = mutableSetOf<FormDefinition>()
        val attributeDefinitions = mutableSetOf<AttributeDefinition>()
        val attributeDisplayGroups = mutableSetOf<AttributeDisplayGroup>()
        val actionDomainItemTypes = mutableSetOf<Action_DomainItemType>()
        val domainItemTypeMapLayers = mutableSetOf<DomainItemTypeMapLayer>()
        // The same database is used both inside the transaction and for the map layer writes that
        // follow it.
        val database = if (tempDb) {
            sync.configTempDatabase
        } else {
            sync.configDatabase
        }
        result.data?.forEach { application ->
            val applicationId = application.id.toString()
            // This row is added before the duplicate-id check, so a repeated application id also
            // gives a repeated user-account row.
            userAccountApplications.add(
                UserAccount_Application(
                    useraccount_id = userId,
                    application_id = applicationId
                )
            )
            // sortOrder restarts at 0 for each application. For visible classification ids [7, 3],
            // the rows are (app, "7", 0) and (app, "3", 1). These rows are also added before the
            // duplicate check.
            var sortOrder = 0L
            val appVisibleClassificationIds = application.visibleClassificationsIds?.map { it.toString() }
            applicationVisibleClassificationIdsMap[applicationId] = appVisibleClassificationIds
            appVisibleClassificationIds?.forEach { classificationId ->
                applicationDomainItemClassifications.add(
                    Module_DomainItemClassification(
                        applicationId,
                        classificationId,
                        sortOrder++
                    )
                )
            }
            // A repeated application id skips the rest of this entry; the run continues
            if (applicationsMap.containsKey(applicationId)) return@forEach
            applicationsMap[applicationId] = application
            // Receives the whole result, so linked models can be looked up, and all shared
            // collections, which it fills for this application.
            sync.getDomainItemTypeData(
                application,
                result,
                domainItemTypesMap,
                applicationDomainItemTypes,
                applicationId,
                applicationIdDomainItemTypesMap,
                domainItemTypeActions,
                actions,
                formDefinitions,
                attributeDisplayGroups,
                attributeDefinitions,
                actionDomainItemTypes,
                domainItemTypeMapLayers
            )

            // Only the web map id column is filled; every other column of the link row is null.
            application.webMapConfig?.let {
                applicationWebMapConfigList.add(
                    Application_WebMapConfig(
                        applicationId,
                        null,
                        null,
                        null,
                        it.webMapId,
                        null,
                        null,
                        null,
                        null
                    )
                )
            }
            // The icon id is looked up as a string among the linked icon models. A missing model
            // or missing normal image still adds a row, decoded from an empty string.
            application.icon?.let { appIconId ->
                val applicationIcon =
                    result.linked?.icons?.models?.get(appIconId.toString())
                val applicationIconByteArray =
                    Base64.decode(applicationIcon?.normal ?: "")
                applicationIconsList.add(
                    ModuleIcon(
                        application.id.toString(),
                        applicationIconByteArray,
                        null
                    )
                )
            }
        }
        // The inserts run in this order inside one transaction, so an exception from any helper
        // rolls back all of them.
        database.transaction {
            sync.insertApplications(database, result)
            sync.insertUserAccountApplication(database, userAccountApplications)
            sync.insertApplicationWebMapConfig(database, applicationWebMapConfigList)
            sync.insertApplicationIcons(database, applicationIconsList)
            // insertApplicationDomainItemType is an extension in ConfigDatabaseUtil, so it needs
            // this scope to be called on the database.
            with(ConfigDatabaseUtil) { database.insertApplicationDomainItemType(applicationDomainItemTypes) }
            sync.insertApplicationDomainItemClassification(database, applicationDomainItemClassifications)
            sync.insertDomainItemClassifications(database, applicationVisibleClassificationIdsMap, result)
            sync.insertDomainItemTypes(database, domainItemTypesMap)
            sync.insertDomainItemTypeActions(database, domainItemTypeActions)
            sync.insertActions(database, actions)
            sync.insertFormDefinitions(database, formDefinitions)
            sync.insertAttributeDisplayGroups(database, attributeDisplayGroups)
            sync.insertAttributeDefinitions(database, attributeDefinitions)
            sync.insertActionDomainItemTypes(database, actionDomainItemTypes)
            sync.insertDomainItemTypeMapLayers(database, domainItemTypeMapLayers)
        }

        // These writes run outside the transaction, so each insert stands alone and a failure
        // partway leaves the earlier selections stored. Columns the model does not carry get fixed
        // values such as 1L, 0L, 1.0 and empty strings.
        result.linked?.mapLayerSelections?.models?.forEach { mapLayerSelection ->
            database.mapLayerSelectionQueries.insertInto(
                MapLayerSelection(
                    mapLayerSelection.value.id.toString(),
                    1L,
                    0L,
                    "",
                    mapLayerSelection.value.application,
                    mapLayerSelection.value.mapLayer,
                    mapLayerSelection.value.selected.toLong(),
                    mapLayerSelection.value.searchable.toLong(),
                    mapLayerSelection.value.searchSelected.toLong(),
                    "",
                    0L,
                    mapLayerSelection.value.childAsset.toLong(),
                    "",
                    1.0,
                    "",
                    ""
                )
            )

            // Adds a map layer row keyed by the selection's layer id, with -1L in one column and
            // null in all the others.
            database.mapLayerQueries.insertShallowMapLayerInto(
                MapLayer(
                    mapLayerSelection.value.mapLayer,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    -1L,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                )
            )
        }
    }
}
