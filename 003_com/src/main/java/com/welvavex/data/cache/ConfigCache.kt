/*
 * Serves read-only configuration from the config database through LoadableCache fields, each built
 * from an anonymous Loadable whose load method looks up one key. Many loaders read other caches
 * instead of querying directly, so a lookup often runs through several of them: an
 * attribute-definition-by-type lookup resolves the domain item type, finds its form definition and
 * then reuses that form's attribute map. Building a form's attribute map calls
 * deepLoadAttributeDefinitions, which links parents to children, builds a relationship index with
 * getDependencies and fills each definition's choices in initDomainAndRelationships. Domain value
 * and user lookups read the credentials and GlobalState when load runs, so their results depend on
 * the current user and application at that moment.
 */
package com.welvavex.data.cache

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.LoadableCache.Loadable
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.toAttributeDefinitionData
import com.welvavex.data.repository.domainitem.CardConfig
import com.welvavex.data.repository.domainitem.CustomFieldValueInfo
import com.welvavex.data.repository.domainitem.DomainItemConstants.Companion.DomainItemSource
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.DomainValueData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.domainitem.FilterConfig
import com.welvavex.data.repository.domainitem.FilterKey
import com.welvavex.data.repository.domainitem.SubFilterItem
import com.welvavex.data.repository.domainitem.toDomainValueData
import com.welvavex.data.repository.isPelnetixCaseDomainItemType
import com.welvavex.data.repository.isPelnetixCaseTaskDomainItemType
import com.welvavex.data.repository.isPelnetixCaseViolationDomainItemType
import com.welvavex.data.repository.isPelnetixInspectionDomainItemType
import com.welvavex.data.repository.isPelnetixServiceRequestDomainItemType
import com.welvavex.data.repository.isPelnetixWorkorderDomainItemType
import com.welvavex.data.repository.isLeakAlertWorkorderType
import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.data.repository.util.json
import com.welvavex.data.repository.workflow.DomainItemClassificationData
import com.welvavex.data.repository.workflow.DomainItemTypeData
import com.welvavex.data.repository.workflow.toDomainItemClassificationData
import com.welvavex.data.repository.workflow.toDomainItemTypeData
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.presenter.map.toMapLayerSelectionDomainModel
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import org.koin.core.component.KoinComponent
import tables.pelnetix.Material
import tables.classification.Category
import tables.classification.CategoryValue
import tables.domain.DomainItemClassification
import tables.domain.DomainItemTypeMapLayer
import tables.domain.Relationship
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.map.FeatureLayerDefinition
import tables.tasks.DomainItemTask
import tables.user.UserAccount
import tables.workflow.DomainItemType

/**
 * The credentials supply the user id and project id that scope the user and domain-value lookups
 * below, and the config database is obtained through injectDB.
 */
