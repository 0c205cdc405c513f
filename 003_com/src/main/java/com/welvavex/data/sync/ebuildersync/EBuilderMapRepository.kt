/*
 * Synchronises map configuration for the current project into the local config database.
 * fetchAndStoreMapConfig asks the GIS API for map configurations and the eBuilder API for user
 * roles. It keeps the maps the user may see plus the default map, downloads each webmap from its
 * ArcGIS portal, stores the resulting map services and layers, and then replaces the project's
 * webmap config rows. fetchAndStoreMapData reads those rows back to fill in titles and thumbnails,
 * so it only finds work once the config has been stored. Both API clients are built from keys
 * derived from the organisation and the current credentials.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.MappingOf
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.esri.ApiConfiguration
import com.welvavex.data.repository.map.esri.ArcGISApiInterface
import com.welvavex.data.repository.map.esri.WebMapApiError
import com.welvavex.data.repository.map.esri.Webmap
import com.welvavex.data.repository.map.esri.WebmapDownloadResult
import com.welvavex.data.repository.util.MapLayerUtils
import com.welvavex.data.repository.util.toLong
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface
import com.welvavex.kmp.ebuilder.gis.api.models.MapConfig
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.Organisation
import tables.apps.Application_WebMapConfig
import tables.apps.SelectDistinctWebmapIdsByApplicationId
import tables.map.MapLayer
import tables.map.MapService
import unnamed.tokenStoreForMap
import com.welvavex.kmp.ebuilder.api.ApiConfiguration as EbuilderApiConfiguration
import com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration as EbuilderGisApiConfiguration

/**
 * Credentials supply the user, account, project and session values that gate every sync, and the
 * dispatcher is where each public suspend method runs its work.
 */
