/*
 * Serves map data to the map presenter from the config and work databases, user preferences and
 * GIS services. Most lookups start from getMapLayer, which resolves a label to a MapLayer row;
 * getMapLayerInfo and getLayerUrl then add its service URL and alias names, and the attachment,
 * attribute and download methods pass these to the map helper. Layer visibility, searchability and
 * basemap choices are stored as User_Preference rows under the current application id, while
 * unsynced-feature flags and the GIS filter live in the user PrefUtils store.
 * initMapLayerSelections must run before the basemap methods, because they read the module
 * selection list it fills. Web map access, offline map areas and renderer JSON for graphic
 * overlays are also read and written here.
 */
package com.welvavex.presenter.map

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.QueryResult
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.FeatureAttachment
import com.welvavex.data.FeatureAttachmentServerId
import com.welvavex.data.GlobalState
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentDomainModel
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.domainitem.DomainItemListItem
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.domainitem.toDomainItemData
import com.welvavex.data.repository.map.BasemapListItem
import com.welvavex.data.repository.map.GraphicOverlayDisplayItem
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.ebuilder.ActivityRenderer
import com.welvavex.data.repository.map.ebuilder.ApplicationRenderer
import com.welvavex.data.repository.map.esri.ApiConfiguration
import com.welvavex.data.repository.map.esri.ArcGISApiInterface
import com.welvavex.data.repository.map.esri.Webmap
import com.welvavex.data.repository.map.esri.WebmapDownloadResult
import com.welvavex.data.repository.map.getLayerUrl
import com.welvavex.data.repository.map.getMapLayerType
import com.welvavex.data.repository.map.getTiledServiceUrl
import com.welvavex.data.repository.map.pelnetix.associatedasset.AssociatedAssetRenderer
import com.welvavex.data.repository.map.pelnetix.case_.CaseRenderer
import com.welvavex.data.repository.map.pelnetix.casetask.CaseTaskRenderer
import com.welvavex.data.repository.map.pelnetix.caseviolation.CaseViolationRenderer
import com.welvavex.data.repository.map.pelnetix.gisFilteredRenderer
import com.welvavex.data.repository.map.pelnetix.inspection.InspectionRenderer
import com.welvavex.data.repository.map.pelnetix.servicerequest.ServiceRequestRenderer
import com.welvavex.data.repository.map.pelnetix.workorder.WorkOrderRenderer
import com.welvavex.data.repository.pelnetix.CWEntityData
import com.welvavex.data.repository.pelnetix.toCwEntityData
import com.welvavex.data.repository.util.MapLayerUtils
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActions
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsGisFeatureItemConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.ebuildersync.EbuilderMapLayerInfo
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.ListResult
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.presenter.login.isEbuilderBackend
import com.welvavex.work.WorkDatabase
import io.ktor.utils.io.ByteReadChannel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import pelnetix.CWSavedQueries
import tables.apps.Application_WebMapConfig
import tables.map.FeatureLayerDefinition
import tables.map.MapLayer
import tables.map.MapLayerSubtype
import tables.map.MapService
import tables.map.OfflineMapArea
import tables.pelnetix.CWAssetAliases
import tables.user.User_Preference
import unnamed.tokenStoreForMap

/**
 * Its collaborators come from the constructor, and its databases and user preferences are injected
 * through Koin, so an instance must be created while a Koin context holds those definitions.
 */
