/*
 * Answers configuration lookups from the config database through LoadableCache fields, each
 * wrapping an anonymous Loadable whose load(key) builds the value for one key. Several loaders
 * read other caches instead of querying directly. Map layer selections read the form's map layer
 * and the module's selections. Attribute definitions by id or by domain item type reuse the
 * per-form attribute definition maps. Those per-form maps are built in one pass: rows are
 * converted, linked to their parents, given dependency maps from relationships and given coded
 * values from reference tables or user accounts. Filter configs are parsed from form definition
 * JSON and filled in from the same per-form maps. Credentials and GlobalState supply the user and
 * application ids used to narrow the results.
 */
package com.welvavex.data.cache

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.repository.isPelnetixCaseDomainItemType
import com.welvavex.data.repository.isPelnetixCaseTaskDomainItemType
import com.welvavex.data.repository.isPelnetixCaseViolationDomainItemType
import com.welvavex.data.repository.isPelnetixInspectionDomainItemType
import com.welvavex.data.repository.isPelnetixServiceRequestDomainItemType
import com.welvavex.data.repository.isPelnetixWorkorderDomainItemType
import com.welvavex.data.repository.isLeakAlertWorkorderType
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
 * Credentials supply userId and projectId to the loaders that narrow results by user or
 * application. In those loaders, projectId falls back to GlobalState.currentApplicationId when it
 * is null.
 */
class ConfigCache (private val credentials: CredentialsServiceInterface) : ConfigCacheInterface, KoinComponent, DbClient {

