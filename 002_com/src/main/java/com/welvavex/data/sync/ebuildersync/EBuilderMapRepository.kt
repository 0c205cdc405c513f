/*
 * Synchronises map settings and map content between the eBuilder backend and the local
 * configuration and work databases. fetchAndStoreMapConfig combines map configs and user roles
 * from two remote APIs with the user's child applications, then replaces every stored
 * Application_WebMapConfig row. fetchAndStoreMapData reads the distinct webmaps saved by that step
 * and refreshes their titles and thumbnails. It then downloads each webmap and inserts the
 * MapService and MapLayer rows that addLayer builds, so it depends on configs having been stored
 * first. saveGeometryData sends a domain item's geometry to the GIS API and writes any newly
 * created location id back into the item.
 */
package com.welvavex.data.sync.ebuildersync

import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.MappingOf
import com.welvavex.data.Sequence
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.esri.ApiConfiguration
import com.welvavex.data.repository.map.esri.OperationalLayer
import com.welvavex.data.repository.map.esri.WebmapApiInterface
import com.welvavex.data.repository.util.toLong
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import com.welvavex.kmp.util.info
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.Organisation
import tables.apps.Application_WebMapConfig
import tables.map.MapLayer
import tables.map.MapService
import unnamed.tokenStoreForMap

/**
 * Remote clients come from Koin, the databases come from the session scope, and all database and
 * network work runs on the injected dispatcher.
 */