class MapRepository(
    private val userPreferenceRepository: UserPreferenceRepositoryInterface,
    val credentials: CredentialsServiceInterface,
    val configCacheInterface: ConfigCacheInterface,
    internal val domainItemDataHelper: DomainItemDataHelperInterface,
    val mapHelperInterface: MapHelperInterface,
    private val featureAttachmentRepository: FeatureAttachmentRepositoryInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface
) : DbClient, KoinComponent {

    internal val configDatabase: ConfigDatabase by injectDB()
    /**
     * Second config database under the "temp" qualifier; only the basemap definition queries read
     * it, and only when their tempDb argument is true.
     */
    internal val configTempDatabase: ConfigDatabase by injectDB("temp")
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Key/value store for the user scope, separate from the User_Preference table; it holds the
     * GEODATABASE unsynced flags and the GIS filter choice per classification.
     */
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))
    /**
     * Each prefix is followed by a layer id to form a preference name, so layer "42" is stored as
     * PREF_LAYER_VISIBLE_PREFIX_42 and PREF_LAYER_SEARCHABLE_PREFIX_42.
     */
    val PREF_LAYER_VISIBLE_PREFIX = "PREF_LAYER_VISIBLE_PREFIX_"
    val PREF_LAYER_SEARCHABLE_PREFIX = "PREF_LAYER_SEARCHABLE_PREFIX_"

    /**
     * Selections for the module passed to initMapLayerSelections; it stays empty until that call,
     * and getBasemapListItems and getDefaultBaseMapLayerDomainModel see only what it holds.
     */
    private val moduleMapLayerSelections: MutableList<MapLayerSelectionDomainModel> =
        mutableListOf()

    fun initMapLayerSelections(applicationId: String) {
        // Clearing first means a call for another application replaces the previous module's
        // selections instead of adding to them.
        moduleMapLayerSelections.clear()

        val mapLayerSelections =
            configDatabase.mapLayerSelectionQueries.selectByModuleId(applicationId)
                .executeAsList()

        // The rows are converted to domain models and passed through the config cache's deep load
        // together with the database; whatever that returns is what the basemap methods see.
        moduleMapLayerSelections.addAll(
            configCacheInterface.deepLoadMapLayerSelections(
                configDatabase,
                mapLayerSelections.map { it.toMapLayerSelectionDomainModel() })
        )
    }

    fun isFeatureUnsynced(featureId: String, tableName: String): Boolean {
        // Either flag marks the feature as unsynced; a missing key reads as false. For featureId
        // "17" and tableName "Hydrants" the keys read are GEODATABASE-17--Hydrants and
        // GEODATABASE-CREATE-17--Hydrants.
        return userPreferences.getBooleanPref(
            "GEODATABASE-" + featureId + "--" + tableName,
            false
        ) || userPreferences.getBooleanPref(
            "GEODATABASE-CREATE-" + featureId + "--" + tableName, false
        )
    }

    suspend fun setFeatureAsUnsynced(
        featureId: String,
        labelName: String,
        isCreate: Boolean
    ): Boolean {

        // Layer info and the layer itself are both resolved from the same label; the info supplies
        // the URL and aliases for the geodatabase check, and the layer supplies the gisLayerName
        // used in the key.
        val layerRendererInfo = getMapLayerInfo(labelName)

        val mapLayer = getMapLayer(labelName)

        // False when the label resolves to no layer info or the info has no feature layer URL, so
        // no flag is written in those cases.
        val isIndividuallyDownloaded =
            layerRendererInfo?.featureLayerUrl?.let {
                mapHelperInterface.isGeodatabaseFeatureTable(
                    layerRendererInfo.aliasNames, it, featureId
                )
            } ?: false

        // Returns true only when a flag was written. The key ends in the layer's gisLayerName, so
        // isFeatureUnsynced finds it only when called with that name as tableName; a null
        // gisLayerName puts the text null in the key.
        return if (isIndividuallyDownloaded) {
            if (isCreate) {
                userPreferences.setPref(
                    "GEODATABASE-CREATE-" + featureId + "--" + mapLayer?.gisLayerName,
                    true
                )
            } else {
                userPreferences.setPref(
                    "GEODATABASE-" + featureId + "--" + mapLayer?.gisLayerName,
                    true
                )
            }

            true
        } else {
            false
        }
    }

    suspend fun getWebMaps(): List<Application_WebMapConfig> {
        // The queries block, so they run on the IO dispatcher; return@withContext ends the block
        // early with the per-application rows.
        return withContext(Dispatchers.IO) {
            // E-Builder backends: only the web map configs of the current application.
            globalDataRepository.queryOrganisation()?.let { org ->
                if (org.isEbuilderBackend()) {
                    // When no current application is set, an E-Builder organisation also falls
                    // through to returning every row.
                    GlobalState.currentApplicationId?.let { curAppId ->
                        return@withContext configDatabase.application_WebMapConfigQueries.findApplicationWebMapConfigForApplicationId(
                            curAppId
                        )
                            .executeAsList()
                    }
                }
            }

            // Otherwise all application_WebMapConfig rows.
            configDatabase.application_WebMapConfigQueries.selectAll().executeAsList()
        }
    }

	/**
	 * Returns true when there is nothing to do or the web map was enabled, false when the token is
	 * missing, the portal URL is missing, the item is still refused, or anything throws.
	 */
	suspend fun updateWebMapEnabledAfterAuth( webMapId:String?, webMap: Application_WebMapConfig?, dismissWebMapAccessRestrictedDialog:()->Unit):Boolean{
		if (webMapId == null || webMap == null) {
			return true
		}
		// Get clientId from webMapConfig
		val clientId = webMap.clientId
		// Without a client id there is no config row to update, so the dialog is dismissed and
		// true is returned without enabling anything.
		if (clientId.isNullOrEmpty()) {
			dismissWebMapAccessRestrictedDialog()
			return true
		}
		try {
			// Get token store and verify we have a valid access token
			val tokenStore = credentials.tokenStoreForMap()
			val token = tokenStore?.accessToken
			// A retry without a token cannot succeed, so false is returned and the dialog stays
			// open.
			if (token.isNullOrEmpty()) {
				warn("MAPS: No access token available after authentication")
				return false
			}
			// Initialize ArcGIS API with WebMap URL from configuration
			val portalURL = webMap.portalurl ?: return false
			// The portal URL may or may not end in a slash; "P" and "P/" both become
			// P/sharing/rest/content/items/, to which the API appends the web map id.
			val url = if(portalURL.endsWith("/"))portalURL + "sharing/rest/content/items/"
			else "$portalURL/sharing/rest/content/items/"
			val config = ApiConfiguration(url)
			// A new API client is built through Koin with this configuration, so each call uses
			// the portal of the given web map.
			val api: ArcGISApiInterface = get { parametersOf(config) }

			// Try downloading webmap spec again with new token
			val response = api.webmap.getWebmapData(webMapId, token)
			val result = getWebmapDownloadResult(response, webMapId)

			var webMapSpecification: Webmap? = null
			// Only not-found and permission errors stop the method; a generic Error leaves
			// webMapSpecification null, so the web map is enabled with no layers inserted.
			when (result) {
				is WebmapDownloadResult.Success -> {
					webMapSpecification = result.webmap
				}
				is WebmapDownloadResult.ItemNotFoundError,
				is WebmapDownloadResult.InsufficientPermissionsError -> {
					// WebMap is known and valid but still not accessible with this token.
					warn("MAPS: WebMap $webMapId still inaccessible after authentication")
					return false
				}
				else -> {
					// Other download errors still enable the webmap, without layers
				}
			}
			//update enabled
			updateWebMapEnabled(clientId, true)
			// Enabling happens before the layers are inserted; if an insert then throws, the catch
			// returns false although the web map is already enabled and the dialog dismissed.
			dismissWebMapAccessRestrictedDialog()
			info("MAPS: WebMap $webMapId enabled after successful authentication")

			//get layers from response
			val mapLayerService = mutableMapOf<String, MapService>()
			val mapLayers = mutableListOf<MapLayer>()
			// A missing specification or one without operational layers inserts nothing.
			webMapSpecification?.operationalLayers?.forEach { layer ->
				MapLayerUtils.addLayer(webMapId, mapLayerService, mapLayers, layer)
			}
			//insert layers
			mapLayerService.values.forEach { configDatabase.mapServiceQueries.insertInto(it) }
			mapLayers.forEach{ configDatabase.mapLayerQueries.insertInto(it) }
			return true
		} catch (e: Exception) {
			errorLog("MAPS: Failed to update webMapEnabled after authentication", e)
			return false
		}
	}

    // get REST API web map spec download result
    private fun getWebmapDownloadResult(response: Webmap, webMapId: String): WebmapDownloadResult {
    // The checks run in order: any non-error response is Success, then item-not-found, then
    // insufficient permissions, and every other error becomes Error with code 0 and the message
    // "Unknown error" when the response lacks them. A Throwable raised while reading the response
    // also becomes Error with code 0.
    return try {
        when {
            !response.isError -> {
                WebmapDownloadResult.Success(response)
            }
            response.isItemNotFoundError -> {
                info("MAPS: WebMap $webMapId - Item not found or inaccessible")
                WebmapDownloadResult.ItemNotFoundError
            }
            response.isInsufficientPermissionsError -> {
                info("MAPS: WebMap $webMapId - No permission to access this resource")
                WebmapDownloadResult.InsufficientPermissionsError
            }
            else -> {
                val errorDetails = response.error
                val errorMessage = errorDetails?.message
                warn("MAPS: WebMap $webMapId - Error downloading webmap specification: $errorMessage")
                WebmapDownloadResult.Error(
                    errorCode = errorDetails?.code ?: 0,
                    messageCode = errorDetails?.messageCode,
                    errorMessage = errorMessage ?: "Unknown error"
                )
            }
        }
    } catch (e: Throwable) {
        errorLog("MAPS: Error downloading webmap specification for $webMapId: ${e.message}", e)
        WebmapDownloadResult.Error(
            errorCode = 0,
            messageCode = null,
            errorMessage = "Exception occurred: ${e.message}"
        )
    }
}

    //Preference
    suspend fun insertOrUpdateUserPreference(moduleId: String,
                                        preferenceName: String, value: Boolean){
        // The boolean is stored as the text "true" or "false"; isLayerVisible and
        // isLayerSearchable read it back with toBoolean.
        userPreferenceRepository.insertOrUpdateUserPreference(
            moduleId,
            preferenceName,
            value.toString()
        )
    }
    fun getUserPreferenceListAsFlow( moduleId: String):Flow<List<User_Preference>>{
        return userPreferenceRepository.getUserPreferenceAsFlow(moduleId)
    }
    fun getUserPreferenceList( moduleId: String):List<User_Preference>{
        return userPreferenceRepository.getUserPreference(moduleId)
    }

    /**
     * True only when the item has feature info whose selection names a map layer id, that id is a
     * key in mapLayers and its entry is searchable; a null map, a missing key or a null entry all
     * give false.
     */
    fun includeDomainItem(domainItemListItem: DomainItemListItem, mapLayers : MutableMap<String,MapLayerSelectionModel?>? = null):Boolean{
        val featureInfo=domainItemListItem.featureInfo ?: return false
        val mapLayerId = featureInfo.mapLayerSelection?.maplayer?.id
        return if(mapLayers != null && mapLayerId != null){
            mapLayers[mapLayerId]?.isSearchable ?: false
        }else{
            false
        }
    }


    suspend fun getMapLayerSelections(
        moduleId: String?,
        mapLayerTypeMatch: MapLayerType?,
        viewableOnly: Boolean
    ): Set<MapLayerSelectionDomainModel> {
        // Without a module id every selection is queried from the database; with one, the cached
        // selections for that application are used and a cache miss gives an empty set.
        val allMapLayers = if (moduleId.isNullOrEmpty())
            queryAllMapLayerSelections(false)
        else configCacheInterface.mapLayerSelectionByApplicationCache
            .get(moduleId)
            .orEmpty()
        // A null mapLayerTypeMatch keeps all types. viewableOnly drops only layers whose viewable
        // is false, so a null viewable is kept; a selection with no map layer passes only when no
        // type is asked for.
        return allMapLayers.filterTo(mutableSetOf<MapLayerSelectionDomainModel>()) {
            (mapLayerTypeMatch == null || mapLayerTypeMatch == it.maplayer?.getMapLayerType()) &&
            (!viewableOnly || it.maplayer?.viewable != false)

        }
    }


    /***
     * Get the map layer info for a given layer
     * @param entityName map layers name
     * @return MapLayerInfo (map layer, List(alias names of the layer), url to layer) or null if no layer or service is found
     ***/
    fun getMapLayerInfo(entityName: String): MapLayerInfo? {
        // Returns null when the label resolves to no layer or the layer's service row is not
        // found.
        val mapLayer = getMapLayer(entityName)

        return mapLayer?.let {
            with(DatabaseUtil) {
                // The !! throws NullPointerException when the layer has no map service id.
                configDatabase.mapServiceQueries.selectByIds(listOf(it.mapservice!!))
                    .safeExecuteAsOneOrNull()
            }?.let { mapservice ->

                    val mapService = if (mapservice.resturl?.endsWith("/") == true) {
                        // The REST URL gets a trailing slash when it lacks one, so resturl
                        // S/MapServer with layerindex 3 gives S/MapServer/3.
                        mapservice.resturl
                    } else {
                        "${mapservice.resturl}/"
                    }
                    val layerUrl = "$mapService${mapLayer.layerindex}"

                    // Alias names of the layer's entity type, or of the label when the type is
                    // null, come first, then the label, then the GIS layer name; the list may hold
                    // duplicates.
                    val layerNames =
                        configDatabase.cWAssetAliasesQueries
                            .findAliasNamesByAssetName(mapLayer.entitytype ?: entityName)
                            .executeAsList()
                            .mapNotNull { aliasResult ->
                                aliasResult.aliasName
                            }.toMutableList().apply {
                                add(entityName)
                                mapLayer.gisLayerName?.let { addAll(listOf(it)) }
                            }
                    MapLayerInfo(mapLayer, layerNames, layerUrl)
                }
        }
    }

    fun getLayerNamesForEntityTypes(entityTypes: Set<String>): Map<String, String> {
        val layerNames = mutableMapOf<String, String>()
        // Entity types that resolve to no layer info are left out of the result.
        for (entityType in entityTypes) {
            val mapLayerInfo = getMapLayerInfo(entityType)
            mapLayerInfo?.let { info ->
                val layerKey = info.mapLayer?.gisLayerName ?: info.mapLayer?.webmaptitle ?: entityType
                // The key is the GIS layer name, else the web map title, else the entity type; two
                // types sharing a key leave only the later one.
                layerNames[layerKey] = entityType
            }
        }
        return layerNames
    }

    /***
     * Get GIS feature attributes from provided list of layer names and featureId
     *
     * @param names alias name of entityType (entity.code)
     * @param featureId id of the feature to query
     * @return Map of AttributeDefinitionData to the values of the feature, or null if no layer is found
     ***/
    suspend fun getGISFeatureAttributes(
        names: List<String>,
        featureId: String
    ): Map<AttributeDefinitionData, Any?>? {
        // The last name that resolves to a layer wins
        var mapLayerInfo: MapLayerInfo? = null
        // Each name is resolved in turn, so one lookup runs per name even after a match is found.
        names.forEach { name ->
            getMapLayerInfo(name)?.let { ml ->
                mapLayerInfo = ml
            }
        }
        // The CityWorks entity is found from the layer's entity type and supplies the UID field
        // name for the feature query; when the type is null or unknown, null is passed.
        return mapLayerInfo?.let { info ->
            val cwEntity = info.mapLayer?.let { mapLayer ->
                mapLayer.entitytype?.let { entityType ->
                    configDatabase.cWEntityQueries.findByCodes(listOf(entityType))
                        .executeAsList().firstOrNull()
                }
            }
            mapHelperInterface.queryFeatureDetails(
                aliasNames = info.aliasNames,
                featureLayerUrl = info.featureLayerUrl,
                featureId = featureId,
                entityUidField = cwEntity?.entityUidField
            )
        }
    }

    /**
     * Lookup order is layer name, then entity type, then web map title, taking the first row of
     * each query; as a last step a subtype row with this entity type leads to its parent layer by
     * id. Null when all miss.
     */
    fun getMapLayer(labelName: String): MapLayer? {
        var mapLayer = configDatabase.mapLayerQueries.findEntityLayersByLayerName(labelName)
            .executeAsList().firstOrNull()
        if (mapLayer == null) {
            mapLayer = configDatabase.mapLayerQueries.findEntityLayersByEntityType(labelName)
                .executeAsList().firstOrNull()
            if (mapLayer == null) {
                mapLayer =
                    configDatabase.mapLayerQueries.findEntityLayersByWebmapTitle(labelName)
                        .executeAsList().firstOrNull()
            }
        }
        if (mapLayer == null) {
            configDatabase.mapLayerSubTypeQueries.selectByEntityType(labelName)
                .executeAsList()
                .firstOrNull()?.let {
                    mapLayer =
                        configDatabase.mapLayerQueries.selectByIds(listOf(it.mapLayerId))
                            .executeAsList()
                            .firstOrNull()
                }
        }
        return mapLayer
    }

    /**
     * A match on web map layer id wins; otherwise the same text is tried through the full
     * getMapLayer search.
     */
    fun getMapLayerByWebMapId(webMapLayerIdOrTableName: String): MapLayer? {
        return configDatabase.mapLayerQueries.findLayersByWebMapLayerId(webMapLayerIdOrTableName)
            .executeAsList().firstOrNull()
            ?: getMapLayer(webMapLayerIdOrTableName)
    }

    /**
     * Builds the feature layer URL the same way as getMapLayerInfo; null when the service row is
     * missing, and the !! throws when the layer has no service id.
     */
    fun getLayerUrl(mapLayer: MapLayer): String? {
        with(DatabaseUtil) {
            configDatabase.mapServiceQueries.selectByIds(listOf(mapLayer.mapservice!!))
                .safeExecuteAsOneOrNull()
        }?.let {
                val mapService = if (it.resturl?.endsWith("/") == true) {
                    it.resturl
                } else {
                    "${it.resturl}/"
                }
                return "$mapService${mapLayer.layerindex}"
            }
        return null
    }

    /**
     * The repository stores numeric ids, so the string ids are converted here.
     */
    suspend fun addFeatureAttachmentEntry(
        serverId: String,
        featureId: String,
        layerName: String,
        fileName: String,
        contentType: String,
        fileSize: Long = 0L,
        fileAbsolutePath: String
    ) {
        info(
            "Adding Feature Attachment Entry: fileName=$fileName, contentType=$contentType, fileAbsolutePath=$fileAbsolutePath"
        )
        // serverId and featureId must be decimal numbers; any other text throws
        // NumberFormatException before the repository is called.
        featureAttachmentRepository.addFeatureAttachmentEntry(
            serverId.toLong(),
            featureId.toLong(),
            layerName,
            contentType,
            fileName,
            fileSize
        )
    }

    /**
     * Defaults record the attachment as complete and synced.
     */
    suspend fun updateFeatureAttachmentEntry(
        fileGlobalId: String,
        relatedItemInternalId: Long,
        serverId: String,
        name: String,
        status: Status = Status.COMPLETE,
        uploaded: AttachmentSyncStatus = AttachmentSyncStatus.SYNCED
    ) {
        featureAttachmentRepository.updateFeatureAttachmentEntry(
            fileGlobalId = fileGlobalId,
            relatedItemInternalId = relatedItemInternalId,
            serverId = serverId,
            name = name,
            status = status,
            uploaded = uploaded
        )
    }

    /**
     * Unlike getGISFeatureAttributes, the first name that resolves to a layer is used. Null, with
     * an error logged, when no name resolves or the layer has no URL.
     */
    private fun getMapLayerAndUrl(names: List<String>): Pair<MapLayer, String>? {
        // The List of names that we receive may have both the code and alias names of an entity
        // Iterate over the list until we find a matching map layer
        val mapLayer = names.firstNotNullOfOrNull {
            getMapLayer(it)
        } ?: run {
            errorLog("Failed to find map layer for names: $names")
            return null
        }

        val url = getLayerUrl(mapLayer) ?: run {
            errorLog("Failed to find layer URL for names: $names")
            return null
        }

        return mapLayer to url
    }


    /**
     * Queries the service for the feature's attachments and reconciles the local cache with them
     * by attachment id: cached entries missing from the service are removed, renamed ones take the
     * service name and new ones are added. The service list is returned, carrying the query's
     * error code when it failed.
     */
    suspend fun getGISFeatureAttachments(
        names: List<String>,
        featureId: String
    ): ListResult<FeatureAttachment> {
        val mapLayerAndUrl = getMapLayerAndUrl(names)
        if (mapLayerAndUrl == null) {
            // When no layer or URL is found, an empty result with this error key is returned and
            // the cache is not touched.
            return ListResult<FeatureAttachment>().apply {
                error("GIS_FEATURE_DETAIL_FAILED_TO_QUERY_ATTACHMENTS")
            }
        }

        val mapLayer = mapLayerAndUrl.first
        val layerUrl = mapLayerAndUrl.second

        // The names sent to the helper are the aliases of the layer's entity type, the aliases of
        // every given name, then the given names themselves; duplicates are kept.
        val entryNames = mutableListOf<String>()

        configDatabase.cWAssetAliasesQueries.findAliasNamesByAssetName(mapLayer.entitytype)
            .executeAsList()
            .mapNotNull { it.aliasName }
            .let { entryNames.addAll(it) }

        names.forEach {
            configDatabase.cWAssetAliasesQueries.findAliasNamesByAssetName(it)
                .executeAsList()
                .mapNotNull { it.aliasName }
                .let { entryNames.addAll(it) }
        }

        entryNames.addAll(names)

        val result = mapHelperInterface.queryFeatureAttachments(
            featureId,
            layerUrl,
            entryNames
        )

        val featureAttachments = result.list

        // featureId must be a decimal number or toLong throws; first() takes one snapshot of the
        // cached attachments flow.
        val cachedAttachments =
            featureAttachmentRepository.getFeatureAttachments(featureId.toLong()).first()

        // Attachments on the service that are not yet in the local cache
        val newAttachments = featureAttachments.filter { serviceAttachment ->
            cachedAttachments.none {
                // A cached entry with a null or malformed serverId is never valid, so it never
                // matches and is neither removed nor renamed here.
                val atId = FeatureAttachmentServerId(it.serverId ?: "")
                atId.isValid && atId.attachmentId == serviceAttachment.id
            }
        }

        // Only cached entries with a valid server id can be removed; locally created entries
        // without one survive.
        val removableAttachments = cachedAttachments.filter { attachment ->
            val aLongId = FeatureAttachmentServerId(attachment.serverId ?: "")
            aLongId.isValid && featureAttachments.none { serviceAttachment ->
                serviceAttachment.id == aLongId.attachmentId
            }
        }

        // Removal runs before renames and additions, so removed entries cannot be renamed
        // afterwards.
        featureAttachmentRepository.removeAttachmentAndFileEntries(
            removableAttachments
        )

        // Identify attachments that have been renamed. A rename is an attachment present
        // in the service under a name that differs from the cached one.
        val renamedAttachments = featureAttachments.mapNotNull { serviceAttachment ->
            val cachedAttachment = cachedAttachments.firstOrNull {
                val atId = FeatureAttachmentServerId(it.serverId ?: "")
                atId.isValid && atId.attachmentId == serviceAttachment.id
            }

            // If the cached name differs from the service name, the attachment was renamed.
            if (cachedAttachment != null && cachedAttachment.name != serviceAttachment.name) {
                // Example: cached entry with attachment id 5 named a.jpg and service attachment 5
                // named b.jpg gives a pair, and the entry is renamed to b.jpg.
                cachedAttachment to serviceAttachment
            } else {
                null
            }
        }

        // Rename any attachments that are found in the cache, but the names do not match
        // up with the names given in the previous GIS queries
        renamedAttachments.forEach { (cachedAttachment, serviceAttachment) ->
            info(
                "Syncing renamed attachment: ${cachedAttachment.name} -> ${serviceAttachment.name} " +
                        "(ID: ${serviceAttachment.id})"
            )
            // The stored status text is parsed with Status.valueOf, which throws
            // IllegalArgumentException when it is not a Status name; the other fields are kept
            // from the cached entry.
            featureAttachmentRepository.updateFeatureAttachmentEntry(
                fileGlobalId = cachedAttachment.fileGlobalId,
                relatedItemInternalId = cachedAttachment.relatedItemInternalId,
                serverId = cachedAttachment.serverId.toString(),
                name = serviceAttachment.name,
                status = Status.valueOf(cachedAttachment.status),
                uploaded = cachedAttachment.uploaded
            )
        }

        // Add any entries that need to be synced to the local database
        newAttachments.forEach {
            // The service attachment id becomes the entry's server id.
            featureAttachmentRepository.addFeatureAttachmentEntry(
                serverId = it.id,
                featureId = featureId.toLong(),
                layerName = mapLayer.gisLayerName ?: "",
                contentType = it.contentType,
                fileName = it.name,
                fileSize = it.size
            )
        }

        // The list is returned as given by the service even when the query reported an error; the
        // error code is attached below.
        val finalResult = ListResult(featureAttachments)

        if (!result.ok) {
            finalResult.error(result.errorCode)
        }

        return finalResult
    }



    /**
     * Classification id that matches every map layer in isMapLayerForCurrentClassification.
     */
    private companion object {
        const val ALL_ACTIVITY_TYPES = "ALL_ACTIVITY_TYPES"
    }

    /**
     * These wrappers convert the related item id to a Long before delegating, so a non-numeric id
     * throws NumberFormatException.
     */
    fun findLocalGisAttachmentsByRelatedItemId(
        attachmentRelatedInternalId: String,
        serverId: String
    ): Flow<List<AttachmentDomainModel>> {
        info("Finding local GIS attachments" +
            " for RelatedItemId: $attachmentRelatedInternalId, serverId: $serverId")
        val cachedAttachment =
            featureAttachmentRepository.findLocalGisAttachmentsByRelatedItemId(
                attachmentRelatedInternalId.toLong(),
                serverId)

        return cachedAttachment
    }

    fun findUpdatedGisAttachmentsByRelatedItemId(
        attachmentRelatedInternalId: String,
        defaultAttachmentId: String
    ): Flow<List<AttachmentDomainModel>> {
        info("Finding local GIS attachments" +
            " for RelatedItemId: $attachmentRelatedInternalId, serverId: != $defaultAttachmentId")
        val cachedAttachment =
            featureAttachmentRepository.findUpdatedGisAttachmentsByRelatedItemId(
                attachmentRelatedInternalId.toLong(),
                defaultAttachmentId)

        return cachedAttachment
    }

    /**
     * An active value of 1 is passed by default.
     */
    fun findActiveAttachmentsByRelatedItemIdAndStatus(
        attachmentRelatedInternalId: String,
        active: Long = 1
    ): Flow<List<AttachmentDomainModel>> {
        val cachedAttachment =
            featureAttachmentRepository.findAttachmentsByRelatedInternalIdAndActive(
                attachmentRelatedInternalId.toLong(),
                active)

        return cachedAttachment
    }

    fun deleteLocalGISAttachmentsAndFilesByInternalId(
        attachmentRelatedInternalId: String,
        serverId: String
    ) {
        featureAttachmentRepository.deleteLocalGISAttachmentsAndFilesByInternalId(
            attachmentRelatedInternalId.toLong(),
            serverId
        )
    }

    /**
     * Pairs the map label with the numeric attachment id in the stored server id form that
     * downloadGISFeatureAttachments parses back into label and attachment id; a non-numeric
     * serverId throws.
     */
    fun toDBServerId(mapLabel: String, serverId: String): String {
        val attachmentServerId = FeatureAttachmentServerId(
            mapLabel,
            serverId.toLong()
        )

        return attachmentServerId.toDbServerId()
    }

    /**
     * Looks the layer up by label and builds its URL; null when no layer is found.
     */
    fun getLayerUrl(mapLabel: String): String? {
        val mapLayer = getMapLayer(mapLabel)
        return if (mapLayer != null) {
            getLayerUrl(mapLayer)
        } else {
            null
        }
    }

    /**
     * The attachment must already be cached: its server id supplies the map label and the
     * attachment id. Returns null at every failed step, else a channel over the downloaded bytes.
     */
    suspend fun downloadGISFeatureAttachments(attachmentInternalId: Long): ByteReadChannel? {
        val cachedAttachment =
            featureAttachmentRepository.findAttachmentByInternalId(attachmentInternalId)
        if (cachedAttachment == null) {
            warn("Attachment should be saved to DB before executing downloadGISFeatureAttachments function")
            return null
        }

        val serverId = cachedAttachment.serverId ?: ""

        val attachmentServerId =
            FeatureAttachmentServerId(serverId)
        // A server id not in the stored label-and-id form cannot locate the layer, so nothing is
        // downloaded.
        if (!attachmentServerId.isValid) {
            warn("Attachment serverId or labelName is not in the correct format")
            return null
        }
        // A label that resolves to no layer, or a layer without a URL, falls through to the final
        // return null.
        val mapLayer = getMapLayer(attachmentServerId.mapLabel)

        if (mapLayer != null) {
            val layerUrl = getLayerUrl(mapLayer)
            if (layerUrl != null) {
                // Alias names of the layer's entity type (or its label), followed by the label itself
                val cwAssetAliasesQueries =
                    configDatabase.cWAssetAliasesQueries
                val aliasNames = mutableListOf<String>().apply {
                    addAll(
                        cwAssetAliasesQueries.findAliasNamesByAssetName(
                            mapLayer.entitytype ?: attachmentServerId.mapLabel
                        )
                            .executeAsList().mapNotNull {
                                it.aliasName
                            }
                    )
                    add(attachmentServerId.mapLabel)
                }

                val result = mapHelperInterface.downloadFeatureAttachment(
                    cachedAttachment.relatedItemInternalId,
                    attachmentServerId.attachmentId,
                    layerUrl,
                    aliasNames
                )
                // A download without data gives null rather than an empty channel.
                return if (result.data != null) {
                    ByteReadChannel(result.data!!)
                } else {
                    null
                }
            }
        }
        return null
    }

    fun isLayerVisible(
        key: String,
        defaultVisible: Boolean,
        isGraphicLayer: Boolean = false
    ): Boolean {
        // Graphic layers never have stored preferences, since saveLayerPreference skips them, so
        // their default is returned directly.
        if (isGraphicLayer) return defaultVisible

        var visible = defaultVisible
        // The preference is read under the current application; with no application set
        // getUserPreference gives null and the default stands.
        val pref = getUserPreference(
            GlobalState.currentApplicationId,
            PREF_LAYER_VISIBLE_PREFIX + key
        )
        if (pref != null) {
            // toBoolean is true only for "true" in any letter case; any other stored text turns
            // the layer off.
            visible = pref.preference_value.toBoolean()
        }
        return visible
    }

    /**
     * Same lookup as isLayerVisible, without the graphic layer shortcut.
     */
    fun isLayerSearchable(key: String, defaultSearchable: Boolean): Boolean {
        var searchable = defaultSearchable
        val pref = getUserPreference(
            GlobalState.currentApplicationId,
            PREF_LAYER_SEARCHABLE_PREFIX + key
        )
        if (pref != null) {
            searchable = pref.preference_value.toBoolean()
        }
        return searchable
    }

    /**
     * Walks up from the layer's parent to the top and fails on the first ancestor that is not
     * searchable; the child's own flag is not checked. For A containing B containing C, a call for
     * C checks B, then A; a top-level layer gives true.
     */
    fun isParentSearchable(layers: List<MapLayerSelectionModel>, childLayerId: String): Boolean {
        var parent = hasParent(layers, childLayerId)
        while (parent != null) {
            if (!parent.isSearchable) {
                return false
            }
            // Each step searches the whole tree again from the top for the parent of the current
            // ancestor.
            parent = hasParent(layers, parent.layerId)
        }
        return true
    }

    /**
     * Depth-first search that returns the direct parent of the child id; when the id appears under
     * several parents, the first in list order wins.
     */
    private fun hasParent(
        layers: List<MapLayerSelectionModel>,
        childLayerId: String
    ): MapLayerSelectionModel? {
        for (potentialParent in layers) {
            if (potentialParent.children.any { it.layerId == childLayerId }) {
                return potentialParent
            }

            // Searching the children finds parents nested at any depth.
            val parent = hasParent(potentialParent.children, childLayerId)
            if (parent != null) {
                return parent
            }
        }
        return null
    }

    /**
     * False when no classification is current, the layer id is null or empty, or the
     * classification is not cached.
     */
    fun isMapLayerForCurrentClassification(mapLayerId: String?): Boolean {
        val currentClassificationId = GlobalState.currentClassificationId ?: return false

        if (mapLayerId.isNullOrEmpty()) {
            return false
        }

        val classification = configCacheInterface.domainItemClassificationCache.get(currentClassificationId)
        if (classification == null) {
            return false
        }

        // The all-activity classification accepts every layer id.
        if (classification.id == ALL_ACTIVITY_TYPES) {
            return true
        }

        // Otherwise the layer must be the one named by the classification's form definition; a
        // missing definition gives false.
        val formDefinitionId = classification.formDefinition.toString()
        val definition = configCacheInterface.formDefinitionsCache.get(formDefinitionId)
        return mapLayerId == definition?.maplayer_id
    }

    /**
     * Only asset classifications can have a GIS filter; the stored value under the current
     * classification id is "-1" when none is chosen.
     */
    fun isGisFilterSelected(): Boolean {
        if (!GlobalState.isAssetClassification()) {
            return false
        }

        return userPreferences.getStringPref(GlobalState.currentClassificationId!!) != "-1"
    }

    /**
     * Maps a CityWorks classification id to its map layer id; case, case task and case violation
     * classifications all give the case layer id, and any other id gives an empty string.
     */
    fun getMapLayerId(classificationId: String): String {
        return when (classificationId) {
            InspectionConfigurations.inspectionClassificationId -> InspectionConfigurations.inspectionMapLayerId
            WorkOrderConfigurations.workorderClassificationId -> WorkOrderConfigurations.workorderMapLayerId
            ServiceRequestConfigurations.serviceRequestClassificationId -> ServiceRequestConfigurations.serviceRequestMapLayerId
            CaseConfigurations.caseClassificationId -> CaseConfigurations.caseMapLayerId
            CaseTaskConfigurations.caseTaskClassificationId -> CaseConfigurations.caseMapLayerId
            CaseViolationConfigurations.caseViolationClassificationId -> CaseConfigurations.caseMapLayerId
            else -> ""
        }
    }


    fun saveLayerPreferences(scope: CoroutineScope, mapLayerSelectionModels: Collection<MapLayerSelectionModel>) {
        // One coroutine walks the models, and each saveLayerPreference call launches its own
        // writes, so nothing waits for the writes to finish.
        scope.launch {
            mapLayerSelectionModels.forEach { saveLayerPreference(scope, it) }
        }
    }

    fun saveLayerPreference(scope: CoroutineScope, mapLayerSelectionModel: MapLayerSelectionModel) {
        // Selections made while a GIS filter is active are not stored, so the user's own choices
        // return once the filter is cleared.
        if (isGisFilterSelected()) {
            return // Don't persist user selections while GIS Filter is ACTIVE
        }

        if (mapLayerSelectionModel.isGraphicLayer) {
            return // Current POLICY - don't persist graphic layers
        }

        // Persist layers AND their attributes
        scope.launch {
            // Visibility and searchability are written as two separate preferences; with no
            // current application the !! throws inside the launched coroutine.
            insertOrUpdateUserPreference(GlobalState.currentApplicationId!!,
                preferenceName = PREF_LAYER_VISIBLE_PREFIX + mapLayerSelectionModel.layerId, value = mapLayerSelectionModel.isVisible)

            insertOrUpdateUserPreference(GlobalState.currentApplicationId!!,
                preferenceName = PREF_LAYER_SEARCHABLE_PREFIX + mapLayerSelectionModel.layerId, value = mapLayerSelectionModel.isSearchable)
        }
    }

    fun getBasemapListItems(
        selectedBaseMapLayerId: String?,
    ): List<BasemapListItem> {
        // Online definitions are keyed by basemap URL so each layer's tiled service URL can be
        // checked with one map lookup.
        val allOnlineBasemapDefinitions = queryAllOnlineBasemapDefinition().associateBy { it.basemapurl }
        // Only base layers whose tiled service URL has an online basemap definition are listed.
        val baseLayers = moduleMapLayerSelections.filter {
            it.maplayer?.getMapLayerType() == MapLayerType.Base &&
                    allOnlineBasemapDefinitions[it.maplayer?.getTiledServiceUrl()] != null
        }


        return baseLayers.map {
            // isOnlineMap is always true because the filter above already required a matching
            // online basemap definition.
            BasemapListItem(
                displayName = it.maplayer?.gisLayerName ?: "",
                value = it.maplayer?.id.toString(),
                isOnlineMap = true,
                isSelected = selectedBaseMapLayerId == it.maplayer?.id
            )
        }
    }


    /**
     * No module id means no preference; otherwise the row is looked up by module id and preference
     * name.
     */
    fun getUserPreference(moduleId: String?, preferenceName: String): User_Preference? {
        if (moduleId == null) {
            return null
        }

        return DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.user_PreferenceQueries.selectByModuleIdAndPrefName(
                moduleId,
                preferenceName
            )
        )
    }
    
    /**
     * Updates the user preference for selected basemap
     */
    suspend fun updateBasemapUserPreference(mapLayerId: String) {
        // Nothing is saved when no user id is available.
        credentials.getUserId() ?: return
                    
        // Save to module-specific preference
        val currentModuleId = GlobalState.currentApplicationId ?: "-1"
        
        // The choice is written under the current module, or "-1" when none is set, and again
        // under "-1"; with no current module both writes go to the same row.
        userPreferenceRepository.insertOrUpdateUserPreference(
            currentModuleId,
            "PREF_BASEMAP",
            mapLayerId)
                    
        // Also save to -1
        userPreferenceRepository.insertOrUpdateUserPreference(
            "-1",
            "PREF_BASEMAP",
            mapLayerId)
    }
    
    /**
     * Gets basemap user preferences.
     */
    private suspend fun getBasemapUserPreferences(): List<User_Preference>? {
        // Returns null when no user id is available.
        credentials.getUserId() ?: return null
        
        // Query the current module
        val userPreferences = userPreferenceRepository.queryUserPreference(
            GlobalState.currentApplicationId ?: "-1",
            "PREF_BASEMAP"
        )
        
        // Only the current module's rows are read (or "-1" when no module is set); the "-1" copy
        // is not used as a fallback for a module with no row of its own.
        return userPreferences
    }
    
    /**
     * Gets the already selected basemap value
     */
    suspend fun getAlreadySelectedBasemapValue(): String? {
        // Null when no user id is available or no basemap preference row exists.
        val basemapPrefs = getBasemapUserPreferences()
        return basemapPrefs?.firstOrNull()?.preference_value
    }


    /* Returns null if no default base map exists. If no set-up base map is found, falls back to the first base layer,
    but only if that layer has no associated WebMap. */
    fun getDefaultBaseMapLayerDomainModel() : MapLayerDomainModel? {
        // Example: selections [X base from a web map, Y base without one] with no matching online
        // definitions give null, because the fallback loop stops at X.
        var baseMapDomainModel: MapLayerDomainModel? = null

        // Using a map for quick access
        val basemapLayerDefinitionMap = queryAllOnlineBasemapDefinition().associateBy { it.basemapurl }

        // See if a base map meant to be a base map was set up
        for (mapLayer in moduleMapLayerSelections ) {
            val domainBaseMap: MapLayerDomainModel? = mapLayer.maplayer
            val basemapLayerDefinition = domainBaseMap?.getTiledServiceUrl()?.let { basemapLayerDefinitionMap[it] }
            if(domainBaseMap != null && MapLayerType.Base == domainBaseMap.getMapLayerType() && basemapLayerDefinition != null) {
                baseMapDomainModel = domainBaseMap
                break
            }
        }

        //If no base map was set up, we fall back to the first base layer, unless it comes from a webmap
        if(baseMapDomainModel == null) {
            // The order of moduleMapLayerSelections decides which layer is found first in both
            // loops.
            for(mapLayer in moduleMapLayerSelections) {
                if(  MapLayerType.Base == mapLayer.maplayer?.getMapLayerType()) {
                    if (mapLayer.maplayer?.webMapId == null) {
                        baseMapDomainModel = mapLayer.maplayer
                    }
                    break
                }
            }
        }
        return baseMapDomainModel
    }

    /**
     * tempDb selects the temp config database instead of the main one.
     */
    fun queryOnlineBasemapDefinition(tempDb:Boolean = false,basemapUrl: String) =
        DatabaseUtil.safeExecuteAsOneOrNull((if(tempDb) configTempDatabase else configDatabase).onlineBaseMapDefinitionQueries.selectByBasemapUrl(basemapUrl))

    private fun queryAllOnlineBasemapDefinition(tempDb:Boolean = false) =
        (if(tempDb) configTempDatabase else configDatabase).onlineBaseMapDefinitionQueries.selectAll().executeAsList()


    /**
     * Builds the graphic overlay display items for the viewable work order detail map layers
     * of the current application.
     */
    suspend fun getGraphicOverlayDisplayItems(): List<GraphicOverlayDisplayItem> {
        // Runs on the Default dispatcher; only viewable work order detail layers of the current
        // application are used.
        return withContext(Dispatchers.Default) {
            val mapLayerSelections = getMapLayerSelections(
                GlobalState.currentApplicationId,
                MapLayerType.WorkOrderDetail,
                true
            )
            val graphicDisplayItems = arrayListOf<GraphicOverlayDisplayItem?>()
            mapLayerSelections.forEach { mapLayerSelection ->
                val layerUrl = mapLayerSelection.maplayer?.getLayerUrl()
                var geometryType : String? = null

                var rendererJson: String? = null
                // Built-in renderers are chosen by layer id, or for E-Builder layers by map
                // service id, taking the first matching branch; with a built-in renderer
                // geometryType stays null, so the fallback renderer is the circle.
                if (mapLayerSelection.maplayer?.id ==
                    CaseConfigurations.caseMapLayerId) {
                        rendererJson = CaseRenderer.renderer

                } else if (mapLayerSelection.maplayer?.id ==
                    CaseConfigurations.caseMapLayerId) {

                    rendererJson = CaseTaskRenderer.renderer

                } else if (mapLayerSelection.maplayer?.id ==
                    CaseConfigurations.caseMapLayerId) {
                        rendererJson = CaseViolationRenderer.renderer

                } else if (mapLayerSelection.maplayer?.id ==
                    InspectionConfigurations.inspectionMapLayerId) {
                        rendererJson = InspectionRenderer.renderer

                } else if (mapLayerSelection.maplayer?.id ==
                    WorkOrderConfigurations.workorderMapLayerId) {
                    rendererJson = WorkOrderRenderer.renderer

                } else if (mapLayerSelection.maplayer?.id ==
                    ServiceRequestConfigurations.serviceRequestMapLayerId) {
                        rendererJson = ServiceRequestRenderer.renderer

                } else if (mapLayerSelection.maplayer?.mapService?._id ==
                    EbuilderMapLayerInfo.activityMapServiceId) {
                    rendererJson = ActivityRenderer.renderer

                } else if (mapLayerSelection.maplayer?.mapService?._id ==
                    EbuilderMapLayerInfo.applicationMapServiceId) {
                    rendererJson = ApplicationRenderer.renderer

                } else {
                    // Other layers take the renderer and geometry type from the cached feature
                    // layer definition; the !! throws when the layer has no URL.
                    val featureLayerDefinition =
                        getFeatureLayerDefinitionForUrlAndWebMapId(layerUrl!!, null)
                    if (featureLayerDefinition != null) {
                        geometryType = featureLayerDefinition?.geometrytype
                        rendererJson = featureLayerDefinition.renderer
                    } else {
                        errorLog("Cannot find feature layer definition for '$layerUrl'")
                        // A layer with no definition is logged and skipped.
                        return@forEach // continue
                    }
                }

                // An empty or missing renderer becomes an empty string, which the fallback
                // renderer is meant to replace.
                val rendererJsonString = getRendererJsonString(rendererJson)
                val graphicDisplayItem = GraphicOverlayDisplayItem(
                    rendererJsonString,
                    getFallbackRendererJson(geometryType),
                    layerUrl?:"",
                    mapLayerSelection
                )
                graphicDisplayItems.add(graphicDisplayItem)
            }
            return@withContext graphicDisplayItems.filterNotNull()
        }
    }

    /**
     * True only for an E-Builder organisation; no organisation gives false.
     */
    suspend fun shouldShowApplicationLayer() : Boolean {
        val organisation = globalDataRepository.queryOrganisation()

        return organisation?.let {
            it.isEbuilderBackend()
        }  ?: false
    }


    /**
     * Same process as getGraphicOverlayDisplayItems for viewable application layers; only the
     * E-Builder application layer has a built-in renderer.
     */
    suspend fun getApplicationGraphicOverlayDisplayItems(): List<GraphicOverlayDisplayItem> {
        return withContext(Dispatchers.Default) {
            val mapLayerSelectionSet = getMapLayerSelections(
                GlobalState.currentApplicationId,
                MapLayerType.Application,
                true
            )
            val graphicOverlays = ArrayList<GraphicOverlayDisplayItem>()
            for (mapLayerSelection in mapLayerSelectionSet) {
                val layerUrl = mapLayerSelection.maplayer?.getLayerUrl()
                var drawingInfoJson: String? = null
                var featureLayerDefinition: FeatureLayerDefinition? = null
                if (mapLayerSelection.maplayer?.id == EbuilderMapLayerInfo.applicationMapLayerId) {
                    drawingInfoJson = ApplicationRenderer.renderer
                } else {
                    // Every other layer needs a cached feature layer definition; the !! throws on
                    // a layer without a URL, and a missing definition skips the layer.
                    featureLayerDefinition =
                        getFeatureLayerDefinitionForUrlAndWebMapId(url = layerUrl!!, webmapId = null)
                    if (featureLayerDefinition == null) {
                        errorLog("Cannot find feature layer definition for '$layerUrl'")
                        continue
                    }
                    drawingInfoJson = featureLayerDefinition.renderer
                }
                val drawingInfo = getRendererJsonString(drawingInfoJson)
                val url = layerUrl ?: ""
                // The E-Builder layer has no definition, so its fallback is the circle renderer.
                val fallbackRenderer = getFallbackRendererJson(featureLayerDefinition?.geometrytype)
                val graphicOverlay = GraphicOverlayDisplayItem(drawingInfo, fallbackRenderer, url, mapLayerSelection)
                graphicOverlays.add(graphicOverlay)
            }
            graphicOverlays
        }
    }

    /**
     * Definitions are cached by URL and web map id; the first definition in the list is used and
     * an empty or missing list gives null.
     */
    private fun getFeatureLayerDefinitionForUrlAndWebMapId(url: String, webmapId: String?): FeatureLayerDefinition? {
        val featureLayerDefinitions = configCacheInterface.featureLayerDefinitionCache.get(Pair(url, webmapId))
        return featureLayerDefinitions?.getOrNull(0)
    }

    fun getAssociatedAssetRendererJson(): String {
        return getRendererJsonString(AssociatedAssetRenderer.renderer)
    }

    /**
     * The saved query renderer and the GIS filtered renderer are the same JSON.
     */
    fun getSavedQueryRendererJson(): String {
        return getRendererJsonString(gisFilteredRenderer)
    }

    fun getGisFilteredRendererJson(): String {
        return getRendererJsonString(gisFilteredRenderer)
    }

    /**
     * Null when the id is null or no domain item has that internal id.
     */
    fun getDomainItemData(domainItemId: Long?): DomainItemData? {
        var domainItemData: DomainItemData? = null
        if (domainItemId != null) {
            val domainItem = DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.domainItemQueries.findByInternalId(domainItemId)
            )

            if(domainItem != null) {
                domainItemData = domainItem.toDomainItemData()
            }
        }

        return domainItemData
    }
    /**
     * Maps each layer name to its CityWorks entity; names with no entity are left out, and an
     * exception for one name is logged without stopping the others.
     */
    fun getLayerNameToEntityUidFieldName(layerNames: List<String>): Map<String,CWEntityData> {
        val entityMap = mutableMapOf<String, CWEntityData>();
        layerNames.forEach { layerName ->
            try {
                val data = DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.cWEntityQueries.findEntityByLayerName(layerName)
                )
                if(data != null) {
                    entityMap.set(layerName, data.toCwEntityData())
                }
            }
            catch (ex: java.lang.Exception) {
                errorLog("could not find entity for layername " + layerName, ex)
            }
        }
        return entityMap
    }

    fun getEntityUidFieldForFeature(featureSubTypeValue : Any?, featureAssetTypeValue : Any?, mapLayer: MapLayer): String?{
        //get underlying layer entityType (then map to entityUidField)
        val gisLayerName = mapLayer.gisLayerName ?: ""
        // The entity of the layer's GIS layer name gives the fallback UID field; a null name is
        // looked up as an empty string.
        val underlyingLayerEntityUidField = getLayerNameToEntityUidFieldName(listOf(gisLayerName)).values.firstOrNull()?.entityUidField
        //check for subtypeId/assetTypeId match and get entityType (then map to entityUidField)
        val mapLayerSubtypes = getMapLayerSubtypes(mapLayer)
        // A subtype matches when its subtypeId equals the feature's subtype value as text and its
        // assetTypeId is the literal "NULL" or equals the feature's asset type as text. With
        // subtype 2 and asset type 5, a row (2, "NULL") matches and (2, "7") does not.
        val possibleMatch = mapLayerSubtypes.firstOrNull {
            it.subtypeId == featureSubTypeValue?.toString() && ( it.assetTypeId == "NULL" || it.assetTypeId == featureAssetTypeValue?.toString())
        }
        // The matched subtype's entity code gives the preferred UID field; no match gives an empty
        // code list and so null.
        val subtypeEntityUidField = getEntityCodeToEntityUidFieldName(listOfNotNull(possibleMatch?.entityType)).values.firstOrNull()?.entityUidField
        //use subtypeEntityUidField & fall back to underlyingLayerEntityUidField
        return subtypeEntityUidField ?: underlyingLayerEntityUidField
    }


    /**
     * Keyed by entity code instead of layer name, with the same per-code error handling as
     * getLayerNameToEntityUidFieldName.
     */
    fun getEntityCodeToEntityUidFieldName(entityCodes: List<String>): Map<String,CWEntityData> {
        val entityMap = mutableMapOf<String, CWEntityData>();
        entityCodes.forEach { code ->
            try {
                val data = DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.cWEntityQueries.findByEntityCode(code)
                )
                if(data != null) {
                    entityMap.set(code, CWEntityData(data.code, data.description, data.entityTableType, data.entityUidField, data.mapLayerName, data.module))
                }
            }
            catch (ex: java.lang.Exception) {
                errorLog("could not find entity for layername " + code, ex)
            }
        }
        return entityMap
    }

    /**
     * Subtype rows are found by the layer's _id.
     */
    fun getMapLayerSubtypes(mapLayer: MapLayer): List<MapLayerSubtype> {
        return configDatabase.mapLayerSubTypeQueries.selectByMapLayerId(mapLayer._id).executeAsList()
    }

    /**
     * Converts a domain item's custom fields into a GIS-style attribute map on the Default
     * dispatcher; a form definition with no cached attribute definitions gives an empty definition
     * list.
     */
    suspend fun getDomainItemAttributes(domainItemListItem: DomainItemListItem): Map<String,Any?> {
        return withContext(Dispatchers.Default) {
            val attributes = mutableMapOf<String, Any?>()
            val domainItemAttributeDefinitions =
                configCacheInterface.formDefinitionAttributeDefinitionsCache.get(domainItemListItem.formDefinition._id)?.values
                    ?: ArrayList()
            val constructedAttributes = runBlocking {
                domainItemAttributes(domainItemListItem, domainItemAttributeDefinitions)
            }
            // Known domain properties are keyed by their georest name, all others by column name
            constructedAttributes.values.forEach { customFieldData ->
                val domainProperty = DomainItemUtil.Property.fromString(customFieldData.getColumnName())
                if (domainProperty != DomainItemUtil.Property.unknown && !domainProperty.georestName.isNullOrEmpty()) {
                    attributes[domainProperty.georestName] = getAttributeValue(customFieldData)
                } else {
                    attributes[customFieldData.getColumnName()] = getAttributeValue(customFieldData)
                }
            }
            // The "__id" and "__selected" entries are added only when the fields did not already
            // supply them, with the item id and false.
            if (!attributes.containsKey("__id")) {
                attributes["__id"] = domainItemListItem.id
            }
            if (!attributes.containsKey("__selected")) {
                attributes["__selected"] = false
            }
            attributes.toMap()
        }
    }

    /**
     * Numbers, strings and booleans pass through, enums become their constant name, and any other
     * value, null included, becomes null.
     */
    private fun getAttributeValue(customFieldData: CustomFieldData): Any? {
        return when (val fieldValue = customFieldData.value) {
            is Long, is Int, is Double, is Float, is String, is Boolean -> fieldValue
            is Enum<*> -> fieldValue.name
            else -> null
        }
    }

    /**
     * A plain renderer for a layer whose own renderer is missing or unusable, chosen by the layer's
     * geometry type: a line for polylines, a fill for polygons and envelopes, a circle otherwise.
     */
    fun getFallbackRendererJson(geometryType: String?): String {
        val symbol = when (geometryType) {
            "esriGeometryPolyline" -> """{"type":"esriSLS","style":"esriSLSSolid","color":[0,99,163,255],"width":2}"""
            "esriGeometryPolygon", "esriGeometryEnvelope" ->
                """{"type":"esriSFS","style":"esriSFSSolid","color":[0,99,163,64],"outline":{"type":"esriSLS","style":"esriSLSSolid","color":[0,99,163,255],"width":1}}"""
            else -> """{"type":"esriSMS","style":"esriSMSCircle","color":[0,99,163,255],"size":8,"outline":{"type":"esriSLS","style":"esriSLSSolid","color":[255,255,255,255],"width":1}}"""
        }
        // The chosen symbol is wrapped in a simple renderer object.
        return """{"type":"simple","symbol":$symbol}"""
    }

    /**
     * Returns the "renderer" member of a drawing info object as JSON text, or an empty string when
     * the input is null or empty or has no such member.
     */
    fun getRendererJsonString(drawingInfoJson: String?): String {
        return if (drawingInfoJson.isNullOrEmpty()) {
            ""
        } else {
            // Invalid JSON throws from parseToJsonElement, and JSON that is not an object throws
            // IllegalArgumentException from jsonObject.
            kotlinx.serialization.json.Json.parseToJsonElement(drawingInfoJson).jsonObject["renderer"]?.toString()
                ?: ""
        }
    }

    /**
     * Maps alias names to asset names for every row found for the given layer names; when two rows
     * share an alias, the later row wins.
     */
    fun queryCwAssetNamesByLayerNames(layerNames: List<String>): Map<String, String> {
        val cwAssetAliases = mutableListOf<CWAssetAliases>()
        layerNames.forEach {
            cwAssetAliases.addAll(
                configDatabase.cWAssetAliasesQueries.findAssetNamesByLayerNames(it)
                    .executeAsList()
            )
        }
        val aliasToAssetName = mutableMapOf<String, String>()
        for (cwAssetAlias in cwAssetAliases) {
            // A row with a null alias or asset name is skipped by continue before any assignment
            // happens.
            aliasToAssetName[cwAssetAlias.aliasName ?: continue] = cwAssetAlias.assetName ?: continue
        }
        return aliasToAssetName
    }

    fun getGisFeatureItemQuickActions(isOpenInWebSupported: Boolean = false): QuickActions {
        val jsonString = QuickActionsGisFeatureItemConfig.buildConfig(
            isOpenInWebSupported = isOpenInWebSupported
        )
        // The configuration is built as JSON and decoded again; only its detail actions are
        // returned.
        val quickActionSettings = Json.decodeFromString<QuickActionConfig>(jsonString)

        return QuickActions(quickActionSettings.detailActions)
    }

    fun updateOfflineMapArea(
        id: String,
        dateUpdated: Long,
        size: Long,
        downloaded: Boolean,
        thumbnailPath: String?
    ) {
        // Nothing happens when no area has this id.
        val offlineMapArea = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.offlineMapAreaQueries.findById(id)
        )
        if (offlineMapArea != null) {
            // The updates run in one transaction so the area never shows the new date without its
            // thumbnail or size; display name, portal item and web map id are written back
            // unchanged.
            configDatabase.transaction {
                configDatabase.offlineMapAreaQueries.updateOfflineMapAreaById(
                    dateUpdated,
                    offlineMapArea.displayName,
                    offlineMapArea.portalItemId,
                    offlineMapArea.webMapId,
                    downloaded,
                    id
                )
                // A null path keeps the stored thumbnail.
                if (thumbnailPath != null) {
                    configDatabase.offlineMapAreaQueries.updateOfflineMapAreaThumbnail(
                        thumbnail = thumbnailPath,
                        _id = id
                    )
                }
                // A size of zero or less keeps the stored file size.
                if (size > 0) {
                    configDatabase.offlineMapAreaQueries.updateOfflineMapAreaFileSize(
                        size = size,
                        _id = id
                    )
                }
            }
        }
    }

    fun getOfflineMapAreasFlow(): Flow<List<OfflineMapArea>> {
        // SQLDelight re-runs the query and emits a new list whenever the table changes, mapping
        // rows on the Default dispatcher.
        return configDatabase.offlineMapAreaQueries.selectAll()
            .asFlow().mapToList(Dispatchers.Default)
    }

    suspend fun getOfflineMapAreas(
        webMapId: String? = null
    ): List<OfflineMapArea> = withContext(Dispatchers.Default) {
        selectOfflineMapAreas(webMapId)
    }

    fun findGisQueriesById(
        queryId: Long
    ): CWSavedQueries? {
        return workDatabase.cWSavedQueriesQueries.findDownloadedQueriesById(queryId = queryId)
            .executeAsOneOrNull()
    }

    /**
     * Returns the leading word before the first "(" of the saved query, so "WorkOrder(Status =
     * 'OPEN')" gives WorkOrder; null when the query is not found or does not start with a word
     * followed by "(".
     */
    fun findEntityTypeByGisQueryId(queryId: Long): String? {
        return findGisQueriesById(queryId)?.let { gisSavedQuery ->
            // The entity type is the leading word before the first "(" of the saved query
            val entityTypeKey = "^(\\w+)\\("
            val entityTypeValue = Regex(entityTypeKey).find(input = gisSavedQuery.query.toString())?.groupValues?.getOrNull(1)
            entityTypeValue
        }
    }

    /**
     * Every config row with this client id is updated, storing 1 for enabled and 0 for disabled,
     * on the IO dispatcher.
     */
    suspend fun updateWebMapEnabled(
        clientId: String,
        enabled: Boolean
    ): QueryResult<Long> = withContext(Dispatchers.IO) {
        configDatabase.application_WebMapConfigQueries.updateWebMapEnabledByClientId(
            if (enabled) 1L else 0L,
            clientId,
        )
    }
}
