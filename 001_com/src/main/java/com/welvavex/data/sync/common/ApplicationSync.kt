/*
 * Copies application configuration from the Unity service into a local config database, chosen per
 * call by a tempDb flag as either the default database or the one injected under "temp".
 * fetchAndStoreApplications runs FetchAndStoreApplications on the injected dispatcher and hands it
 * this instance, so that worker can reach the internal helpers and both database handles.
 * getDomainItemTypeData and insertDomainItemTypeTree only build rows in caller-owned maps and
 * sets. The matching insert methods later write those collections out, so the rows have to be
 * collected before the insert methods run. Map layers, map services and online base map
 * definitions are synced separately and read or write the database straight away.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsChildDomainItemConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsDomainItemConfig
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.data.sync.unitysync.DomainItemTypeSync
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.mapApi.MapApiServiceInterface
import com.welvavex.unity.api.model.Application
import com.welvavex.unity.api.model.DomainItemClassification
import com.welvavex.unity.api.model.DomainItemType as ModelsDomainItemType
import com.welvavex.unity.api.model.MapService
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import com.welvavex.unity.api.model.transform
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import tables.action.Action
import tables.action.Action_DomainItemType
import tables.apps.Application as ApplicationForDB
import tables.apps.Application_DomainItemType
import tables.apps.Application_WebMapConfig
import tables.apps.ModuleIcon
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification as DomainItemClassificationForDB
import tables.domain.DomainItemTypeMapLayer
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.map.MapLayer
import tables.map.MapService as MapServiceForDB
import tables.user.UserAccount_Application
import tables.workflow.DomainItemType
import tables.workflow.DomainItemType_Action
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Every operation takes its collaborators from the constructor. The two database handles are
 * resolved lazily through injectDB, and each method takes its ConfigDatabase as an argument or
 * picks one from a tempDb flag.
 */