    /**
     * Every loader in this class, and the relationship lookup, queries this database, obtained
     * through the injectDB delegate.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    private val configTempDatabase: ConfigDatabase by injectDB("temp")

    //  START LoadableCache instances ---------------------------------------------------------------------------------------------

    override val attributeDefinitionDataByIdCache: LoadableCache<String, AttributeDefinitionData?> = LoadableCache(object : LoadableCache.Loadable<String, AttributeDefinitionData?> {
        // Finds the definition row and converts it. If the row names a form definition, the
        // instance from that form's column-name map is returned instead, because that instance has
        // already been linked and given its domain values and dependencies. Otherwise the bare
        // converted value, or null, is returned after a warning. The lookup runs inside
        // transactionWithResult.
        override fun load(key: String): AttributeDefinitionData? {
            return try {
                configDatabase.transactionWithResult {
                    val definition = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.attributeDefinitionQueries.findById(key))
                    val all: AttributeDefinitionData? = definition?.toAttributeDefinitionData()
                    if (all?.formdefinition != null) {
                        val formDefinition = all.formdefinition
                        // The labelled return leaves the transaction with the cached instance and
                        // skips the warning below. The lookup is by columnName, so the result is
                        // whichever definition in that form's map holds this column name.
                        formDefinitionAttributeDefinitionsCache.get(formDefinition)?.get(all.columnName)?.run {
                            return@transactionWithResult this
                        }
                    }
                    // Reached when the row is missing, has no form definition, or its form's map
                    // is null or lacks this column. The warning fires in all three cases, even
                    // when the key matched nothing.
                    warn("AttributeDefinitionData $key columnName ${all?.columnName} form definition ${all?.formdefinition} could not be found or did not have not have an associated form definition that we could find.")
                    return@transactionWithResult all
                }
            } catch (e: Exception) {
                // Any exception from the query, the conversion or the nested cache load makes the
                // result null for this key.
                errorLog("domainItemTypeQueries.getById() failed for key = $key", e)
                null
            }
        }
    })

    override val userAccountByUserIdCache: LoadableCache<String, Set<UserAccount>> = LoadableCache(object : LoadableCache.Loadable<String, Set<UserAccount>> {
        override fun load(key: String): Set<UserAccount> {
            // Converting to a Set collapses equal rows. An id with no accounts gives an empty set,
            // not null.
            return configDatabase.userAccountQueries.findAllById(key).executeAsList().toSet()
        }
    })

    override val domainValueDataByDomainNameCache: LoadableCache<String, List<DomainValueData>> = LoadableCache(object : LoadableCache.Loadable<String, List<DomainValueData>> {
        override fun load(key: String): List<DomainValueData> {
            // Values are narrowed by application only when at least one row carries an
            // applicationId. In that case, rows whose applicationId is null are dropped too. For
            // example, rows A(app1), B(null) and C(app2) with current application app1 give only
            // A. If projectId and GlobalState.currentApplicationId are both null, only rows whose
            // applicationId is null match.
            val allValues = configDatabase.domainValueQueries.getDomainValuesByDomainName(key).executeAsList()
            return if (allValues.any { it.applicationId != null }) {
                val applicationId = credentials.projectId ?: GlobalState.currentApplicationId
                allValues.filter { it.applicationId == applicationId }.map { it.toDomainValueData() }
            } else {
                allValues.map { it.toDomainValueData() }
            }
        }
    })

    override val domainValueByDomainNameCache: LoadableCache<String, List<DomainValue>> = LoadableCache(object : LoadableCache.Loadable<String, List<DomainValue>> {
        override fun load(key: String): List<DomainValue> {
            // Applies the same application rule as domainValueDataByDomainNameCache but returns
            // the raw DomainValue rows instead of DomainValueData.
            val allValues = configDatabase.domainValueQueries.getDomainValuesByDomainName(key).executeAsList()
            return if (allValues.any { it.applicationId != null }) {
                val applicationId = credentials.projectId ?: GlobalState.currentApplicationId
                allValues.filter { it.applicationId == applicationId }.map { it }
            } else {
                allValues.map { it }
            }
        }
    })

    override val attributeDisplayGroupsByFormDefinitionCache: LoadableCache<String, List<AttributeDisplayGroup>> = LoadableCache(object : LoadableCache.Loadable<String, List<AttributeDisplayGroup>> {
        override fun load(key: String): List<AttributeDisplayGroup> {
            return configDatabase.attributeDisplayGroupQueries.getByFormDefinition(key).executeAsList()
        }
    })

    override val materialsByMaterialSidCache: LoadableCache<String, Material?> = LoadableCache(object : LoadableCache.Loadable<String, Material?> {
        override fun load(key: String): Material? {
            // The key is parsed with toLong, so a non-numeric key throws NumberFormatException out
            // of load. When several rows match, the first is returned.
            return configDatabase.materialQueries.findByMaterialSid(key.toLong()).executeAsList().firstOrNull()
        }
    })

    /**
     * Return the list of AttributeDefinitionData mapped to Map of columnName for the specified FormDefinition ID.
     */
    override val formDefinitionAttributeDefinitionsCache: LoadableCache<String, LinkedHashMap<String, AttributeDefinitionData>?> =
        LoadableCache(object : LoadableCache.Loadable<String, LinkedHashMap<String, AttributeDefinitionData>?> {
            // The map is first keyed by id so that deepLoadAttributeDefinitions can resolve
            // parentId and relationship child ids within this form. The result is then re-keyed by
            // columnName in query order. A form with no definitions yields null, not an empty map.
            override fun load(key: String): LinkedHashMap<String, AttributeDefinitionData>? {
                val attributeDefinitionsMap = LinkedHashMap<String, AttributeDefinitionData>()
                val attributeDefinitions = configDatabase.attributeDefinitionQueries.findByFormDefinitionId(key).executeAsList().map { attributeDefinition ->
                    attributeDefinition.toAttributeDefinitionData()
                }
                attributeDefinitions.forEach { attributeDefinitionsMap[it.id] = it }
                return if (attributeDefinitionsMap.isNotEmpty()) {
                    val result = LinkedHashMap<String, AttributeDefinitionData>()
                    // Initialize the attribute definitions...
                    deepLoadAttributeDefinitions(attributeDefinitionsMap)

                    // If two definitions share a columnName, the one later in query order replaces
                    // the earlier one in the result.
                    for ((_, attributeDefinition) in attributeDefinitionsMap) {
                        val columnName = attributeDefinition.columnName
                        result[columnName] = attributeDefinition
                    }
                    result
                } else {
                    null
                }
            }
        })

    override val parentAttributeRelationshipsCache: LoadableCache<Triple<String, String, String>, List<Relationship>> =
        LoadableCache(object : LoadableCache.Loadable<Triple<String, String, String>, List<Relationship>> {
            override fun load(key: Triple<String, String, String>): List<Relationship> {
                // Only the first two parts of the key reach the query. getDependencies always
                // builds the key with an empty third part.
                val attributeDefinitionId = key.first
                val columnName = key.second
                return DomainItemUtil.queryRelationships(configDatabase, attributeDefinitionId, columnName)
            }
        })

    override val featureLayerDefinitionCache: LoadableCache<Pair<String, String?>, List<FeatureLayerDefinition>> =
        LoadableCache(object : LoadableCache.Loadable<Pair<String, String?>, List<FeatureLayerDefinition>> {
            override fun load(key: Pair<String, String?>): List<FeatureLayerDefinition> {
                // A non-null webmap layer id selects the query matching both URL and layer id.
                // Null matches by URL alone.
                return if (key.second != null) {
                    configDatabase.featureLayerDefinitionQueries.findByUrlAndWebmapLayerId(key.first, key.second).executeAsList()
                } else {
                    configDatabase.featureLayerDefinitionQueries.findByUrl(key.first).executeAsList()
                }
            }
        })