class ConfigCache(private val credentials: CredentialsServiceInterface) : ConfigCacheInterface, KoinComponent, DbClient {

    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Loads one attribute definition by id. If the row names a form definition, the instance with
     * the same column name from formDefinitionAttributeDefinitionsCache is returned instead,
     * because that one has been deep loaded with parent, children and choices. Otherwise the raw
     * converted row, or null, is returned.
     */
    override val attributeDefinitionDataByIdCache: LoadableCache<String, AttributeDefinitionData> = LoadableCache(object : Loadable<String, AttributeDefinitionData> {
        override fun load(key: String): AttributeDefinitionData? {
            return try {
                // The row lookup and the nested read of the per-form cache both run inside one
                // transactionWithResult block, and its result becomes the loader's result.
                configDatabase.transactionWithResult(false) {
                val attributeDefinitionData = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.attributeDefinitionQueries.findById(key))
                    ?.toAttributeDefinitionData()
                attributeDefinitionData?.formdefinition?.let { formDefinition ->
                    val newAttributeDefinitionData = formDefinitionAttributeDefinitionsCache[formDefinition]?.get(
                        attributeDefinitionData.columnName,
                    )
                    if (newAttributeDefinitionData != null) {
                        // Leaving the block here returns the deep-loaded instance and skips the
                        // warning below.
                        return@transactionWithResult newAttributeDefinitionData
                    }
                }
                // Reached when the id has no row, when the row has no form definition, or when
                // that form's map has no entry for the column name; the raw row (or null) is
                // returned in each case.
                warn("AttributeDefinitionData $key columnName ${attributeDefinitionData?.columnName} form definition ${attributeDefinitionData?.formdefinition} could not be found or did not have not have an associated form definition that we could find.")
                return@transactionWithResult attributeDefinitionData
                }
            } catch (e: Exception) {
                // Any exception from the query, the conversion or the nested cache read is logged,
                // and the key loads as null.
                errorLog("domainItemTypeQueries.getById() failed for key = $key", e)
                null
            }
        }
    },)

    /**
     * Collecting into a set removes duplicate rows returned for the same user id.
     */
    override val userAccountByUserIdCache = LoadableCache(object : Loadable<String, Set<UserAccount>> {
        override fun load(key: String): Set<UserAccount> {
            return configDatabase.userAccountQueries.findAllById(key).executeAsList().toSet()
        }
    },)

    override val domainValueDataByDomainNameCache = LoadableCache(object : Loadable<String, List<DomainValueData>> {
        override fun load(key: String): List<DomainValueData>? {
            // Example: rows with applicationId null, "A" and "B" while the current application is
            // "A" give only the "A" row; the null row is dropped too. If the application resolves
            // to null, only rows with a null applicationId are kept.
            val list = configDatabase.domainValueQueries.getDomainValuesByDomainName(key).executeAsList()
            // If there are any application_ids defined, we only want to include the list of the ones for our application
            if (list.any { it.applicationId != null }) {
                // The credentials' project id takes precedence; GlobalState is used only when it
                // is null.
                val application = credentials.projectId ?: GlobalState.currentApplicationId
                return list.filter { it.applicationId == application }.map { it.toDomainValueData() }
            }
            return list.map { it.toDomainValueData() }
        }
    },)

    /**
     * Same lookup and application filter as domainValueDataByDomainNameCache, but it returns the
     * database rows without converting them to DomainValueData.
     */
    override val domainValueByDomainNameCache = LoadableCache(object : Loadable<String, List<DomainValue>> {
        override fun load(key: String): List<DomainValue>? {
            val list = configDatabase.domainValueQueries.getDomainValuesByDomainName(key).executeAsList()
            // If there are any application_ids defined, we only want to include the list of the ones for our application
            if (list.any { it.applicationId != null }) {
                val application = credentials.projectId ?: GlobalState.currentApplicationId
                return list.filter { it.applicationId == application }
            }
            return list
        }
    },)

    override val attributeDisplayGroupsByFormDefinitionCache = LoadableCache(object : Loadable<String, List<AttributeDisplayGroup>> {
        override fun load(key: String): List<AttributeDisplayGroup>? {
            // Returns every display group row for the form definition id given as the key.
            return configDatabase.attributeDisplayGroupQueries.getByFormDefinition(key).executeAsList()
        }
    },)

    override val materialsByMaterialSidCache = LoadableCache(object : Loadable<String, Material> {
        override fun load(key: String): Material? {
            // The key must be a decimal number string, since toLong throws on anything else and
            // nothing here catches it. When several rows share the sid, the first is used.
            return configDatabase.materialQueries.findByMaterialSid(key.toLong()).executeAsList().firstOrNull()
        }
    },)

    /**
     * Builds the attribute definitions of one form, keyed by column name in query order. They are
     * deep loaded first, so every value carries its parent, children, choices and dependency map.
     */
    override val formDefinitionAttributeDefinitionsCache = LoadableCache(object : Loadable<String, LinkedHashMap<String, AttributeDefinitionData>?> {
        override fun load(key: String): LinkedHashMap<String, AttributeDefinitionData>? {
            val dbRecords = configDatabase.attributeDefinitionQueries.findByFormDefinitionId(key).executeAsList()
            val attributeDefinitionsMap = dbRecords.map { it.toAttributeDefinitionData() }.associateBy { it.id }
            // A form with no attribute definitions loads as null rather than as an empty map, so
            // callers fall back with ?: emptyMap().
            if (attributeDefinitionsMap.isEmpty()) {
                return null
            }
            // Deep loading runs on the map keyed by id, because parentId and the relationship rows
            // refer to attribute definition ids and not to column names.
            deepLoadAttributeDefinitions(attributeDefinitionsMap)

            val attributeDefinitions = LinkedHashMap<String, AttributeDefinitionData>(attributeDefinitionsMap.keys.size)
            // Re-keys the same deep-loaded objects by column name. If two definitions share a
            // column name, the later one replaces the earlier value, while the key keeps its first
            // position in the LinkedHashMap.
            attributeDefinitionsMap.values.associateByTo(attributeDefinitions) { it.columnName }

            return attributeDefinitions
        }
    },)

    override val parentAttributeRelationshipsCache = LoadableCache(object : Loadable<Triple<String, String, String>, List<Relationship>> {
        override fun load(key: Triple<String, String, String>): List<Relationship>? {
            // Only the first two parts of the key reach the query; the third is ignored, and
            // getDependencies always passes an empty string for it.
            val (attributeDefinitionId, columnName, _) = key
            return DomainItemUtil.queryRelationships(configDatabase, attributeDefinitionId, columnName)
        }
    },)

    override val featureLayerDefinitionCache = LoadableCache(object : Loadable<Pair<String, String?>, List<FeatureLayerDefinition>> {
        override fun load(key: Pair<String, String?>): List<FeatureLayerDefinition>? {
            // Key is (url, optional webmap layer id); with a layer id present the query matches
            // both, otherwise every definition for the url is returned.
            return if (key.second != null) {
                configDatabase.featureLayerDefinitionQueries.findByUrlAndWebmapLayerId(key.first, key.second).executeAsList()
            } else {
                configDatabase.featureLayerDefinitionQueries.findByUrl(key.first).executeAsList()
            }
        }
    },)

    override val mapLayerSelectionByApplicationCache = LoadableCache(object : Loadable<String, List<MapLayerSelectionDomainModel>?> {
        override fun load(key: String): List<MapLayerSelectionDomainModel> {
            // Key is a module id; the selections are converted first and then get their map layers
            // filled in by deepLoadMapLayerSelections.
            val dbRecords = configDatabase.mapLayerSelectionQueries.selectByModuleId(key).executeAsList().map {
                it.toMapLayerSelectionDomainModel()
            }
            return deepLoadMapLayerSelections(configDatabase, dbRecords)
        }
    },)

    override val domainItemTypeCache: LoadableCache<String, DomainItemType> = LoadableCache(
        object : Loadable<String, DomainItemType> {
            override fun load(key: String): DomainItemType? {
                // Loads one domain item type by id through DatabaseUtil.safeExecuteAsOneOrNull;
                // several other caches resolve a type through this one.
                return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemTypeQueries.getById(key))
            }
        },
    )

    override val domainItemTypesByApplicationCache = LoadableCache(object : Loadable<String, List<DomainItemTypeData>?> {
        override fun load(key: String): List<DomainItemTypeData> {
            // The current user id is read when load runs and passed to the query together with the
            // application key and a true flag.
            val userId = credentials.userId
            val list = configDatabase.domainItemTypeQueries.getApplicationDomainItemTypes(key, true, userId).executeAsList().map { it.toDomainItemTypeData() }
            return list
        }
    },)

    override val mapLayerByFormDefinitionCache: LoadableCache<String, MapLayerDomainModel?> = LoadableCache(
        object : Loadable<String, MapLayerDomainModel?> {
            override fun load(key: String): MapLayerDomainModel? {
                // Resolves the form definition through formDefinitionsCache and then its
                // maplayer_id; null when the form is not found, has no map layer id, or the layer
                // row is missing.
                formDefinitionsCache.get(key)?.let {
                    return it.maplayer_id?.let {
                        val mapLayer = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.mapLayerQueries.selectByIds(listOf(it)))
                        mapLayer?.toMapLayerDomainModel()
                    }
                }
                return null
            }
        },
    )

    override val formDefinitionsCache: LoadableCache<String, FormDefinition> = LoadableCache(
        object : Loadable<String, FormDefinition> {
            override fun load(key: String): FormDefinition? {
                // Single form definition by id; mapLayerByFormDefinitionCache,
                // cardConfigByFormDefinitionIdCache, filterConfigCache and getParsedFilterConfig
                // all read forms through this cache.
                return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.formDefinitionQueries.getById(key))
            }
        },
    )

    /**
     * Key is (form definition id, module id). The form's map layer is looked up first, then the
     * first selection for the module whose map layer has the same id is picked.
     */
    override val mapLayerSelectionByFormDefinitionCache = LoadableCache(object : Loadable<Pair<String, String>, MapLayerSelectionDomainModel> {
        override fun load(key: Pair<String, String>): MapLayerSelectionDomainModel? {
            mapLayerByFormDefinitionCache[key.first]?.let { mapLayerDomainModel ->
                mapLayerSelectionByApplicationCache[key.second]?.firstOrNull { it.maplayer?.id == mapLayerDomainModel.id }?.let {
                    // The selection object is modified in place, so the returned value is the same
                    // instance with its map layer deep loaded again.
                    deepLoadMapLayerSelections(configDatabase, mapLayerSelections = listOf(it))
                    return it
                } ?: errorLog("MapLayerSelection is null for form definition: ${key.first} and module id: ${key.second}")
            }
            // Reached when the form has no map layer, with nothing logged, or after the error log
            // when the module has no matching selection.
            return null
        }
    },)

    override val attributeDefinitionsByDomainItemTypeCache: LoadableCache<Pair<String, Boolean>, LinkedHashMap<String, AttributeDefinitionData>?> = LoadableCache(
        object : Loadable<Pair<String, Boolean>, LinkedHashMap<String, AttributeDefinitionData>?> {
            // Resolves the domain item type, asks for the form definition linked to that type with
            // a null status, and returns that form's column-name map from
            // formDefinitionAttributeDefinitionsCache.
            override fun load(key: Pair<String, Boolean>): LinkedHashMap<String, AttributeDefinitionData>? {
                // key.second is the form's active flag. The status argument is passed as null.
                domainItemTypeCache.get(key.first)?.let {
                    DatabaseUtil.safeExecuteAsOneOrNull(
                        configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                            null, it._id, key.second ?: true,
                        ),
                    )?._id?.let { formDefinitionId ->
                        return formDefinitionAttributeDefinitionsCache[formDefinitionId]
                    }
                    // Logged only when the type exists but no form definition is linked to it; an
                    // unknown type returns null with no log.
                    errorLog("ConfigCache.attributeDefinitionsByDomainItemTypeCache: FormDefinition not found for domainItemType: $it")
                }
                return null
            }
        },
    )

    override val domainItemClassificationCache: LoadableCache<String, DomainItemClassification> = LoadableCache(
        object : Loadable<String, DomainItemClassification> {
            override fun load(key: String): DomainItemClassification? {
                // Single classification by id; both domain item source caches and the filter
                // config lookups go through this one.
                return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemClassificationQueries.findById(key))
            }
        },
    )

    override val domainItemClassificationsByIdCache: LoadableCache<String, Map<String, DomainItemClassification>> = LoadableCache(
        object : Loadable<String, Map<String, DomainItemClassification>> {
            override fun load(key: String): Map<String, DomainItemClassification>? {
                // The key is not used: every key loads the same map of all classifications by id.
                // An empty table gives emptyMap() instead of an empty mutable map.
                return configDatabase.domainItemClassificationQueries.selectAll().executeAsList().takeIf { it.isNotEmpty() }
                    ?.associateByTo(mutableMapOf<String, DomainItemClassification>(), { it.id }) ?: emptyMap()
            }
        },
    )

    override val moduleDomainItemClassificationsByModuleId = LoadableCache(object : Loadable<String, List<DomainItemClassificationData>> {
        override fun load(key: String): List<DomainItemClassificationData> {
            // Classification rows for the application id given as the key, converted to
            // DomainItemClassificationData.
            return configDatabase.domainItemClassificationQueries.getByApplicationId(key).executeAsList().map { it.toDomainItemClassificationData() }
        }
    },)

    override val domainItemTypeSourceCache = LoadableCache(
        object : Loadable<String, DomainItemSource> {
            override fun load(key: String): DomainItemSource {
                // UNITY remains the result when the type is not found or matches neither the
                // leak-alert check nor any Pelnetix check.
                var source = DomainItemSource.UNITY
                domainItemTypeCache.get(key)?.let { domainItemType ->
                    val classification = domainItemClassificationCache.get(domainItemType.domain_item_classification_id)
                    // The leak-alert check runs first, so a type that also matches a Pelnetix
                    // rule is reported as LEAK_ALERT.
                    if (domainItemType.isLeakAlertWorkorderType(classification)) {
                        source = DomainItemSource.LEAK_ALERT
                    } else if (domainItemType.isPelnetixCaseDomainItemType(classification) || domainItemType.isPelnetixCaseTaskDomainItemType(classification) ||
                        domainItemType.isPelnetixCaseViolationDomainItemType(classification) || domainItemType.isPelnetixInspectionDomainItemType(classification) ||
                        domainItemType.isPelnetixWorkorderDomainItemType(classification) || domainItemType.isPelnetixServiceRequestDomainItemType(classification)
                    ) {
                        // Any one of the six Pelnetix checks is enough. Use
                        // pelnetixDomainItemTypeSourceCache to find out which one matched.
                        source = DomainItemSource.PELNETIX_ACTIVITY
                    }
                }
                return source
            }
        },
    )

    /**
     * Unlike domainItemTypeSourceCache this loader has no leak-alert check, so a leak-alert type
     * that also passes a Pelnetix check gets a Pelnetix source here.
     */
    override val pelnetixDomainItemTypeSourceCache = LoadableCache(
        object : Loadable<String, PelnetixDomainItemSource> {
            override fun load(key: String): PelnetixDomainItemSource? {
                // Stays null for types that are not Pelnetix or are not found. The first matching
                // check wins, so the branch order sets the precedence.
                var source: PelnetixDomainItemSource? = null
                domainItemTypeCache.get(key)?.let { domainItemType ->
                    val classification = domainItemClassificationCache.get(domainItemType.domain_item_classification_id)
                    if (domainItemType.isPelnetixCaseDomainItemType(classification)) {
                        source = PelnetixDomainItemSource.PELNETIX_CASE
                    } else if (domainItemType.isPelnetixCaseTaskDomainItemType(classification)) {
                        source = PelnetixDomainItemSource.PELNETIX_CASE_TASK
                    } else if (domainItemType.isPelnetixCaseViolationDomainItemType(classification)) {
                        source = PelnetixDomainItemSource.PELNETIX_CASE_VIOLATION
                    } else if (domainItemType.isPelnetixInspectionDomainItemType(classification)) {
                        source = PelnetixDomainItemSource.PELNETIX_INSPECTION
                    } else if (domainItemType.isPelnetixWorkorderDomainItemType(classification)) {
                        source = PelnetixDomainItemSource.PELNETIX_WORKORDER
                    } else if (domainItemType.isPelnetixServiceRequestDomainItemType(classification)) {
                        source = PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST
                    }
                }
                return source
            }
        },
    )

    override val actionDomainItemTypesCache = LoadableCache(object : Loadable<String, List<String>> {
        override fun load(key: String): List<String> {
            // Returns the strings the action query yields for the action id in the key, without
            // conversion.
            return configDatabase.action_DomainItemTypeQueries.findDomainItemTypesByActionId(key).executeAsList()
        }
    },)

    /**
     * domainItemTypeMapLayerByDomainItemTypeCache and domainItemTypeMapLayerByMapLayerIdCache read
     * the same link rows: this one by domain item type id, the next one by compatible map layer
     * id.
     */
    override val domainItemTypeMapLayerByDomainItemTypeCache = LoadableCache(object : Loadable<String, List<DomainItemTypeMapLayer>> {
        override fun load(key: String): List<DomainItemTypeMapLayer> {
            return configDatabase.domainItemTypeMapLayerQueries.findByDomainItemTypeId(key).executeAsList()
        }
    },)

    override val domainItemTypeMapLayerByMapLayerIdCache = LoadableCache(object : Loadable<String, List<DomainItemTypeMapLayer>> {
        override fun load(key: String): List<DomainItemTypeMapLayer> {
            return configDatabase.domainItemTypeMapLayerQueries.findByCompatibleMapLayerId(key).executeAsList()
        }
    },)

    override val cardConfigByFormDefinitionIdCache = LoadableCache(object : Loadable<String, CardConfig> {
        override fun load(key: String): CardConfig? {
            // The form's card_config JSON is decoded on load. A form without one gives null, and a
            // malformed string makes decodeFromString throw out of load, since nothing here
            // catches it.
            return formDefinitionsCache.get(key)?.card_config?.let {
                json.decodeFromString(CardConfig.serializer(), it)
            }
        }
    },)

    override val categoryValueByIdCache = LoadableCache(object : Loadable<String, CategoryValue> {
        override fun load(key: String): CategoryValue? {
            // Single category value by id through the shared single-row helper.
            return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.categoryValueQueries.findById(key))
        }
    },)

    override val categoryByIdCache = LoadableCache(object : Loadable<String, Category> {
        override fun load(key: String): Category? {
            // Single category by id through the shared single-row helper.
            return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.categoryQueries.findById(key))
        }
    },)

    override val filterConfigCache: LoadableCache<FilterKey, FilterConfig> = LoadableCache(
        object : Loadable<FilterKey, FilterConfig> {
            // Picks the form definition for the filter key, parses its filter_config and then
            // copies the request-specific fields of the key into the result.
            override fun load(key: FilterKey): FilterConfig? {
                debug("Getting filter options for key: $key")
                // A classification id takes precedence: its form definition is used, and
                // key.formDefinitionId is read only when no classification id is set.
                val formDefinition = when {
                    key.classificationId != null -> {
                        val classification = domainItemClassificationCache[key.classificationId]
                        classification?.formDefinition?.let { formDefinitionsCache[it] }
                    }
                    else -> formDefinitionsCache[key.formDefinitionId.toString()]
                }
                // With no form found, the result is an empty filter config that keeps the form
                // definition id the caller asked for.
                formDefinition ?: return FilterConfig(filterableAttributes = emptyList(), formDefinitionId = key.formDefinitionId)

                // The same parsed config gets the key's type, parentWorkOrderTypeId and
                // attributeDefinitionId, so keys that differ only in those fields still share the
                // form's filterable attributes.
                return getParsedFilterConfig(formDefinition._id)?.copy(
                    type = key.type,
                    parentWorkOrderTypeId = key.parentWorkOrderTypeId,
                    attributeDefinitionId = key.attributeDefinitionId,
                )
                    ?: FilterConfig(filterableAttributes = emptyList(), formDefinitionId = formDefinition._id)
            }
        },
    )

    /**
     * Has three outcomes: the parsed config with enriched filter options, null after an exception,
     * or a default FilterConfig() when the id is null, the form is not found or the form has no
     * filter_config.
     */
    private fun getParsedFilterConfig(formDefinitionId: String?): FilterConfig? {
        try {
            formDefinitionId?.let { id ->
                formDefinitionsCache[id]?.filter_config?.let { filterConfigString ->
                    val prefilterInfo = json.decodeFromString(FilterConfig.serializer(), filterConfigString)
                    // Column-name map of the base form; options without a group key look up their
                    // column here.
                    val defaultAttributeDefinitions = formDefinitionAttributeDefinitionsCache[id] ?: emptyMap()

                    // mapNotNull drops any option whose column name has no attribute definition in
                    // the form it is resolved against.
                    val filterOptions = prefilterInfo.filterableAttributes?.mapNotNull { filterOption ->
                        val groupKey = filterOption.groupKey
                        var attributeDefinitions = defaultAttributeDefinitions
                        if (groupKey != null) {
                            // if a filter is attached to a different form than the base modules default form, lets pull it
                            val filterFormDefinitionId = domainItemClassificationCache[groupKey.classificationId]?.formDefinition ?: id
                            attributeDefinitions = formDefinitionAttributeDefinitionsCache[filterFormDefinitionId] ?: emptyMap()
                        }

                        val attributeDefinition = attributeDefinitions[filterOption.columnName]
                        attributeDefinition?.let { attributeDefinitionData ->
                            val spinnerItems = attributeDefinitionData.getSpinnerItems(
                                false,
                                null,
                                SharedRes.strings.yes.text(),
                                SharedRes.strings.no.text(),
                                null,
                                false,
                            )

                            val items = spinnerItems.map { item ->
                                SubFilterItem(
                                    id = item.value,
                                    text = item.displayValue,
                                    isChecked = item.isChecked,
                                )
                            }.toSet()

                            // Example: a date field shows the all-dates label, a string field
                            // shows the option's stored value or "", and a single-selection coded
                            // value shows the display value of its first default item; every other
                            // case shows the all label.
                            val selectedValue: String = when (attributeDefinitionData.fieldType) {
                                FieldType.FieldTypeDate -> SharedRes.strings.all_dates.text()
                                FieldType.FieldTypeString -> filterOption.value ?: ""
                                FieldType.CODED_VALUE -> {
                                    if (attributeDefinitionData.config?.filterSingleSelection == true) {
                                        spinnerItems.firstOrNull { it.defaultValue == true }?.displayValue
                                            ?: SharedRes.strings.all.text()
                                    } else {
                                        SharedRes.strings.all.text()
                                    }
                                }
                                else -> SharedRes.strings.all.text()
                            }

                            // The configured display name wins unless it is null or empty, in
                            // which case the attribute's alias is used. Editability defaults to
                            // true when the attribute config does not set it.
                            filterOption.copy(
                                description = selectedValue,
                                displayName = if (filterOption.displayName.isNullOrEmpty()) attributeDefinitionData.aliasName else filterOption.displayName,
                                subFilterItems = items,
                                fieldType = attributeDefinitionData.fieldType,
                                isFilterSingleSelection = attributeDefinitionData.config?.filterSingleSelection,
                                hasOnDemandOptions = attributeDefinitionData.config?.hasOnDemandOptions,
                                isEditable = attributeDefinitionData.config?.isFilterEditable ?: true,
                            )
                        }
                    }
                    // Returns from getParsedFilterConfig itself, not just from the enclosing let
                    // block.
                    return prefilterInfo.copy(filterableAttributes = filterOptions)
                }
            }
        } catch (e: Exception) {
            errorLog("Error while parsing filterConfig for form definition: $formDefinitionId", e)
            return null
        }
        // Reached only when no filter_config was parsed: the id is null, the form is missing, or
        // the form has no filter_config.
        return FilterConfig()
    }

    override val templateTaskByDomainItemTypeId = LoadableCache(object : Loadable<String, List<DomainItemTask>> {
        override fun load(key: String): List<DomainItemTask>? {
            // Template task rows for the domain item type id given as the key.
            return configDatabase.domainItemTaskQueries.findByDomainItemTypeId(key).executeAsList()
        }
    })

    /**
     * Fetches every referenced map layer with a single query, then replaces each selection's map
     * layer in place with a deep-loaded model. A selection whose layer id is not found keeps its
     * current map layer, and the same list instance is returned.
     */
    override fun deepLoadMapLayerSelections(
        database: ConfigDatabase,
        mapLayerSelections: List<MapLayerSelectionDomainModel>,
    ): List<MapLayerSelectionDomainModel> {
        val queries = database.mapLayerQueries
        // Load all referenced map layers at once, keyed by id
        val mapLayers = queries.selectByIds(mapLayerSelections.mapNotNull { it.maplayer?.id }).executeAsList().associateBy { it._id }
        mapLayerSelections.forEach { mapLayerSelection ->
            mapLayers[mapLayerSelection.maplayer?.id]?.toMapLayerDomainModel()?.let {
                // deepLoadMapLayers receives one layer here, so the first element of its result is
                // that layer.
                mapLayerSelection.maplayer = MapLayerDomainModel.deepLoadMapLayers(database, listOf(it))[0]
            }
        }
        return mapLayerSelections
    }

    /**
     *
     * @param attributeDefinitions Map of AttributeDefinitions by id to deep load
     *
     * DeepLoad the dependencies for these attribute definitions, loading the domain values and the filtering options.
     * Each AttributeDefinition with a parentId is linked to its parent and added to the parent's children.
     */
    override fun deepLoadAttributeDefinitions(attributeDefinitions: Map<String, AttributeDefinitionData>?) {
        if (attributeDefinitions == null) {
            return
        }
        if (attributeDefinitions.isNotEmpty()) {
            // The dependency index is built once for the whole map before any definition is linked
            // or initialized.
            val dependencies = getDependencies(attributeDefinitions)
            for (entry in attributeDefinitions.entries) {
                val attributeDefinition: AttributeDefinitionData = entry.value
                // Parents are only looked up in this map; a parentId that is not in it leaves the
                // child's parent set to null.
                if (attributeDefinition.parentId != null) {
                    val parent: AttributeDefinitionData? = attributeDefinitions[attributeDefinition.parentId]
                    // The parent's children list is copied, the child appended, and the copy
                    // stored back, so the children end up in this map's iteration order.
                    val children= parent?.children?.toMutableList() ?: mutableListOf()
                    children.add(attributeDefinition)
                    parent?.children = children
                    attributeDefinition.parent = parent
                }
                // Runs for every definition, whether or not it has a parent, filling its choices
                // and dependency map.
                initDomainAndRelationships(attributeDefinition, dependencies)
            }
        }
    }

    override fun isFormAttributeExists(formDefinitionId: String, attributeColumnNames: List<String>): Boolean {
        // Because formDefinitionAttributeDefinitionsCache loads null for a form without
        // definitions, this is true exactly when the form has at least one attribute definition.
        return formDefinitionAttributeDefinitionsCache[formDefinitionId]?.keys?.isNotEmpty() == true
    }

    /**
     * Builds column name -> child column name -> parent value -> relationships. Example: attribute
     * A1 "status" with a relationship to child A2 "reason", parent value "Closed" and child value
     * "Done" gives result["status"]["reason"]["Closed"] = that relationship.
     */
    private fun getDependencies(attributeDefinitionMap: Map<String, AttributeDefinitionData>): Map<String, Map<String, MutableMap<Any, MutableSet<Relationship>>>> {
        // Translate relationships into map that can be used for quick filtering of field values
        val result = HashMap<String, MutableMap<String, MutableMap<Any, MutableSet<Relationship>>>>()
        for (attributeDefinition: AttributeDefinitionData in attributeDefinitionMap.values) {
            val fieldName = attributeDefinition.columnName
            val attributeId = attributeDefinition.id
            // Every attribute gets an entry, even one with no relationships, so
            // initDomainAndRelationships later finds an empty map for it rather than null.
            var dependencies = result[fieldName]
            if (dependencies == null) {
                dependencies = HashMap()
                result[fieldName] = dependencies
            }

            // Relationships come through parentAttributeRelationshipsCache with an empty third key
            // part, so repeat lookups for the same attribute use the same key.
            val parentAttributeRelationships: List<Relationship>? = parentAttributeRelationshipsCache[Triple(attributeDefinition.id, attributeDefinition.columnName, "")]
            if (parentAttributeRelationships != null) {
                for (relationship in parentAttributeRelationships) {
                    val parentAttributeDefinition = relationship.parent_attributedefinition_id
                    val childAttributeDefinition = relationship.child_attributedefinition_id
                    val parentValue = relationship.parentvalue
                    val childValue = relationship.childvalue
                    // Only relationships in which this attribute is the parent are indexed; any
                    // other row is logged and skipped.
                    if (parentAttributeDefinition != attributeId) {
                        errorLog("Ignoring unexpected parentAttributeDefinition $parentAttributeDefinition for attribute $attributeDefinition")
                        continue
                    }
                    // A child attribute from another form, or one not in this map, is skipped
                    // without logging.
                    val childAttribute = attributeDefinitionMap[childAttributeDefinition] ?: continue
                    val childFieldName = childAttribute.columnName
                    var dependency = dependencies[childFieldName]
                    if (dependency == null) {
                        dependency = HashMap()
                        dependencies[childFieldName] = dependency
                    }
                    // The set for a parent value is created before the child value is checked, so
                    // a relationship with a null or empty child value still leaves an empty set
                    // under that parent value.
                    var childValues = dependency[parentValue]
                    if (childValues == null) {
                        childValues = HashSet()
                        dependency[parentValue] = childValues
                    }
                    if (childValue?.isNotEmpty() == true) {
                        childValues.add(relationship)
                    }
                }
            }
        }
        return result
    }

    /**
     * Returns the domain values of one domain keyed by id in cache order; a later value with the
     * same id replaces the earlier one, and an unknown domain gives an empty map.
     */
    override fun queryDomainValues(nameMatch: String): MutableMap<Any, DomainValueData> {
        val domainKeyValueMap: MutableMap<Any, DomainValueData> = LinkedHashMap()
        val domainValues: List<DomainValueData>? = domainValueDataByDomainNameCache[nameMatch]
        // map is used only for its side effect of filling the map; its result is discarded.
        domainValues?.map {
            domainKeyValueMap[it.id] = it
        }
        return domainKeyValueMap
    }

    /**
     * Fills one attribute definition's choices from its reference data or from user accounts,
     * attaches its dependency map, and may change its type to CODED_VALUE.
     */
    private fun initDomainAndRelationships(
        attributeDefinition: AttributeDefinitionData?,
        dependencies: Map<String, Map<String, MutableMap<Any, MutableSet<Relationship>>>>,
    ) {
        val choices = LinkedHashMap<Any, CustomFieldValueInfo>()
        var columnName = attributeDefinition?.columnName
        // This is the child-column map that getDependencies built for this column; every choice
        // created below shares it.
        val dependenciesMap = dependencies[columnName]

        var fieldType = attributeDefinition?.fieldTypeFromType
        // User fields take their reference table from the current classification, with three
        // classification-specific employee tables and user_account as the default; other fields
        // use their own referenceDataTable.
        val rdt = if (fieldType == FieldType.FieldTypeUser) {
            when (GlobalState.currentClassificationId) {
                InspectionConfigurations.inspectionClassificationId -> {
                    "cw_employee_inspection_submit_to"
                }
                WorkOrderConfigurations.workorderClassificationId -> {
                    "cw_employee_workorder_submit_to"
                }
                ServiceRequestConfigurations.serviceRequestClassificationId -> {
                    "cw_employee_service_request_submit_to"
                }
                else -> {
                    "user_account"
                }
            }
        } else {
            attributeDefinition?.referenceDataTable
        }
        if (!rdt.isNullOrEmpty()) {
            // The domain values are fetched even for user fields, because they are the fallback
            // when no user accounts are found.
            val domainValues = queryDomainValues(rdt).values
            // if the user has configured filter domain values by application id in their settings then don't use the domain output
            // which is filtered by user and instead call the user table directly for the user data.
            if (attributeDefinition?.fieldType == FieldType.FieldTypeUser || attributeDefinition?.columnName == "assignedTo") {
                val config = attributeDefinition?.config
                // A user id is required here; checkNotNull throws IllegalStateException when the
                // credentials have none.
                val userId = checkNotNull(credentials.userId)
                val applicationId = credentials.projectId ?: GlobalState.currentApplicationId
                var userDataSet: Set<UserAccount>? = null
                // With no application id, userDataSet stays null and the code falls through to the
                // domain-value fallback below.
                applicationId?.let {
                    userDataSet =
                        if (config?.isFilterByApplication == true) {
                            configDatabase.userAccountQueries.findAllByIdAndApplication(
                                applicationId = applicationId,
                                userAccountId = userId,
                            ).executeAsList().toSet()
                        } else {
                            userAccountByUserIdCache[userId]
                        }

                    debug("AttributeDefinition.initDomainAndRelationships: $attributeDefinition userDataSet ${userDataSet?.size} user $userId application $applicationId")
                }

                // Each user account becomes a choice keyed by the account id, built from its
                // username, id and display name.
                userDataSet?.forEach { userData ->
                    val domainValueData = DomainValueData(
                        userData.username,
                        userData._id,
                        userData.displayname,
                        null,
                        null,
                        null,
                        1L,
                        1L,
                    )
                    val value = CustomFieldValueInfo(domainValueData, dependenciesMap)
                    choices[userData._id] = value
                }

                // An empty or missing user set falls back to every domain value of the chosen
                // table, and that table name is stored as the field's referenceDataTable.
                if (userDataSet.isNullOrEmpty()) {
                    info("AttributeDefinition.initDomainAndRelationships: $attributeDefinition userDataSet is null for user $userId application $applicationId")
                    info("AttributeDefinition.initDomainAndRelationships: $attributeDefinition falling back to all domain values for referenceDataTable $rdt")
                    attributeDefinition?.referenceDataTable = rdt
                    for (value in domainValues) {
                        val valueInfo = CustomFieldValueInfo(value, dependenciesMap)
                        choices[value.id] = valueInfo
                    }
                }
            } else {
                // Non-user fields take every domain value of their reference table as choices,
                // keyed by value id.
                for (value in domainValues) {
                    val valueInfo = CustomFieldValueInfo(value, dependenciesMap)
                    choices[value.id] = valueInfo
                }
            }
        }
        // Substitute in a domain type for types which don't usually use domains (e.g. text types have domains for filtering)
        if (choices.isNotEmpty() && fieldType != FieldType.FieldTypeSignature && fieldType != FieldType.FieldTypeChoiceWithInput) {
            // Example: a string field with choices becomes CODED_VALUE, while signature and
            // choice-with-input fields keep their type; a field with a null type but some choices
            // also becomes CODED_VALUE.
            fieldType = FieldType.CODED_VALUE
        } else if (fieldType == null) {
            debug("Ignoring unusable field $attributeDefinition")
            // A field with no type and no choices is left unchanged: no choices, dependency map or
            // type is written to it.
            return
        }
        // The choices are stored as a copy made with toMap, the shared dependency map is attached
        // through an unchecked cast, and the final type is saved by name.
        attributeDefinition?.customFieldValueInfos = choices.toMap()
        @Suppress("UNCHECKED_CAST")
        attributeDefinition?.filteredFieldValues = dependenciesMap as Map<String, Map<Any?, Set<Relationship>>>?
        attributeDefinition?.type = fieldType.name
    }
}