class EBuilderMapRepository (
    internal val globalDataRepository: GlobalDataRepositoryInterface,
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
    internal val mapHelper: MapHelperInterface,
) : KoinComponent, EBuilderMapRepositoryInterface, DbClient {

    /**
     * Target of every write made here: map services, map layers and per-project webmap config
     * rows.
     */
    internal val configDatabase: ConfigDatabase by injectDB()
    internal val workDatabase: WorkDatabase by injectDB()

    /**
     * For access to GIS api. Automation url is used when available, and falls back to organisation.gisUrl
     */
    internal val gisApi by MappingOf(
        {
            // Blocks the calling thread until the organisation is loaded; a null organisation
            // turns each of its fields into an empty string in the key.
            val organisation: Organisation? = runBlocking { globalDataRepository.organisation() }
            // Session id and user name are part of the key, so the key differs whenever either of
            // them differs.
            ServiceMappingKey(
                GlobalState.AUTOMATION_CONSTRUCT_URL
                    ?: organisation?.gisUrl
                    ?: "",
                organisation?.tenant ?: "",
                credentialsService.userName ?: "",
                credentialsService.sessionId ?: ""
            )
        },
        {
            // The geolocation path is appended to the key's baseUrl, so a base without a trailing
            // slash yields a base followed by "/api/geolocation/".
            val config = EbuilderGisApiConfiguration("${it.baseUrl}/api/geolocation/")
            get<EbuilderGisApiInterface> { parametersOf(config, credentialsService) }
        },
    )
    /**
     * Unlike gisApi, this client always uses the organisation url, with no automation override.
     */
    private val ebApi by MappingOf(
        {
            val organisation: Organisation? = runBlocking { globalDataRepository.organisation() }
            ServiceMappingKey(
                organisation?.url ?: "",
                organisation?.tenant ?: "",
                credentialsService.userName ?: "",
                credentialsService.sessionId ?: ""
            )
        }, {
            val config = EbuilderApiConfiguration("${it.baseUrl}/ws/ebRestAPI.svc/")
            get<EbuilderApiInterface> { parametersOf(config, credentialsService) }
        }
    )

    /**
     * Resolves a fresh ArcGIS client from Koin for the given share url; nothing here keeps it
     * between calls.
     */
    private fun getWebmapApi(mapShareUrl: String): ArcGISApiInterface {
        val config = ApiConfiguration(mapShareUrl)
        return get<ArcGISApiInterface> { parametersOf(config) }
    }

    /**
     * Returns without writing anything when either client is null or the user, account or project
     * id is missing. Only when both API calls succeed with non-null bodies and a default map
     * exists does it reach the database.
     */
    override suspend fun fetchAndStoreMapConfig() =
        withContext(dispatcher) {
            val gisApi = gisApi ?: return@withContext
            val ebApi = ebApi ?: return@withContext
            val userId = credentialsService.userId ?: return@withContext
            val accountId = credentialsService.accountId ?: return@withContext
            val projectId = credentialsService.projectId ?: return@withContext

            // This project id value is skipped entirely, so no map config is fetched or replaced
            // for it.
            if (projectId == "ALL_ACTIVITY_TYPES") return@withContext

            // Download map config and user roles
            val mapsConfigResponse = tryCallApi { gisApi.mapConfigRequest(userId) }
            val userRolesResponse = tryCallApi { ebApi.userRolesRequest(userId, accountId) }
            if (mapsConfigResponse.isSuccessful && userRolesResponse.isSuccessful) {
                val mapsConfig = mapsConfigResponse.body() ?: return@withContext
                val userRoles = userRolesResponse.body() ?: return@withContext
                // Without a default map the whole sync stops, even if other maps would pass the
                // role filter.
                val defaultMap = mapsConfig.firstOrNull { it.isDefault() } ?: return@withContext

                // Only roles held in the current project count; the same role in another project
                // does not unlock a map.
                val userRoleIds = userRoles.filter {
                    it.projectId == projectId
                }.map { it.roleId }.toSet()

                // maps allocated to one of the user's roles, or to no role at all, plus the default map
                val maps: Set<MapConfig> = (mapsConfig.filter { item ->
                    item.roles?.any { it.roleId in userRoleIds } == true  ||
                        item.roles?.isEmpty() == true
                } + defaultMap).toSet()
                // Maps whose roles list is null are excluded, because the check compares to true,
                // while an empty list counts as open to everyone. toSet then drops the default map
                // if it is equal to one already kept.
                val webmapConfigs = maps.map { webmapConfig ->
                    val webmapid = webmapConfig.webMapID
                    // With a share url of the form "P/sharing/rest/content/items", portalUrl
                    // becomes "P" and webShareUrl becomes "P/sharing/rest/content/items/". The
                    // trailing slash is added back for the client's base url.
                    val portalUrl =
                        webmapConfig.webShareUrl.removeSuffix("/sharing/rest/content/items")
                    val webShareUrl =
                        portalUrl.let { if (it.endsWith("/")) it else "$it/" } + "sharing/rest/content/items/"
                    val appId = webmapConfig.appId
                    // A token is requested only for maps that carry an appId; otherwise an empty
                    // string is sent. The store may still return null, in which case no token is
                    // passed.
                    val token = if (appId.isNullOrEmpty()) "" else tokenStoreForMap(
                        credentialsService
                    )?.accessToken
                    val webMapApi = getWebmapApi(webShareUrl)
                    val webMap =
                        tryCallApi {
                            webMapApi.getWebmapData(
                                webmapConfig.webMapID,
                                token = token
                            )
                        }.body()

                    // A null body drops the map from the result through filterNotNull, so it gets
                    // no config row after the replace below.
                    if (webMap == null) {
                        null
                    } else {
                        // Log the received webmap
                        info(webMap.toString())
                        val downloadResult = getWebmapDownloadResult(webMap, webmapId = webmapid)
                        // webmaps that are missing or not permitted are stored as disabled
                        val webMapEnabled =
                            downloadResult !is WebmapDownloadResult.ItemNotFoundError && downloadResult !is WebmapDownloadResult.InsufficientPermissionsError
                        val webmapData = (downloadResult as? WebmapDownloadResult.Success)?.webmap

                        // Keyed by string, so each key keeps one service across all layers passed
                        // to addLayer for this webmap.
                        val mapServices = mutableMapOf<String, MapService>()
                        val mapLayers = mutableListOf<MapLayer>()
                        webmapData?.operationalLayers?.forEach { layer ->
                            MapLayerUtils.addLayer(
                                webmapId = webmapid,
                                mapServices = mapServices,
                                allMapLayers = mapLayers,
                                layer = layer
                            )
                        }

                        // Services and layers are written per map outside the transaction below,
                        // so they are kept even if a later step fails.
                        mapServices.values.forEach { mapService ->
                            configDatabase.mapServiceQueries.insertInto(mapService)
                        }
                        mapLayers.forEach { mapLayer ->
                            configDatabase.mapLayerQueries.insertInto(mapLayer)
                        }
                        // A blank map name falls back to a label built from the webmap id.
                        Application_WebMapConfig(
                            projectId,
                            null,
                            null,
                            webMapEnabled.toLong(),
                            webmapConfig.webMapID,
                            portalUrl,
                            appId,
                            webmapConfig.mapName.ifBlank { "webmapId: ${webmapConfig.webMapID}" },
                            null
                        )
                    }
                }
                    .filterNotNull()

                // Delete and insert share one transaction, so the project's rows are fully
                // replaced. If every webmap download returned null, the project ends with no rows.
                configDatabase.application_WebMapConfigQueries.transaction {
                    configDatabase.application_WebMapConfigQueries.deleteByApplicationId(projectId)
                    webmapConfigs.forEach { webMapConfig ->
                        configDatabase.application_WebMapConfigQueries.insertOrReplace(
                            webMapConfig
                        )
                    }
                }
            }
        }

    /**
     * Depends on rows written by fetchAndStoreMapConfig; with none stored for the project the loop
     * does nothing.
     */
    override suspend fun fetchAndStoreMapData() =
        withContext(dispatcher) {
            val projectId = credentialsService.projectId ?: return@withContext

            if (projectId == "ALL_ACTIVITY_TYPES") return@withContext

            // async is awaited at once, so the query finishes before the loop starts, just as a
            // direct call would.
            val getDistinctWebMapID: List<SelectDistinctWebmapIdsByApplicationId> = async {
                configDatabase.application_WebMapConfigQueries.selectDistinctWebmapIdsByApplicationId(
                    projectId
                )
                    .executeAsList()
            }.await()

            getDistinctWebMapID.forEach {
                // Each webmap is handled in its own try, so a failed lookup, or a row whose
                // webmapid is null, is logged and the loop moves on.
                try {
                    val webmapid = it.webmapid!!
                    val portalurl = it.portalurl
                    val result = mapHelper.getWebMapTitleAndThumbnailFromPortalItem(
                        webMapId = webmapid,
                        portalUrl = portalurl
                    )
                    // A null result leaves the stored title and thumbnail as they were.
                    if (result != null) {
                        configDatabase.application_WebMapConfigQueries.updateWebmapTitleAndThumbnailByWebmapId(
                            webmaptitle = result.title,
                            webmapthumbnail = result.thumbnailName,
                            webmapId = it.webmapid
                        )
                    }
                } catch (e: Exception) {
                    info("Failed to update webmap title, and thumbnail: ${e.message}")
                }
            }
        }

    private fun getWebmapDownloadResult(
        response: Webmap,
        webmapId: String
    ): WebmapDownloadResult {
        // Branches are tried in order: success first, then not-found, then permissions, then any
        // other error. Any throwable raised while classifying becomes Error with code 0 and a null
        // messageCode.
        return try {
            when {
                !response.isError() -> {
                    WebmapDownloadResult.Success(response)
                }
                // Only this branch and the permissions branch below produce the results that mark
                // a webmap disabled.
                response.isItemNotFoundError() -> {
                    logWebmapError(
                        webmapId,
                        response.error!!,
                        "Item not found or inaccessible"
                    )
                    WebmapDownloadResult.ItemNotFoundError
                }
                response.isInsufficientPermissionsError() -> {
                    logWebmapError(
                        webmapId,
                        response.error!!,
                        "No permission to access this resource"
                    )
                    WebmapDownloadResult.InsufficientPermissionsError
                }
                else -> {
                    logWebmapError(
                        webmapId,
                        response.error!!,
                        "Error downloading webmap specification"
                    )
                    // Carries the portal's code, messageCode and message through unchanged.
                    WebmapDownloadResult.Error(
                        response.error!!.code,
                        response.error!!.messageCode,
                        response.error!!.message
                    )
                }
            }
        } catch (exception: Throwable) {
            errorLog("Error downloading webmap specification for $webmapId: ${exception.message}", exception)
            WebmapDownloadResult.Error(
                0,
                null,
                "Exception occurred: ${exception.message}"
            )
        }
    }

    /**
     * A missing messageCode is logged as empty, so code 7 with no messageCode appears as "[7-]".
     */
    private fun logWebmapError(webmapId: String, error: WebMapApiError, prefix: String) {
        val errorCode = error.code
        val errorMessageCode = error.messageCode ?: ""
        errorLog("$prefix for webmap $webmapId: [$errorCode-$errorMessageCode] ${error.message}")
    }

    /**
     * Saves geometry data for the given internal id
     */
    override suspend fun saveGeometryData(internalId: Long) =
        withContext(dispatcher) {
            // The result of the internal call is discarded and Unit is returned.
            saveGeometryDataInternal(internalId)
            Unit
        }
}
