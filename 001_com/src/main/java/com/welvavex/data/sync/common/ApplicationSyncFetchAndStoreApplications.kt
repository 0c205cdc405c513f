/*
 * Downloads the user's applications, turns them into rows for many config tables and saves them. A
 * single pass over the response fills local maps, sets and lists: the first occurrence of each
 * application id adds its domain item types, web map config and icon, while every occurrence adds
 * a user account link and classification rows. All of these collections are then written inside
 * one transaction on the chosen database. Map layer selections from the linked models are inserted
 * after that transaction, together with a placeholder map layer row for each.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.repository.util.toLong
import com.welvavex.kmp.util.Base64
import com.welvavex.unity.api.model.Application
import tables.actions.Action
import tables.actions.Action_DomainItemType
import tables.apps.Application_DomainItemType
import tables.apps.Application_WebMapConfig
import tables.apps.ModuleIcon
import tables.apps.Module_DomainItemClassification
import tables.apps.Module_DomainItemType_Action
import tables.apps.Module_MapLayer
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition
import tables.map.MapLayerSelection
import tables.user.UserAccount_Application

/**
 * tempDb picks the target database, and userId is stamped on every user account row; the response
 * is fetched here rather than passed in.
 */
internal suspend fun ApplicationSync.fetchAndStoreApplicationsBody(
        tempDb: Boolean,
        userId: String
    ) {
        // The result is used beyond the loop: its linked models supply icon data and map layer
        // selections, and it is passed whole to insertApplications and
        // insertDomainItemClassifications.
        val result = unityService.getApplications()
        val data = result.data
        val applicationsMap = mutableMapOf<String, Application>()
        // Keyed by application id; the value is null when the application has no visible
        // classifications, and a repeated id overwrites the earlier entry.
        val applicationVisibleClassificationIdsMap = mutableMapOf<String, List<String>?>()
        val applicationIdDomainItemTypesMap = mutableMapOf<String, List<String>?>()
        val applicationDomainItemTypes = mutableSetOf<Application_DomainItemType>()
        val domainItemTypesMap = mutableMapOf<String, List<Action>>()
        val userAccountApplications = mutableListOf<UserAccount_Application>()
        val applicationDomainItemClassifications = mutableListOf<Module_DomainItemClassification>()
        val applicationIconsList = mutableListOf<ModuleIcon>()
        // Sets hold rows that several applications may produce, so rows that are equal are stored
        // only once.
        val domainItemTypeActions = mutableSetOf<Module_DomainItemType_Action>()
        val actions = mutableSetOf<Action>()
        val formDefinitions = mutableSetOf<FormDefinition>()
        val attributeDefinitions = mutableSetOf<AttributeDefinition>()
        val attributeDisplayGroups = mutableSetOf<AttributeDisplayGroup>()
        val actionDomainItemTypes = mutableSetOf<Action_DomainItemType>()
        val domainItemTypeMapLayers = mutableSetOf<Module_MapLayer>()

        val applicationWebMapConfigList = mutableListOf<Application_WebMapConfig>()

        // The same database receives both the transaction and the later map layer selection
        // inserts.
        val database = if (tempDb) {
            configTempDatabase
        } else {
            configDatabase
        }

        // With no data, every collection stays empty, yet the transaction and the map layer
        // selection loop still run.
        data?.forEach { application ->
            val appId = application.id.toString()
            // This is added before the duplicate check, so each repeated application id adds
            // another row.
            userAccountApplications.add(UserAccount_Application(userId = userId, moduleId = appId))    //user_account_application can have duplicated moduleId
            val appVisibleClassificationIds = application.visibleClassificationsIds?.map { it.toLong().toString() }
            applicationVisibleClassificationIdsMap[appId] = appVisibleClassificationIds

            // The sort order restarts at 0 for each application and follows list order, so ids [a,
            // b, c] get 0, 1 and 2. These rows are also added before the duplicate check, so a
            // repeated id adds its rows again.
            var sortOrder = 0L
            appVisibleClassificationIds?.forEach { domainItemClassificationId ->
                applicationDomainItemClassifications.add(
                    Module_DomainItemClassification(
                        moduleId = appId,
                        domainItemClassificationId = domainItemClassificationId,
                        sortOrder = sortOrder++
                    )
                )
            }
            // Only the first occurrence of an id goes on to domain item types, web map config and
            // icon.
            if (applicationsMap.containsKey(appId)) {   //application is a primary table which cannot have duplicated row
                return@forEach
            }
            //Store domain item types
            applicationsMap[appId] = application

            // Adds this application's domain item types, actions, forms, attributes and map layers
            // to the shared collections passed in.
            getDomainItemTypeData(
                application = application,
                result = result,
                domainItemTypesMap = domainItemTypesMap,
                applicationDomainItemTypes = applicationDomainItemTypes,
                appId = appId,
                applicationIdDomainItemTypesMap = applicationIdDomainItemTypesMap,
                domainItemTypeActions = domainItemTypeActions,
                actions = actions,
                formDefinitions = formDefinitions,
                attributeDisplayGroups = attributeDisplayGroups,
                attributeDefinitions = attributeDefinitions,
                actionDomainItemTypes = actionDomainItemTypes,
                domainItemTypeMapLayers = domainItemTypeMapLayers
            )

            // Only webMapId comes from the response; every other column is written as null.
            if (application.webMapConfig != null) {
                applicationWebMapConfigList.add(
                    Application_WebMapConfig(
                        applicationId = application.id.toString(),
                        webMapId = application.webMapConfig?.webMapId,
                        ancillaryFields = null,
                        locate = null,
                        routes = null,
                        symbology =  null,
                        zoom =  null,
                        showPopup = null,
                        excludedAttributes = null
                    )
                )
            }

            // The icon id is looked up as a string in the linked icon models. A row is added even
            // when no model matches.
            application.icon?.let { appIconId ->

                val applicationIconBase64 = result.linked?.icons?.models?.get(appIconId.toString())
                // A missing icon is stored as the decoded empty string
                val applicationIconByteArray = Base64.decode(applicationIconBase64?.normal ?: "")

                applicationIconsList.add(
                    ModuleIcon(
                        moduleId = application.id.toString(),
                        icon = applicationIconByteArray,
                        dynamicIcon =  null
                    )
                )
            }
        }

        // insertApplications reads the applications from the result itself, not from
        // applicationsMap, so duplicate handling for that table depends on that method.
        database.transaction {
            insertApplications(database, result)

            insertUserAccountApplication(database, userAccountApplications)

            insertApplicationWebMapConfig(database, applicationWebMapConfigList)

            insertApplicationIcons(database, applicationIconsList)

            ConfigDatabaseUtil.insertApplicationDomainItemType(
                database,
                applicationDomainItemTypes
            )

            insertApplicationDomainItemClassification(
                database,
                applicationDomainItemClassifications
            )

            insertDomainItemClassifications(
                database,
                applicationVisibleClassificationIdsMap,
                result
            )

            insertDomainItemTypes(
                database,
                domainItemTypesMap
            )

            insertDomainItemTypeActions(
                database,
                domainItemTypeActions
            )

            insertActions(
                database,
                actions
            )

            insertFormDefinitions(
                database,
                formDefinitions
            )

            insertAttributeDisplayGroups(
                database,
                attributeDisplayGroups
            )

            insertAttributeDefinitions(
                database,
                attributeDefinitions
            )

            insertActionDomainItemTypes(
                database,
                actionDomainItemTypes
            )

            insertDomainItemTypeMapLayers(
                database,
                domainItemTypeMapLayers
            )
        }

        // This runs outside the transaction, so these inserts do not roll back with the ones
        // above. A null link anywhere in the chain gives an empty list.
        result.linked?.mapLayerSelections?.models?.values.orEmpty().forEach { selection ->
            database.mapLayerSelectionQueries.insertInto(
                MapLayerSelection(
                    id = selection.id.toString(),
                    autoLookupOnCharacter = 1,
                    autoLookupOnEnter = 0,
                    autoRefreshInterval = "",
                    application = selection.application,
                    mapLayer = selection.mapLayer,
                    selected = selection.selected.toLong(),
                    searchable = selection.searchable.toLong(),
                    searchSelected = selection.searchSelected.toLong(),
                    selectedZOfsset = "",
                    selectedRefreshInterval = 0L,
                    childAsset = selection.childAsset.toLong(),
                    searchZOffset = "",
                    iconSize = 1.0,
                    iconZOffset = "",
                    popupTitleFormat = ""
                )
            )

            // Adds a placeholder layer keyed by the selection's mapLayer, with owner -1 and every
            // other column null.
            database.mapLayerQueries.insertShallowMapLayerInto(
                tables.map.MapLayer(
                    id = selection.mapLayer,
                    applicationId = null,
                    libraryImageId = null,
                    label = null,
                    description = null,
                    serverId = null,
                    friendlyName = null,
                    cartTypeNumber = null,
                    linkId = null,
                    mapLayer = null,
                    owner = -1L,
                    source = null,
                    mapFormat = null,
                    version = null,
                    cacheLevels = null,
                    accessType = null,
                    encryptionLevel = null,
                    icon = null,
                    downloadProperties = null
                )
            )
        }
    }