internal class EBuilderMapRepository(
    internal val globalDataRepository: GlobalDataRepositoryInterface,
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
    internal val mapHelper: MapHelperInterface,
) : EBuilderMapRepositoryInterface, KoinComponent, DbClient {

    // Databases are resolved lazily from the session scope
    internal val configDatabase: ConfigDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>() }
    /**
     * Holds the domain items that saveGeometryData reads and updates.
     */
    internal val workDatabase: WorkDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>() }

    /**
     * The key is built from the organisation's GIS URL, tenant, user name and session id, with
     * missing values replaced by empty strings. runBlocking blocks the calling thread while the
     * organisation is queried.
     */
    internal val gisApi: EbuilderGisApiInterface? by MappingOf({
        val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
        ServiceMappingKey(
            organisation?.gisUrl ?: "",
            organisation?.tenant ?: "",
            credentialsService.userName ?: "",
            credentialsService.sessionId ?: "",
        )
    }) { it: ServiceMappingKey ->
        val config = com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration(it.baseUrl + "/api/geolocation/")
        // The client is configured with the key's base URL plus "/api/geolocation/", so a GIS URL
        // of "G" gives "G/api/geolocation/".
        get<EbuilderGisApiInterface> { parametersOf(config, credentialsService) }
    }

    /**
     * This works like gisApi, but it keys on the organisation's main URL, and the client gets the
     * base URL plus "/ws/ebRestAPI.svc/".
     */
    private val ebApi: EbuilderApiInterface? by MappingOf({
        val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
        ServiceMappingKey(
            organisation?.url ?: "",
            organisation?.tenant ?: "",
            credentialsService.userName ?: "",
            credentialsService.sessionId ?: "",
        )
    }) { it: ServiceMappingKey ->
        val config = com.welvavex.kmp.ebuilder.api.ApiConfiguration(it.baseUrl + "/ws/ebRestAPI.svc/")
        get<EbuilderApiInterface> { parametersOf(config, credentialsService) }
    }

    /**
     * A new client is requested for each portal URL, because each webmap can live on a different
     * portal.
     */
    private fun getWebmapApi(url: String): WebmapApiInterface {
        val config = ApiConfiguration(url)
        return get { parametersOf(config) }
    }

    /**
     * The method returns without changes if either client is unavailable or the user or account id
     * is missing.
     */
    override suspend fun fetchAndStoreMapConfig() = withContext(dispatcher) {
        val api = gisApi ?: return@withContext
        val ebApiService = ebApi ?: return@withContext
        val userId = credentialsService.userId ?: return@withContext
        val accountId = credentialsService.accountId ?: return@withContext

        // Only child applications of the user of type "EB" receive map configs.
        val accountApps = configDatabase.applicationQueries.getChildApplications(userId,"EB").executeAsList()
        val mapConfigs = tryCallApi { api.fetchMapConfigs(userId) }
        val mapUserRoles = tryCallApi { ebApiService.fetchUserRoles(userId, accountId) }
        // If either call fails, the currently stored configs are left untouched.
        if (mapConfigs.isSuccessful && mapUserRoles.isSuccessful) {
            val fetchedMapConfigs = mapConfigs.body() ?: return@withContext
            val fetchedMapUserRoles = mapUserRoles.body() ?: return@withContext
            // Without a config flagged as default, nothing is stored.
            val defaultMapConfig = fetchedMapConfigs.firstOrNull { it.isDefault } ?: return@withContext

            // For each app, a config is kept if one of its roles matches a role the user holds on
            // that project, or if its role list is empty; a null role list excludes it. The
            // default is always appended, and toSet drops it when it already matched. Example: the
            // user holds role r1 on app A, and c1 has [r1], c2 has [r2], c3 has [] and c2 is the
            // default, so app A gets c1, c3 and c2.
            val webMapConfigs = accountApps.flatMap { app ->
                val appRoleIds = fetchedMapUserRoles.filter { it.projectId == app.id }.map { it.roleId }.toSet()
                (fetchedMapConfigs.filter { mapConfig ->
                    mapConfig.roles?.any { appRoleIds.contains(it.roleId) } == true || mapConfig.roles?.isEmpty() == true
                } + defaultMapConfig)
                    .toSet()
                    .map { config ->
                        Application_WebMapConfig(
                            app.id,
                            null,
                            null,
                            1L,
                            config.webMapID,
                            config.webShareUrl.removeSuffix("/sharing/rest/content/items"),
                            config.appId,
                            when {
                                // A blank map name falls back to a label built from the webmap id.
                                config.mapName.isNotBlank() -> config.mapName
                                else -> "webmapId: ${config.webMapID}"
                            },
                            null
                        )
                    }
            }


            // Deleting and inserting run in one transaction, so the table is never left empty or
            // half-filled if an insert fails.
            configDatabase.application_WebMapConfigQueries.transaction {
                configDatabase.application_WebMapConfigQueries.deleteAll()
                webMapConfigs.map { configDatabase.application_WebMapConfigQueries.insertOrReplace(it) }
            }
        }
    }

    /**
     * Each distinct webmap is processed in turn, and its service and layer rows are inserted
     * without deleting earlier rows.
     */
    override suspend fun fetchAndStoreMapData()  = withContext(dispatcher) {
            val uniqueMapConfigs = async {
                configDatabase.application_WebMapConfigQueries
                    .selectDistinctWebmapIds()
                    .executeAsList()
            }.await()
            uniqueMapConfigs.forEach { mapConfig ->
                // UPDATE WEBMAP ITEM
                try {
                    // A failure here is only logged, so the service and layer sync below still
                    // runs for this webmap.
                    val titleAndThumbnail = mapHelper.getWebMapTitleAndThumbnailFromPortalItem(mapConfig.webmapid!!, mapConfig.portalurl)
                    titleAndThumbnail?.let {
                        configDatabase.application_WebMapConfigQueries.updateWebmapTitleAndThumbnailByWebmapId(
                            it.title,
                            it.thumbnailName,
                            mapConfig.webmapid
                        )
                    }
                } catch (e: Exception){
                    info("Failed to update webmap title, and thumbnail: ${e.message}")
                }

                // UPDATE MAP SERVICES AND MAP LAYER ITEMS
                val portalurl = mapConfig.portalurl!!.let { if (it.endsWith("/")) it else "$it/" } + "sharing/rest/content/items/"
                // A token is sent only when the config has a client id; otherwise the access token
                // is an empty string.
                val accessToken = if(mapConfig.clientId.isNullOrEmpty()) "" else credentialsService.tokenStoreForMap()?.accessToken
                // The portal URL is given a trailing slash and the items path, so "P" becomes
                // "P/sharing/rest/content/items/".
                val webmapApi = getWebmapApi(portalurl)
                val result = tryCallApi { webmapApi.getWebmap(mapConfig.webmapid, accessToken) }
                info(result.toString())
                // Keyed by FeatureServer base URL, so all layers from one service share a single
                // MapService row.
                val urlMapService = mutableMapOf<String, MapService>()
                val mapLayers = mutableListOf<MapLayer>()
                // If the webmap request fails, nothing is inserted for this webmap.
                if(result.isSuccessful) {
                    result.body()?.let { webMap ->
                        webMap.operationalLayers?.forEach { operationalLayer ->
                            addLayer(mapConfig.webmapid!!, urlMapService, mapLayers, operationalLayer)
                        }
                    }
                }
                urlMapService.values.forEach { mapService ->
                    configDatabase.mapServiceQueries.insertInto(mapService)
                }
                mapLayers.forEach { mapLayer ->
                    configDatabase.mapLayerQueries.insertInto(mapLayer)
                }
            }
    }

    /**
     * Flattens one operational layer into MapLayer entries, creating or reusing the MapService
     * that the layer's URL belongs to.
     */
    private fun addLayer(
        webmapId: String,
        urlMapService: MutableMap<String, MapService>,
        mapLayers: MutableList<MapLayer>,
        operationalLayer: OperationalLayer
    ) {
        // Group layers add no row of their own; their children are walked recursively to any
        // depth.
        if (operationalLayer.layerType == "GroupLayer") {
            operationalLayer.layers?.forEach { subOperationalLayer ->
                addLayer(webmapId, urlMapService, mapLayers, subOperationalLayer)
            }
            return
        }
        // Layers without a URL are skipped.
        operationalLayer.url?.let { url ->
            val baseUrl = url.substringBeforeLast("/FeatureServer") + "/FeatureServer"
            // For ".../rest/services/Roads/FeatureServer/3", the base becomes
            // ".../rest/services/Roads/FeatureServer" and the service name becomes "Roads". A URL
            // without "/FeatureServer" keeps its full text and gets "/FeatureServer" appended.
            val serviceName =
                baseUrl.substringAfter("rest/services/").substringBefore("/FeatureServer")
            // A new sequence id is drawn only the first time a base URL appears during this
            // webmap's pass.
            val mapService = urlMapService.getOrPut(baseUrl) {
                MapService(
                    Sequence.mapserviceId.nextValStr,
                    0L,
                    true,
                    serviceName,
                    baseUrl,
                    null,
                    null,
                    null,
                    null,
                    false.toLong(),
                    false.toLong(),
                )
            }

            // The layer index is read from the last URL segment, so "/3" gives 3; a non-numeric
            // segment throws NumberFormatException. popupInfo is stored as JSON text.
            val mapLayer = MapLayer(
                operationalLayer.id,
                mapService._id,
                operationalLayer.title,
                "Entity",
                url.substringAfterLast("/").toLong(),
                operationalLayer.layerType,
                true.toLong(),
                operationalLayer.title,
                true.toLong(),
                "objectid",
                0L,
                "",
                1.0,
                Json.encodeToString(JsonObject.serializer().nullable, operationalLayer.popupInfo),
                null,
                true.toLong(),
                operationalLayer.id,
                webmapId,
                operationalLayer.title,
            )
            mapLayers.add(mapLayer)
        }
    }

    /**
     * executeAsOne throws if no domain item has this internal id, and the method returns quietly
     * when the GIS client is unavailable.
     */
    override suspend fun saveGeometryData(internalId: Long): Unit = withContext(dispatcher) {
        val domainItem = async { workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOne() }.await()
        val domainItemType = domainItem.domainitemtype_id ?: throw IllegalStateException("DomainItem with internalId $internalId does not have a domainitemtype_id")
        val api = gisApi ?: return@withContext
        // LocationId is read from the item's JSON values; when it is present, it decides between
        // updating and creating a location.
        val locationId = domainItem.values_json?.valuesMap?.get("LocationId")?.jsonPrimitive?.contentOrNull
        domainItem.geometry?.let { geometry ->
            val srid = SpatialReference.create(3857)
            val projectedGeometry = mapHelper.project(MapGeometry.parseJsonGeometry(geometry), srid)
            // An existing location is updated in place; if projection fails, an empty geometry
            // string is sent.
            if (locationId != null) {
                api.gis.updateLocation(locationId.toLong(), Location(
                    id = locationId.toLong(),
                    geometry = projectedGeometry?.formatJsonGeometryWithoutSrid() ?: "",
                    description = domainItem.externalid!!,
                    locationtypeid = "eb.process.instance",
                    locationcode = "eb.process.instance",
                    locationtype = "Process Instance Location"
                ))
            } else {
                // A new location is created only when projection yields a geometry.
                projectedGeometry?.formatJsonGeometryWithoutSrid()?.let {
                    val id = api.gis.createLocation(Location(
                        id = 0,
                        geometry = it,
                        description = domainItem.externalid!!,
                        locationtypeid = "",
                        locationcode = "eb.process.instance",
                        locationtype = "Process Instance Location"
                    ))
                    // The returned id is stored as LocationId and saved, so later calls update
                    // this location instead of creating another.
                    domainItem.values_json?.valuesMap?.put("LocationId", JsonPrimitive(id))
                    workDatabase.domainItemQueries.updateValuesJsonByInternalId(domainItem.values_json, domainItem.internalid)
                }
            }
        }
    }
}