open class ApplicationSync(
    internal val unityService: UnityServiceInterface,
    val mapApiService: MapApiServiceInterface,
    private val domainItemTypeSync: DomainItemTypeSync,
    val credentials: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher
) : ApplicationSyncInterface, DbClient {

    /**
     * This is the default config database, used whenever a method's tempDb flag is false.
     */
    internal val configDatabase: ConfigDatabase by injectDB()

    /**
     * This is the config database bound under the "temp" name. The public sync methods write here
     * instead of the default database when tempDb is true.
     */
    internal val configTempDatabase: ConfigDatabase by injectDB("temp")

    override suspend fun fetchAndStoreApplications(
        tempDb: Boolean,
        userId: String,
    ) {
        // The whole application sync runs on the injected dispatcher, so the database writes
        // happen off the caller's context.
        withContext(dispatcher) {
            // The worker is built and then invoked in the same expression. It receives this
            // instance so it can use the internal helpers and database properties below.
            FetchAndStoreApplications(this@ApplicationSync, tempDb, userId)()
        }
    }

    internal fun insertUserAccountApplication(database : ConfigDatabase, userAccountApplications: List<UserAccount_Application>) {
        // Each element is rebuilt as a new row carrying the same account id and application id. An
        // empty list writes nothing.
        userAccountApplications.forEach { userAccountApplication ->
            database.userAccount_ApplicationQueries.insertInto(
                UserAccount_Application(userAccountApplication.useraccount_id, userAccountApplication.application_id)
            )
        }
    }

    /**
     * A null response or null data writes nothing. Values go to the row constructor by position,
     * so their order must match its parameters, and a swap between two columns of the same type
     * would compile but store values in the wrong columns.
     */
    internal fun insertApplications(database: ConfigDatabase, result: UnityNodeAPIResponse<Application>?) {
        result?.data?.forEach { application ->
            with(application) {
                // Columns the API does not supply are filled with null or false. The boolean
                // before the trailing nulls is true only for the application whose shortCode
                // equals PELNETIX_APP_SHORT_CODE. Every row is marked "SYNCED" and stamped with
                // the current instant as an ISO-8601 string.
                database.applicationQueries.insertInto(
                    ApplicationForDB(
                        active,
                        configVersion.toLong(),
                        defaultScreen,
                        description,
                        enabled.toLong(),
                        null,
                        id.toString(),
                        rmEnabled.toLong(),
                        shortCode,
                        subTenant?.toString(),
                        toolTipText,
                        version?.toLong(),
                        visible,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        PELNETIX_APP_SHORT_CODE == shortCode,
                        null,
                        null,
                        null,
                        false,
                        null,
                        "SYNCED",
                        Clock.System.now().toString(),
                        null,
                    )
                )
            }
        }
    }

    /**
     * Each icon row is inserted exactly as given. An empty list writes nothing.
     */
    internal fun insertApplicationIcons(database: ConfigDatabase, applicationIconsList: List<ModuleIcon>) {
        applicationIconsList.forEach { applicationIcon ->
            database.moduleIconQueries.insertInto(applicationIcon)
        }
    }

    /**
     * Each web map config row is inserted exactly as given. An empty list writes nothing.
     */
    internal fun insertApplicationWebMapConfig(database: ConfigDatabase, applicationWebMapConfigList: List<Application_WebMapConfig>) {
        applicationWebMapConfigList.forEach { applicationWebMapConfig ->
            database.application_WebMapConfigQueries.insertInto(applicationWebMapConfig)
        }
    }

    /**
     * This only fills the passed collections and never touches the database. Each type id listed
     * on the application is resolved against the response's linked models, turned into rows marked
     * as a parent, and appended to this application's entry in applicationIdDomainItemTypesMap.
     * Children and related types that the application does not list are fetched separately and
     * stored as non-parent. The shared sets and map let repeated calls add to one batch before it
     * is written.
     */
    internal suspend fun getDomainItemTypeData(
        application: Application,
        result: UnityNodeAPIResponse<Application>,
        domainItemTypesMap: MutableMap<String, DomainItemType>,
        applicationDomainItemTypes: MutableSet<Application_DomainItemType>,
        applicationId: String,
        applicationIdDomainItemTypesMap: MutableMap<String?, ArrayList<ModelsDomainItemType>>,
        domainItemTypeActions: MutableSet<DomainItemType_Action>,
        actions: MutableSet<Action>,
        formDefinitions: MutableSet<FormDefinition>,
        attributeDisplayGroups: MutableSet<AttributeDisplayGroup>,
        attributeDefinitions: MutableSet<AttributeDefinition>,
        actionDomainItemTypes: MutableSet<Action_DomainItemType>,
        domainItemTypeMapLayers: MutableSet<DomainItemTypeMapLayer>,
    ) {
        // This throws NullPointerException when the application has no domainItemTypeIds, so a
        // non-null list is a precondition. The same list decides which children and related types
        // are already covered.
        val parentDomainItemIds = application.domainItemTypeIds!!
        application.domainItemTypeIds?.forEach { domainItemTypeId ->
            val domainItemTypes = applicationIdDomainItemTypesMap.getOrPut(applicationId) { ArrayList<ModelsDomainItemType>() }
            // Linked models are keyed by the id as a string. A missing entry raises
            // IllegalStateException, which ends the whole walk for this response.
            val domainItemType = (result.linked?.domainItemTypes?.models?.get(domainItemTypeId.toString()) as ModelsDomainItemType?)
                ?: error("Failed to find linked Domain Item Type $domainItemTypeId for application ${application.id}")

            info("Adding domain item type ${domainItemType.id} for application ${application.id}")
            // The type is passed with parent set to true, which marks it as one of the
            // application's own types in its Application_DomainItemType row.
            insertDomainItemTypeTree(
                domainItemTypeId.toString(), domainItemType, domainItemTypesMap,
                applicationDomainItemTypes, domainItemTypeActions, actions,
                formDefinitions, attributeDisplayGroups, attributeDefinitions,
                actionDomainItemTypes, domainItemTypeMapLayers, applicationId,
                true,
            )

            // Child and related domain item types that are not part of the application are fetched separately
            domainItemType.childId?.let { childDit ->
                if (!parentDomainItemIds.contains(childDit)) {
                    // For example, if the application lists [10, 20] and type 10 has childId 30,
                    // then 30 is fetched and stored with parent false. If childId were 20 it would
                    // be skipped, because 20 gets its own parent row from this loop.
                    fetchRelatedDomainItemType(
                        childDit, domainItemTypesMap, applicationDomainItemTypes,
                        applicationId, domainItemTypeActions, actions, formDefinitions,
                        attributeDisplayGroups, attributeDefinitions,
                        actionDomainItemTypes, domainItemTypeMapLayers
                    )
                }
            }
            // Related types get the same rule as the child: only ids missing from the
            // application's own list are fetched.
            domainItemType.relatedDomainItemTypes?.forEach { relatedDomainItemType ->
                if (!parentDomainItemIds.contains(relatedDomainItemType.id)) {
                    fetchRelatedDomainItemType(
                        relatedDomainItemType.id, domainItemTypesMap, applicationDomainItemTypes,
                        applicationId, domainItemTypeActions, actions, formDefinitions,
                        attributeDisplayGroups, attributeDefinitions,
                        actionDomainItemTypes, domainItemTypeMapLayers
                    )
                }
            }

            // The raw API model is recorded here, after its rows and any child or related rows
            // have been built.
            domainItemTypes.add(domainItemType)
            applicationIdDomainItemTypesMap[applicationId] = domainItemTypes
        }
    }

    /**
     * Fetches one child or related type that the application does not list and stores its rows
     * with parent false. Types it fetches are not followed further, so only one level below the
     * application's own types is pulled in.
     */
    private suspend fun fetchRelatedDomainItemType(
        domainItemTypeId: Long,
        domainItemTypesMap: MutableMap<String, DomainItemType>,
        applicationDomainItemTypes: MutableSet<Application_DomainItemType>,
        applicationId: String,
        domainItemTypeActions: MutableSet<DomainItemType_Action>,
        actions: MutableSet<Action>,
        formDefinitions: MutableSet<FormDefinition>,
        attributeDisplayGroups: MutableSet<AttributeDisplayGroup>,
        attributeDefinitions: MutableSet<AttributeDefinition>,
        actionDomainItemTypes: MutableSet<Action_DomainItemType>,
        domainItemTypeMapLayers: MutableSet<DomainItemTypeMapLayer>,
    ) {
        // A type already present in the map, whether as a parent or from an earlier fetch, is not
        // requested again. Returning early also skips its Application_DomainItemType row for this
        // call.
        if (domainItemTypesMap.containsKey(domainItemTypeId.toString())) {
            return
        }
        info("  Adding child / related domain item type $domainItemTypeId")
        // A null result or null data adds nothing.
        val childDomainItemTypeResult = domainItemTypeSync.fetchDomainItemType(domainItemTypeId)
        // Each returned item is keyed by its own id rather than by the requested one.
        childDomainItemTypeResult?.data?.forEach { childDomainItemType ->
            insertDomainItemTypeTree(
                childDomainItemType.id.toString(), childDomainItemType, domainItemTypesMap,
                applicationDomainItemTypes, domainItemTypeActions, actions,
                formDefinitions, attributeDisplayGroups, attributeDefinitions,
                actionDomainItemTypes, domainItemTypeMapLayers, applicationId,
                false,
            )
        }
    }

    /**
     * Each classification link row is inserted exactly as given.
     */
    internal fun insertApplicationDomainItemClassification(database: ConfigDatabase, applicationDomainItemClassifications: List<Module_DomainItemClassification>) {
        applicationDomainItemClassifications.forEach { applicationDomainItemClassification ->
            database.module_DomainItemClassificationQueries.insertInto(applicationDomainItemClassification)
        }
    }

    /**
     * Writes three rows for every collected type, including the dummy form types made in
     * insertDomainItemTypeTree: the type itself, a form-definition link, and a work_order_type
     * domain value. A type whose formdefinition is null throws NullPointerException at the link
     * row, and types after it are then not written.
     */
    internal fun insertDomainItemTypes(database: ConfigDatabase, domainItemTypesMap: Map<String, DomainItemType>) {
        domainItemTypesMap.values.forEach { domainItemType ->
            database.domainItemTypeQueries.insertInto(domainItemType)

            // The link carries no status id and sets requiresUserAction to true.
            database.formDefinitionDomainItemStatusTypeQueries.insertInto(
                FormDefinitionDomainItemStatusType(
                    formDefinitionId = domainItemType.formdefinition!!,
                    domainItemStatusId = null,
                    domainItemTypeId = domainItemType._id,
                    requiresUserAction = true
                )
            )

            // Every domain item type is also offered as a work_order_type value. The type id is
            // the value's id, and a missing description becomes an empty string.
            database.domainValueQueries.insertInto(
                DomainValue(
                    domainname = "work_order_type",
                    id = domainItemType._id,
                    description = domainItemType.description ?: "",
                    categoryvalue = null,
                    score = null,
                    sort_order = null,
                    keytype = FormDefinitionsSync.DomainValueKeyType.LONG.typeId.toLong(),
                    active = true.toLong(),
                    applicationId = null,
                    values_json = null,
                )
            )
        }
    }

    /**
     * Each type-to-action row is inserted exactly as given.
     */
    internal fun insertDomainItemTypeActions(
        database: ConfigDatabase,
        domainItemTypeActions: Collection<DomainItemType_Action>
    ) {
        domainItemTypeActions.forEach { database.domainItemType_ActionQueries.insertInto(it) }
    }

    /**
     * Each action row is inserted exactly as given.
     */
    internal fun insertActions(database: ConfigDatabase, actions: Collection<Action>) {
        actions.forEach { database.actionQueries.insertInto(it) }
    }

    /**
     * Each form definition row is inserted exactly as given.
     */
    internal fun insertFormDefinitions(database: ConfigDatabase, formDefinitions: Set<FormDefinition>) {
        formDefinitions.forEach { database.formDefinitionQueries.insertInto(it) }
    }

    internal fun insertAttributeDisplayGroups(
        database: ConfigDatabase,
        attributeDisplayGroups: Set<AttributeDisplayGroup>
    ) {
        // Each display group row is inserted exactly as given.
        attributeDisplayGroups.forEach { database.attributeDisplayGroupQueries.insertInto(it) }
    }

    internal fun insertAttributeDefinitions(
        database: ConfigDatabase,
        attributeDefinitions: Set<AttributeDefinition>
    ) {
        // Each attribute definition row is inserted exactly as given.
        attributeDefinitions.forEach { database.attributeDefinitionQueries.insertInto(it) }
    }

    internal fun insertActionDomainItemTypes(
        database: ConfigDatabase,
        actionFormDefinitions: Set<Action_DomainItemType>
    ) {
        // Each action-to-type row is inserted exactly as given.
        actionFormDefinitions.forEach { database.action_DomainItemTypeQueries.insertInto(it) }
    }

    internal fun insertDomainItemTypeMapLayers(
        database: ConfigDatabase,
        domainItemTypeMapLayers: Set<DomainItemTypeMapLayer>
    ) {
        // Each row goes through the map layer queries' insert method rather than insertInto.
        domainItemTypeMapLayers.forEach { database.domainItemTypeMapLayerQueries.insert(it) }
    }

    /**
     * Builds every in-memory row for one API type and writes nothing to the database. It adds the
     * application link, then an Action and a status transition for each workflow action, then the
     * dummy-type rows for each form definition of each action. The type's own row is put in the
     * map last, under domainItemTypeId, and replaces any entry already stored under that key.
     */
    private fun insertDomainItemTypeTree(
        domainItemTypeId: String,
        domainItemType: ModelsDomainItemType,
        domainItemTypesMap: MutableMap<String, DomainItemType>,
        applicationDomainItemTypes: MutableSet<Application_DomainItemType>,
        domainItemTypeActions: MutableSet<DomainItemType_Action>,
        actions: MutableSet<Action>,
        formDefinitions: MutableSet<FormDefinition>,
        attributeDisplayGroups: MutableSet<AttributeDisplayGroup>,
        attributeDefinitions: MutableSet<AttributeDefinition>,
        actionDomainItemTypes: MutableSet<Action_DomainItemType>,
        domainItemTypeMapLayers: MutableSet<DomainItemTypeMapLayer>,
        applicationId: String,
        parent: Boolean,
    ) {
        // The user id is read from credentials on every call. Because this is a set, a second
        // identical link for the same application, type, user and parent flag is kept only once.
        applicationDomainItemTypes.add(
            Application_DomainItemType(
                application_id = applicationId,
                domainitemtype_id = domainItemTypeId,
                user_id = credentials.getUserId(),
                parent = parent
            )
        )

        // The child id is read here so it can be stored in this type's own row at the end.
        val childDomainItemType = domainItemType.childId
        val formDefinitionId = domainItemType.formDefinitionId

        // A missing workflow, stage list or action list simply produces no action rows.
        domainItemType.workflow?.stageDefinitions?.forEach { stageDefinition ->
            stageDefinition.actions?.forEach { action ->
                val dbAction = Action(
                    _id = action.id,
                    description = action.description ?: action.id,
                    tostatus_id = action.toStatus,
                    singleformonly = action.singleFormOnly ?: false,
                    scriptchain = null,
                    actiontype = action.type,
                    sortorder = action.sortOrder?.toLong() ?: 0,
                    filter = null,
                    skipValidation = false,
                    requiresInternet = false,
                    requiresSignature = false,
                    canApplyOnCreate = false,
                )
                // Actions are collected in a set, so an equal row produced from another stage or
                // type is kept once.
                actions.add(dbAction)

                // The transition runs from the stage's status, stored as a string, to the action's
                // toStatus held on the Action row.
                domainItemTypeActions.add(
                    DomainItemType_Action(
                        domainitemtype_id = domainItemTypeId,
                        fromstatus_id = stageDefinition.domainItemStatusId.toString(),
                        action_id = dbAction._id
                    )
                )

                // Each form definition of an action gets a dummy domain item type linked to that action
                action.formDefinitions?.forEach { fd ->
                    val dbFD = fd.transform()
                    // The API form definition is converted into a database row and kept for
                    // insertFormDefinitions.
                    formDefinitions.add(dbFD)

                    // The dummy type takes a fresh id from Sequence.getNextValStr() on every call, so
                    // each pass creates new dummy types. A form definition reached through two
                    // actions yields two separate dummy types.
                    val domainItemTypeData = createDomainItemType(
                        Sequence.getNextValStr(),
                        dbFD.description,
                        formdefinition = dbFD._id,
                        domain_item_classification_id = "unity_dummy_form_definition_domain_item_type_classification_id",
                    )

                    // Dummy types go into the same map as real ones, so insertDomainItemTypes also
                    // writes them and their work_order_type values.
                    domainItemTypesMap[domainItemTypeData._id] = domainItemTypeData

                    // This links the action to its dummy type, so the form can be reached from
                    // that action.
                    actionDomainItemTypes.add(
                        Action_DomainItemType(
                            action_id = dbAction._id,
                            domainitemtype_id = domainItemTypeData._id
                        )
                    )

                    // The layer row links the dummy id as attribute and compatible type, has no map
                    // layer, and points back to the owning type through domainItemTypeId.
                    domainItemTypeMapLayers.add(
                        DomainItemTypeMapLayer(
                            attributeDefinition = domainItemTypeData._id,
                            compatibleDomainItemTypeId = domainItemTypeData._id,
                            compatibleMapLayerId = null,
                            domainItemTypeId = domainItemTypeId,
                        )
                    )

                    // One dummy id ties five rows together: the dummy type, the action link, the
                    // map layer row, this display group and the attribute definition below. The
                    // group's formdefinition is the owning type's formDefinitionId, not the
                    // action's form, so the "Forms" group sits on the owning type's form. The
                    // sortorder of 999 is a fixed value.
                    val attributeDisplayGroupOfForm = AttributeDisplayGroup(
                        _id = domainItemTypeData._id,
                        description = "Forms",
                        sortorder = 999,
                        formdefinition = formDefinitionId.toString(),
                        displayAsTab = false,
                    )
                    attributeDisplayGroups.add(attributeDisplayGroupOfForm)
                    // The attribute uses the column "_formDomainItems" with type
                    // "FieldTypeDomainItems". It belongs to the display group above and to the
                    // owning type's form definition.
                    val attributeDefinitionOfForm = newAttributeDefinition(
                        aliasName = "Forms",
                        attributeDisplayGroup = attributeDisplayGroupOfForm._id,
                        columnName = "_formDomainItems",
                        formdefinition = formDefinitionId.toString(),
                        id = domainItemTypeData._id,
                        type = "FieldTypeDomainItems",
                    )

                    attributeDefinitions.add(attributeDefinitionOfForm)
                }
            }
        }

        // The arguments are passed by position to createDomainItemType, so their order must match
        // that function's parameters. Optional ids become strings only when present.
        val domainItemTypeData = createDomainItemType(
            domainItemTypeId,
            domainItemType.description,
            domainItemType.workflowId.toString(),
            domainItemType.defaultApplicationId?.toString(),
            childDomainItemType?.toString(),
            formDefinitionId.toString(),
            domainItemType.classification.toString(),
            domainItemType.internalName,
        )

        // This row is stored after the loop, so it is in the map by the time a later
        // fetchRelatedDomainItemType call checks for the same id.
        domainItemTypesMap[domainItemTypeId] = domainItemTypeData
    }

    /**
     * Each application's visible classification ids are looked up in the response's linked models.
     * Null lists, a null response, and ids with no linked model are skipped without error. An id
     * visible in two applications is passed to insertInto twice with the same row.
     */
    internal fun insertDomainItemClassifications(
        database: ConfigDatabase,
        applicationVisibleClassificationIdsMap: Map<String, List<String>?>,
        result: UnityNodeAPIResponse<Application>?,
    ) {
        applicationVisibleClassificationIdsMap.values.forEach {
            it?.forEach { eachClassificationId ->
                (result?.linked?.visibleClassifications?.models?.get(eachClassificationId) as DomainItemClassification?)?.let { domainItemClassification ->
                    with(domainItemClassification) {
                        // displayCode copies shortCode. A classification with shortCode "WOC" gets
                        // the child quick-action config, and every other classification gets the
                        // plain one.
                        database.domainItemClassificationQueries.insertInto(DomainItemClassificationForDB(
                            alias = alias,
                            formDefinition = formDefinition?.toString(),
                            icon = icon?.toLong(),
                            id = id.toString(),
                            manualCreationAllowed = manualCreationAllowed,
                            pluralAlias = pluralAlias,
                            shortCode = shortCode,
                            version = version?.toLong(),
                            domainItemTypeFilter = null,
                            displayCode = shortCode,
                            quickActionConfig = if (shortCode == "WOC") QuickActionsChildDomainItemConfig.config else QuickActionsDomainItemConfig.config,
                            isDownloadingChildItems = false,
                            ))
                    }
                }
            }
        }
    }

    /**
     * Completes rows that were stored shallow. It reads their ids, fetches full map layers by
     * those ids, updates each row, and then stores the linked map services. Any exception reaches
     * the caller unchanged.
     */
    override suspend fun fetchAndStoreMapLayers(tempDb: Boolean, userId: String) {
        try {
            val database = if (tempDb) configTempDatabase else configDatabase
            // The ids are collected from the shallow rows in the chosen database.
            val ids = database.mapLayerQueries.selectShallowMapLayers().executeAsList().map { it._id }
            // The id list is sent in Kotlin's list string form, so ids "5" and "7" become "[5, 7]"
            // and an empty list becomes "[]".
            val result = unityService.getMapLayersByIds(ids.toString())
            // Each returned layer overwrites its shallow row through updateMapLayer, and a null
            // data list leaves the rows unchanged.
            result.data?.forEach { mapLayer ->
                with(mapLayer) {
                    // This fills in rows that were stored shallow. The web map id gets an empty
                    // default, and the label is stored as the GIS layer name.
                    database.mapLayerQueries.updateMapLayer(
                        MapLayer(
                            _id = id.toString(),
                            mapservice = mapService?.toString(),
                            gisLayerName = label,
                            featuretype = featureType,
                            layerindex = layerIndex?.toLong(),
                            layertype = layerType,
                            viewable = viewable?.toLong(),
                            entitytype = null,
                            workorderasset = workOrderAsset?.toLong(),
                            identitycolumn = identityColumn,
                            sortorder = sortOrder?.toLong() ?: 0L,
                            searchdefinitionjson = null,
                            opacity = null,
                            popupinfojson = null,
                            spatialreference = null,
                            online = online?.toLong(),
                            webmapitemid = null,
                            webmapid = "",
                            webmaptitle = null,
                        )
                    )
                }
            }
            // Entries are destructured and their keys ignored. A model that is not a MapService
            // makes the cast throw ClassCastException and stops the loop.
            result.linked?.mapServices?.models?.forEach { (_, model) ->
                val mapService = (model as MapService)
                // active is stored as true only when the API value equals 1. The description is
                // always an empty string.
                with(mapService) {
                    database.mapServiceQueries.insertInto(
                        MapServiceForDB(
                            _id = id.toString(),
                            version = version,
                            active = (active == 1),
                            description = "",
                            resturl = restUrl,
                            mobileurl = mobileUrl,
                            username = userName,
                            password = password,
                            relatedservice = null,
                            is_secured = isSecured?.toLong(),
                            is_idp_enabled = isIdpEnabled.toLong(),
                        )
                    )
                }
            }
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * @suppress
     */
    override suspend fun fetchOnlineBaseMapDefinitions(tempDb: Boolean, userId: String) {
        // Reads the definitions, converts them, and then inserts them inside one transaction on
        // the chosen database. With SQLDelight a throw inside the transaction rolls back every
        // insert made in it. Any failure is rethrown to the caller.
        runCatching {
            val database = if (tempDb) configTempDatabase else configDatabase
            // The chosen database is passed in, so the read uses the same temp or default handle
            // as the writes.
            val onlineBasemapDefinitions = fetchBaseMapDefinitions(database)
            val dbOnlineBasemapDefinition = onlineBasemapDefinitions.map { it.transform() }
            // All inserts are grouped in one transaction, so a failed insert rolls back the ones
            // before it in this call.
            database.onlineBaseMapDefinitionQueries.transaction {
                dbOnlineBasemapDefinition.forEach { onlineBaseMapDefinition ->
                    database.onlineBaseMapDefinitionQueries.insertInto(onlineBaseMapDefinition)
                }
            }
        }.onFailure { throw it }
    }

}