    override val mapLayerSelectionByApplicationCache: LoadableCache<String, List<MapLayerSelectionDomainModel>> =
        LoadableCache(object : LoadableCache.Loadable<String, List<MapLayerSelectionDomainModel>> {
            override fun load(key: String): List<MapLayerSelectionDomainModel> {
                // Selections for the module id are converted and then deep loaded, so each carries
                // its fully loaded map layer.
                val mapLayerSelectionDomainModelList = configDatabase.mapLayerSelectionQueries.selectByModuleId(key).executeAsList().map { it.toMapLayerSelectionDomainModel() }
                return deepLoadMapLayerSelections(configDatabase, mapLayerSelectionDomainModelList)
            }
        })

    override val domainItemTypeCache: LoadableCache<String, DomainItemType?> = LoadableCache(object : LoadableCache.Loadable<String, DomainItemType?> {
        override fun load(key: String): DomainItemType? {
            return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemTypeQueries.getById(key))
        }
    })

    override val domainItemTypesByApplicationCache: LoadableCache<String, List<DomainItemTypeData>> =
        LoadableCache(object : LoadableCache.Loadable<String, List<DomainItemTypeData>> {
            override fun load(key: String): List<DomainItemTypeData> {
                // The signed-in user id from credentials is passed to the query together with the
                // application key and the literal true.
                val userId = credentials.userId
                return configDatabase.domainItemTypeQueries.getApplicationDomainItemTypes(key, true, userId).executeAsList().map { it.toDomainItemTypeData() }
            }
        })

    override val mapLayerByFormDefinitionCache: LoadableCache<String, MapLayerDomainModel?> =
        LoadableCache(object : LoadableCache.Loadable<String, MapLayerDomainModel?> {
            override fun load(key: String): MapLayerDomainModel? {
                // Depends on formDefinitionsCache. The result is null when the form is unknown or
                // has no maplayer_id.
                val formDefinition = formDefinitionsCache.get(key)
                return if (formDefinition != null && formDefinition.maplayer_id != null) {
                    DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.mapLayerQueries.selectByIds(listOf(formDefinition.maplayer_id)))?.toMapLayerDomainModel()
                } else {
                    null
                }
            }
        })

    override val formDefinitionsCache: LoadableCache<String, FormDefinition?> = LoadableCache(object : LoadableCache.Loadable<String, FormDefinition?> {
        override fun load(key: String): FormDefinition? {
            return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.formDefinitionQueries.getById(key))
        }
    })

    override val mapLayerSelectionByFormDefinitionCache: LoadableCache<Pair<String, String>, MapLayerSelectionDomainModel?> =
        LoadableCache(object : LoadableCache.Loadable<Pair<String, String>, MapLayerSelectionDomainModel?> {
            override fun load(key: Pair<String, String>): MapLayerSelectionDomainModel? {
                // Key first is the form definition id and second is the module id. The module's
                // selection whose map layer id matches the form's map layer is returned.
                val mapLayer = mapLayerByFormDefinitionCache.get(key.first)
                return if (mapLayer != null) {
                    val mapLayerSelection = mapLayerSelectionByApplicationCache.get(key.second)?.find { it.maplayer?.id == mapLayer.id }
                    if (mapLayerSelection != null) {
                        // deepLoadMapLayerSelections replaces maplayer on the same object, so
                        // returning mapLayerSelection below returns the reloaded layer. The
                        // returned list is not needed.
                        deepLoadMapLayerSelections(configDatabase, listOf(mapLayerSelection))
                    } else {
                        // A form whose layer has no selection in this module is logged, and the
                        // loader then returns null.
                        errorLog("MapLayerSelection is null for form definition: ${key.first} and module id: ${key.second}")
                    }
                    mapLayerSelection
                } else {
                    null
                }
            }
        })

    override val attributeDefinitionsByDomainItemTypeCache: LoadableCache<Pair<String, Boolean?>, LinkedHashMap<String, AttributeDefinitionData>?> =
        LoadableCache(object : LoadableCache.Loadable<Pair<String, Boolean?>, LinkedHashMap<String, AttributeDefinitionData>?> {
            override fun load(key: Pair<String, Boolean?>): LinkedHashMap<String, AttributeDefinitionData>? {
                // Key first is a domain item type id. The second part is passed to the form query
                // and defaults to true when null; the status argument is null. The result comes
                // from formDefinitionAttributeDefinitionsCache, so both caches hand out the same
                // map for that form. It is null when the type, its form, or the form's definitions
                // are missing.
                val domainItemTypeData = domainItemTypeCache.get(key.first)
                return if (domainItemTypeData != null) {
                    val formDefinition = DatabaseUtil.safeExecuteAsOneOrNull(
                        configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                            null,
                            domainItemTypeData._id,
                            key.second ?: true
                        )
                    )
                    val formDefinitionId = formDefinition?._id
                    if (formDefinitionId != null) {
                        formDefinitionAttributeDefinitionsCache.get(formDefinitionId)
                    } else {
                        errorLog("ConfigCache.attributeDefinitionsByDomainItemTypeCache: FormDefinition not found for domainItemType: $domainItemTypeData")
                        null
                    }
                } else {
                    null
                }
            }
        })

    override val domainItemClassificationCache: LoadableCache<String, DomainItemClassification?> = LoadableCache(object : LoadableCache.Loadable<String, DomainItemClassification?> {
        override fun load(key: String): DomainItemClassification? {
            return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.domainItemClassificationQueries.findById(key))
        }
    })

    override val moduleDomainItemClassificationsByModuleId: LoadableCache<String, List<DomainItemClassificationData>> =
        LoadableCache(object : LoadableCache.Loadable<String, List<DomainItemClassificationData>> {
            override fun load(key: String): List<DomainItemClassificationData> {
                return configDatabase.domainItemClassificationQueries.getByApplicationId(key).executeAsList().map { it.toDomainItemClassificationData() }
            }
        })

    override val domainItemTypeSourceCache: LoadableCache<String, DomainItemSource> = LoadableCache(object : LoadableCache.Loadable<String, DomainItemSource> {
        override fun load(key: String): DomainItemSource {
            // An unknown type id maps to UNITY rather than null, so callers always get a source.
            // Each test receives the type's classification, which may be null.
            val domainItemType = domainItemTypeCache.get(key)
            return if (domainItemType == null) {
                DomainItemSource.UNITY
            } else {
                val domainItemClassification = domainItemClassificationCache.get(domainItemType.domain_item_classification_id)
                when {
                    // Leak alert is tested first, so a type that also passes a Pelnetix test is
                    // LEAK_ALERT.
                    domainItemType.isLeakAlertWorkorderType(domainItemClassification) -> DomainItemSource.LEAK_ALERT
                    domainItemType.isPelnetixCaseDomainItemType(domainItemClassification) ||
                            domainItemType.isPelnetixCaseTaskDomainItemType(domainItemClassification) ||
                            domainItemType.isPelnetixCaseViolationDomainItemType(domainItemClassification) ||
                            domainItemType.isPelnetixInspectionDomainItemType(domainItemClassification) ||
                            domainItemType.isPelnetixWorkorderDomainItemType(domainItemClassification) ||
                            domainItemType.isPelnetixServiceRequestDomainItemType(domainItemClassification) -> DomainItemSource.PELNETIX_ACTIVITY
                    else -> {
                        DomainItemSource.UNITY
                    }
                }
            }
        }
    })

    override val pelnetixDomainItemTypeSourceCache: LoadableCache<String, PelnetixDomainItemSource?> = LoadableCache(object : LoadableCache.Loadable<String, PelnetixDomainItemSource?> {
        override fun load(key: String): PelnetixDomainItemSource? {
            // Unlike domainItemTypeSourceCache, an unknown type id gives null here.
            val domainItemType = domainItemTypeCache.get(key)
            return if (domainItemType == null) {
                null
            } else {
                val domainItemClassification = domainItemClassificationCache.get(domainItemType.domain_item_classification_id)
                // The first matching test wins; unknown and non-Pelnetix types give null.
                when {
                    domainItemType.isPelnetixCaseDomainItemType(domainItemClassification) -> PelnetixDomainItemSource.PELNETIX_CASE
                    domainItemType.isPelnetixCaseTaskDomainItemType(domainItemClassification) -> PelnetixDomainItemSource.PELNETIX_CASE_TASK
                    domainItemType.isPelnetixCaseViolationDomainItemType(domainItemClassification) -> PelnetixDomainItemSource.PELNETIX_CASE_VIOLATION
                    domainItemType.isPelnetixInspectionDomainItemType(domainItemClassification) -> PelnetixDomainItemSource.PELNETIX_INSPECTION
                    domainItemType.isPelnetixWorkorderDomainItemType(domainItemClassification) -> PelnetixDomainItemSource.PELNETIX_WORKORDER
                    domainItemType.isPelnetixServiceRequestDomainItemType(domainItemClassification) -> PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST
                    else -> {
                        null
                    }
                }
            }
        }
    })


    override val actionDomainItemTypesCache: LoadableCache<String, List<String>> = LoadableCache(object : LoadableCache.Loadable<String, List<String>> {
        override fun load(key: String): List<String> {
            return configDatabase.action_DomainItemTypeQueries.findDomainItemTypesByActionId(key).executeAsList()
        }
    })

    override val domainItemTypeMapLayerByDomainItemTypeCache: LoadableCache<String, List<DomainItemTypeMapLayer>> =
        LoadableCache(object : LoadableCache.Loadable<String, List<DomainItemTypeMapLayer>> {
            override fun load(key: String): List<DomainItemTypeMapLayer> {
                return configDatabase.domainItemTypeMapLayerQueries.findByDomainItemTypeId(key).executeAsList()
            }
        })

    override val domainItemTypeMapLayerByMapLayerIdCache: LoadableCache<String, List<DomainItemTypeMapLayer>> =
        LoadableCache(object : LoadableCache.Loadable<String, List<DomainItemTypeMapLayer>> {
            override fun load(key: String): List<DomainItemTypeMapLayer> {
                return configDatabase.domainItemTypeMapLayerQueries.findByCompatibleMapLayerId(key).executeAsList()
            }
        })

    override val cardConfigByFormDefinitionIdCache: LoadableCache<String, CardConfig?> = LoadableCache(object : LoadableCache.Loadable<String, CardConfig?> {
        override fun load(key: String): CardConfig? {
            // card_config holds JSON decoded into CardConfig. A missing form or a null column
            // gives null. Malformed JSON throws from load, because nothing here catches it.
            val cardConfig = formDefinitionsCache.get(key)?.card_config
            return cardConfig?.let { json.decodeFromString(CardConfig.serializer(), it) }
        }
    })

    override val categoryValueByIdCache: LoadableCache<String, CategoryValue?> = LoadableCache(object : LoadableCache.Loadable<String, CategoryValue?> {
        override fun load(key: String): CategoryValue? {
            return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.categoryValueQueries.findById(key))
        }
    })

    override val categoryByIdCache: LoadableCache<String, Category?> = LoadableCache(object : LoadableCache.Loadable<String, Category?> {
        override fun load(key: String): Category? {
            return DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.categoryQueries.findById(key))
        }
    })

    override val filterConfigCache: LoadableCache<FilterKey, FilterConfig> = LoadableCache(object : LoadableCache.Loadable<FilterKey, FilterConfig> {
        override fun load(key: FilterKey): FilterConfig {
            // The form comes from the classification's formDefinition when a classificationId is
            // set, otherwise from formDefinitionId. An unresolved form returns an empty attribute
            // list tagged with the requested formDefinitionId.
            debug("Getting filter options for key: $key")
            val formDefinition = when {
                key.classificationId != null -> {
                    val classification = domainItemClassificationCache.get(key.classificationId.toString())
                    classification?.formDefinition?.let { formDefinitionsCache.get(it) }
                }
                else -> formDefinitionsCache.get(key.formDefinitionId.toString())
            } ?: return FilterConfig(filterableAttributes = emptyList(), formDefinitionId = key.formDefinitionId)

            // With no filter_config, getParsedFilterConfig returns a default FilterConfig, and the
            // key's fields are still copied onto it. A parse failure returns null, which gives a
            // plain FilterConfig() without them.
            val config = getParsedFilterConfig(formDefinition._id)
            return config?.copy(
                type = key.type,
                parentWorkOrderTypeId = key.parentWorkOrderTypeId,
                attributeDefinitionId = key.attributeDefinitionId,
                classificationId = key.classificationId,
            ) ?: FilterConfig()
        }
    })

    override val templateTaskByDomainItemTypeId: LoadableCache<String, List<DomainItemTask>> =
        LoadableCache(object : LoadableCache.Loadable<String, List<DomainItemTask>> {
            override fun load(key: String): List<DomainItemTask> {
                return configDatabase.domainItemTaskQueries.findByDomainItemTypeId(key).executeAsList()
            }
        })

    //  END LoadableCache instances ---------------------------------------------------------------------------------------------

    override fun deepLoadMapLayerSelections(
        database: ConfigDatabase,
        mapLayerSelections: List<MapLayerSelectionDomainModel>
    ): List<MapLayerSelectionDomainModel> {
        // One batched query fetches every referenced map layer, indexed by _id, instead of one
        // query per selection.
        val mapLayers = database.mapLayerQueries
            .selectByIds(mapLayerSelections.mapNotNull { it.maplayer?.id })
            .executeAsList()
            .associateBy { it._id }
        // Each selection's maplayer is replaced in place. Selections whose layer id is null or not
        // found keep their current maplayer. The same list is returned.
        mapLayerSelections.forEach { mapLayerSelection ->
            val mapLayerDomainModel = mapLayers[mapLayerSelection.maplayer?.id]?.toMapLayerDomainModel()
            if (mapLayerDomainModel != null) {
                // Each layer is deep loaded through a one-element list, and the first element of
                // the result is taken.
                mapLayerSelection.maplayer = MapLayerDomainModel.deepLoadMapLayers(database, listOf(mapLayerDomainModel))[0]
            }
        }
        return mapLayerSelections
    }

    /**
     * Null or empty input does nothing. Dependencies are computed for the whole map before any
     * definition is initialised, so each definition sees every relationship among this set.
     * Children are appended on each run, so the method expects to run once for a given set of
     * objects.
     */
    override fun deepLoadAttributeDefinitions(attributeDefinitions: Map<String, AttributeDefinitionData>?) {
        if (attributeDefinitions.isNullOrEmpty()) return
        val dependencies = attributeDefinitions.getDependencies()
        attributeDefinitions.forEach { (_, attributeDefinition) ->
            val parentId = attributeDefinition.parentId
            if (parentId != null) {
                // The parent must be in the same map. When it is not, parent is null, the
                // definition's parent is set to null and the built children list is discarded.
                val parent = attributeDefinitions[parentId]
                val children = parent?.children?.toMutableList() ?: ArrayList()
                children.add(attributeDefinition)
                // A fresh mutable copy is built and reassigned for each child, so parent.children
                // grows by one per child in map iteration order.
                parent?.children = children
                attributeDefinition.parent = parent
            }
            // Initialisation receives the shared dependencies map and reads only this definition's
            // column entry from it.
            attributeDefinition.initDomainAndRelationships(dependencies)
        }
    }

    override fun isFormAttributeExists(formDefinitionId: String, attributeColumnNames: List<String>): Boolean {
        // Returns true when the form has at least one attribute definition. The cache gives null
        // for a form with none, and orEmpty turns that into false.
        val dynamicFormDetailsModelsAttributeDefinitionByColumnSet = formDefinitionAttributeDefinitionsCache.get(formDefinitionId)
        val attributeDefinitionData = dynamicFormDetailsModelsAttributeDefinitionByColumnSet.orEmpty()
        return attributeDefinitionData.keys.isNotEmpty()
    }

    private fun Map<String, AttributeDefinitionData>.getDependencies(): Map<String, Map<String, Map<Any?, Set<Relationship>>>> {
        // Builds a nested map from parent column name to child column name to parent value to the
        // set of relationships. Example: attribute status (id a1) with a relationship from a1 to
        // a2 (column reason), parent value Closed and child value Done gives
        // result[status][reason][Closed] = {that relationship}. Every definition gets an entry,
        // even one with no relationships.
        val result: MutableMap<String, HashMap<String, HashMap<Any?, HashSet<Relationship>>>> = HashMap()

        for (attributeDefinition in values) {
            val fieldName = attributeDefinition.columnName
            val attributeId = attributeDefinition.id
            var dependencies = result[fieldName]
            if (dependencies == null) {
                dependencies = HashMap()
                result[fieldName] = dependencies
            }

            // Relationships are looked up per definition through
            // parentAttributeRelationshipsCache, so repeated forms reuse earlier queries.
            parentAttributeRelationshipsCache.get(Triple(attributeDefinition.id, attributeDefinition.columnName, ""))?.forEach { relationship ->
                val parentAttributeDefinitionId = relationship.parent_attributedefinition_id
                val childAttributeDefinitionId = relationship.child_attributedefinition_id
                val parentValue = relationship.parentvalue
                val childValue = relationship.childvalue
                // Only relationships whose parent is this attribute are kept. Others are logged
                // and skipped.
                if (parentAttributeDefinitionId != attributeId) {
                    errorLog("Ignoring unexpected parentAttributeDefinition $parentAttributeDefinitionId for attribute $attributeDefinition")
                    return@forEach
                }

                // Relationships whose child is not in this set of definitions are skipped
                // silently.
                val childAttributeDefinition = this[childAttributeDefinitionId] ?: return@forEach
                val childFieldName = childAttributeDefinition.columnName
                var dependency = dependencies[childFieldName]
                if (dependency == null) {
                    dependency = HashMap()
                    dependencies[childFieldName] = dependency
                }
                // The bucket for the parent value is created before the childValue check below. A
                // value whose only relationships have empty child values therefore appears with an
                // empty set.
                var childValues = dependency[parentValue]
                if (childValues == null) {
                    childValues = HashSet()
                    dependency[parentValue] = childValues
                }
                // Filter out parentValue...childValue pairs that have no childValue
                if (childValue.isNullOrEmpty()) return@forEach
                childValues.add(relationship)
            }
        }
        return result
    }

    override fun queryDomainValues(nameMatch: String): Map<Any?, DomainValueData> {
        // The LinkedHashMap keeps the cache's order, keyed by DomainValueData id. A later
        // duplicate id replaces an earlier one. An unknown name gives an empty map.
        val domainKeyValueMap = LinkedHashMap<Any?, DomainValueData>()
        domainValueDataByDomainNameCache.get(nameMatch)?.forEach { domainKeyValueMap[it.id] = it }
        return domainKeyValueMap
    }

    private fun AttributeDefinitionData.initDomainAndRelationships(dependencies: Map<String, Map<String, Map<Any?, Set<Relationship>>>>) {
        // Fills customFieldValueInfos, filteredFieldValues and type on this definition. The values
        // come from a reference table, from user accounts, or from nothing.
        val customFieldValueInfos: MutableMap<Any?, CustomFieldValueInfo> = LinkedHashMap()
        val dependenciesMap = dependencies[this.columnName]
        var fieldType: FieldType? = fieldTypeFromType
        // For user-type fields the table comes from GlobalState.currentClassificationId, with
        // user_account as the default. Other fields use referenceDataTable as stored.
        val referenceTable: String? = if (fieldType == FieldType.FieldTypeUser) {
            when (GlobalState.currentClassificationId) {
                InspectionConfigurations.inspectionClassificationId -> "cw_employee_inspection_submit_to"
                WorkOrderConfigurations.workorderClassificationId -> "cw_employee_workorder_submit_to"
                ServiceRequestConfigurations.serviceRequestClassificationId -> "cw_employee_service_request_submit_to"
                else -> {
                    "user_account"
                }
            }
        } else {
            this.referenceDataTable
        }
        // A null or empty table leaves customFieldValueInfos empty. The type then depends only on
        // fieldTypeFromType.
        if (!referenceTable.isNullOrEmpty()) {
            // Table values are fetched even on the user path, because they serve as the fallback
            // when no accounts are found.
            val domainValues = queryDomainValues(referenceTable).values
            // This test reads fieldType rather than the local value taken from fieldTypeFromType.
            // A column named assignedTo also takes the user-account path.
            if (this.fieldType == FieldType.FieldTypeUser || this.columnName == "assignedTo") {
                val config = this.config
                // checkNotNull throws IllegalStateException when no user id is available. The
                // exception propagates out of deepLoadAttributeDefinitions and the cache load.
                val userId = checkNotNull(credentials.userId)
                val projectId = credentials.projectId ?: GlobalState.currentApplicationId
                // Without a project or current application id, no accounts are read and the
                // fallback below is taken.
                val userDataSet = if (projectId != null) {
                    // A config with isFilterByApplication runs a direct, uncached query restricted
                    // to the project. Otherwise all of the user's accounts come from
                    // userAccountByUserIdCache.
                    val userData: Set<UserAccount>? = if (config != null && config.isFilterByApplication) {
                        configDatabase.userAccountQueries.findAllByIdAndApplication(projectId, userId).executeAsList().toSet()
                    } else {
                        userAccountByUserIdCache.get(userId)
                    }
                    debug("AttributeDefinition.initDomainAndRelationships: $this "
                            + "userDataSet ${userData?.size} user $userId application $projectId")
                    userData
                } else {
                    null
                }

                userDataSet?.forEach { userData ->
                    val domainValue = DomainValueData(userData.username, userData._id, userData.displayname, null, null, null, 1, 1)
                    // Every value carries the same dependency map, the one for this definition's
                    // column.
                    val customFieldValueInfo = CustomFieldValueInfo(domainValue, dependenciesMap)
                    customFieldValueInfos[userData._id] = customFieldValueInfo
                }

                // Without user accounts, fall back to all domain values of the reference table
                if (userDataSet.isNullOrEmpty()) {
                    info("AttributeDefinition.initDomainAndRelationships: $this "
                            + "userDataSet is null for user $userId application $projectId")
                    info("AttributeDefinition.initDomainAndRelationships: $this "
                            + "falling back to all domain values for referenceDataTable $referenceTable")
                    // referenceDataTable is overwritten with the resolved table, so later readers
                    // see the table whose values were used.
                    referenceDataTable = referenceTable
                    domainValues.forEach { domainValue ->
                        val customFieldValueInfo = CustomFieldValueInfo(domainValue, dependenciesMap)
                        customFieldValueInfos[domainValue.id] = customFieldValueInfo
                    }
                }

            } else {
                domainValues.forEach { domainValue ->
                    val customFieldValueInfo = CustomFieldValueInfo(domainValue, dependenciesMap)
                    customFieldValueInfos[domainValue.id] = customFieldValueInfo
                }
            }
        }
        // Any coded values turn the type into CODED_VALUE, except for signature and stock item
        // list fields. Example: a text field with a reference table holding three values becomes
        // CODED_VALUE.
        if (customFieldValueInfos.isNotEmpty() &&
            fieldType != FieldType.FieldTypeSignature &&
            fieldType != FieldType.FieldTypeStockItemList
        ) {
            // Only this local value changes here. The definition's type is updated from it after
            // the checks.
            fieldType = FieldType.CODED_VALUE
        } else if (fieldType == null) {
            //intentionally ignore unusable field
            debug("Ignoring unusable field $this")
            // With no values and no usable fieldTypeFromType, the method returns before assigning
            // anything, so the definition keeps its previous values and type.
            return
        }
        // fieldType is non-null here, because both branches above either set it or return.
        this.customFieldValueInfos = customFieldValueInfos.toMap()
        this.filteredFieldValues = dependenciesMap
        this.type = fieldType.name
    }

    /**
     * Parses the form's filter_config JSON and tags the result with the form id. Each filterable
     * attribute is then enriched from the form's attribute definition looked up by columnName.
     * Options without a matching definition are dropped. A null id or a missing filter_config
     * gives a default FilterConfig. Any exception is logged and gives null.
     */
    private fun getParsedFilterConfig(formDefinitionId: String?): FilterConfig? {
        return try {
            formDefinitionId?.let { id ->
                val filterConfig = formDefinitionsCache.get(id)?.filter_config
                filterConfig?.let { filterConfigJsonString ->
                    val parsedFilterConfig = json.decodeFromString(FilterConfig.serializer(), filterConfigJsonString).copy(formDefinitionId = id)

                    // Fetching attributeDefinitions for the given formDefinitionId
                    val attributeDefinitions = formDefinitionAttributeDefinitionsCache.get(id) ?: emptyMap()

                    // Create a list of mutable filter options and map accordingly
                    val filterableAttributes = parsedFilterConfig.filterableAttributes?.mapNotNull { filterOption ->
                        attributeDefinitions[filterOption.columnName]?.let { attributeDefinitionData ->

                            val spinnerItems = attributeDefinitionData.getSpinnerItems(
                                false, null, text(SharedRes.strings.yes), text(SharedRes.strings.no), null, false
                            )
                            // Sub-filter items mirror the spinner items' value, display value and
                            // checked state. Converting to a Set merges items that compare equal.
                            val allFilterItems: Set<SubFilterItem> = spinnerItems
                                .map { item -> SubFilterItem(item.value, item.displayValue, item.isChecked) }.toSet()

                            // Coded fields in single-selection mode show the default item's
                            // display value, or the all text when none is marked default. Date
                            // fields show the all-dates text, and everything else shows all.
                            val description = when (attributeDefinitionData.fieldType) {
                                FieldType.CODED_VALUE -> {
                                    if (attributeDefinitionData.config?.filterSingleSelection == true) {
                                        spinnerItems.firstOrNull { it.defaultValue == true }?.displayValue ?: text(SharedRes.strings.all)
                                    } else {
                                        text(SharedRes.strings.all)
                                    }
                                }

                                FieldType.FieldTypeDate -> text(SharedRes.strings.all_dates)
                                else -> text(SharedRes.strings.all)
                            }

                            // Adding mapped details to the filter option
                            filterOption.copy(
                                aliasName = attributeDefinitionData.aliasName,
                                description = description,
                                subFilterItems = allFilterItems,
                                fieldType = attributeDefinitionData.fieldType,
                                filterSingleSelection = attributeDefinitionData.config?.filterSingleSelection,
                                hasOnDemandOptions = attributeDefinitionData.config?.hasOnDemandOptions,
                                isFilterEditable = attributeDefinitionData.config?.isFilterEditable ?: true
                            )
                        }
                    }

                    // A config whose filterableAttributes is null ends with an empty mutable list
                    // rather than null.
                    parsedFilterConfig.copy(filterableAttributes = filterableAttributes?.toMutableList() ?: mutableListOf())
                }
            } ?: FilterConfig()
        } catch (ex: Exception) {
            errorLog("Error while parsing filterConfig for form definition: $formDefinitionId", ex)
            null
        }
    }

}
