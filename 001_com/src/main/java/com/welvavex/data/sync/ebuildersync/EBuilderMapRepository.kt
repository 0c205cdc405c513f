/*
 * Downloads the user's web map configuration from the GIS and account services, stores it in the
 * config database, and then turns each stored web map's operational layers into map service and
 * map layer rows. It also sends one work item's geometry to the GIS service as a location. The
 * config rows written by fetchAndStoreMapConfig are what fetchAndStoreMapData later reads back, so
 * the config must be fetched first. Otherwise the data step finds no web maps. The two API clients
 * and both databases are resolved through Koin, and all queries and calls run on the injected
 * dispatcher.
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
import tables.apps.Application_WebMapConfig
import tables.map.MapLayer
import tables.map.MapService
import unnamed.tokenStoreForMap

/**
 * Only the organisation lookup, credentials, dispatcher and map helper are passed in. The
 * databases and the API clients are resolved from Koin when they are used.
 */
class EBuilderMapRepository(
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
    private val mapHelper: MapHelperInterface
) : KoinComponent, EBuilderMapRepositoryInterface, DbClient {
    /**
     * Both databases come from the Koin scope named "SESSION_SCOPE", so that scope must exist
     * before any method here touches them.
     */
    private val configDatabase: ConfigDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get() }
    private val workDatabase: WorkDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get() }
    /**
     * The first lambda builds a key from the organisation's GIS URL, its tenant and the current
     * credentials, with missing values turned into empty strings. It uses runBlocking, so it
     * blocks the calling thread during the organisation query. The second lambda gets that key and
     * builds the client for "<gisUrl>/api/geolocation/". Callers treat the result as nullable.
     */
    private val gisApi by MappingOf(
        {
            val organisation = runBlocking { globalDataRepository.queryOrganisation() }
            ServiceMappingKey(
                baseUrl = organisation?.gisUrl.orEmpty(),
                tenant = organisation?.tenant.orEmpty(),
                username = credentialsService.userName.orEmpty(),
                sessionId = credentialsService.sessionId.orEmpty()
            )
        },
        {
            get<EbuilderGisApiInterface> {
                parametersOf(
                    com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration("${it.baseUrl}/api/geolocation/"),
                    credentialsService
                )
            }
        }
    )

    /**
     * This uses the same key scheme as the GIS client, but with the organisation's main URL. The
     * client it builds targets "<url>/ws/ebRestAPI.svc/".
     */
    private val ebApi by MappingOf(
        {
            val organisation = runBlocking { globalDataRepository.queryOrganisation() }
            ServiceMappingKey(
                baseUrl = organisation?.url.orEmpty(),
                tenant = organisation?.tenant.orEmpty(),
                username = credentialsService.userName.orEmpty(),
                sessionId = credentialsService.sessionId.orEmpty()
            )
        },
        {
            get<EbuilderApiInterface> {
                parametersOf(
                    com.welvavex.kmp.ebuilder.api.ApiConfiguration("${it.baseUrl}/ws/ebRestAPI.svc/"),
                    credentialsService
                )
            }
        }
    )

    /**
     * A client is requested from Koin for each share URL, so each web map gets a client bound to
     * its own portal.
     */
    private fun getWebmapApi(mapShareUrl: String): WebmapApiInterface = get {
        parametersOf(ApiConfiguration(mapShareUrl))
    }

    /**
     * Returns without writing anything if a client, the user id or the account id is missing. It
     * also returns if either remote call fails, if either body is null, or if no map is flagged as
     * default.
     */
    override suspend fun fetchAndStoreMapConfig() {
        withContext(dispatcher) {
            val gisApi = gisApi ?: return@withContext
            val ebApi = ebApi ?: return@withContext
            val userId = credentialsService.userId ?: return@withContext
            val accountId = credentialsService.accountId ?: return@withContext

            // Each child application with short code "EB" gets its own set of web map config rows.
            val apps = configDatabase.applicationQueries.getChildApplications(
                userId = userId,
                shortCode = "EB"
            ).executeAsList()

            // The roles call is made even when the maps call failed. Both must succeed before
            // anything is stored.
            tryCallApi { gisApi.gis.getUserMaps(userId) }.let { mapConfigResponse ->
                tryCallApi { ebApi.accountApi.getUserRoles(userId = userId, accountId = accountId) }.let { userRolesResponse ->
                    if (!(mapConfigResponse.isSuccessful && userRolesResponse.isSuccessful)) return@withContext

                    val mapConfigList = mapConfigResponse.body() ?: return@withContext
                    val userRolesList = userRolesResponse.body() ?: return@withContext
                    // The default map is appended to every application's list whatever its roles,
                    // so each application gets at least one map.
                    val defaultMap = mapConfigList.find { it.isDefault } ?: return@withContext

                    // For each app, the role set is the user's roles whose projectId equals the
                    // app id. A map is kept if one of its roles is in that set, or if its role
                    // list is empty. A map with a null role list is kept only as the default.
                    // Example: the user has role 10 on app 5, and the maps are A[10], B[], C[20]
                    // and default D. App 5 then gets A, B and D. toSet drops the default if it
                    // equals a map already matched.
                    val webMapConfigs = apps.flatMap { app ->
                        val roleIds =
                            userRolesList.filter { it.projectId == app.id }.map { it.roleId }
                                .toSet()

                        (mapConfigList.filter { map ->
                            map.roles?.any { role ->
                                role.roleId in roleIds
                            } == true ||
                                    // add map without a role, if it does not contain role, it is available to all users, so it should be added too
                                    map.roles?.isEmpty() == true
                        } + listOf(defaultMap)).toSet().map { mapConfig ->
                            Application_WebMapConfig(
                                app.id,
                                null,
                                null,
                                1L,
                                mapConfig.webMapID,
                                mapConfig.webShareUrl.removeSuffix("/sharing/rest/content/items"),
                                mapConfig.appId,
                                mapConfig.mapName.ifBlank { "webmapId: ${mapConfig.webMapID}" },
                                null
                            )
                        }
                    }
                    // All rows are written in one transaction. insertOrReplace overwrites rows
                    // that collide on key, so refetching does not fail on existing configs.
                    configDatabase.application_WebMapConfigQueries.transaction {
                        webMapConfigs.forEach {
                            configDatabase.application_WebMapConfigQueries.insertOrReplace(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * For each distinct web map, this refreshes the title and thumbnail, downloads the web map's
     * layer definitions and inserts its services and layers. Only the title and thumbnail step is
     * wrapped in try/catch.
     */
    override suspend fun fetchAndStoreMapData() {
        withContext(dispatcher) {
            async {
                configDatabase.application_WebMapConfigQueries.selectDistinctWebmapIds().executeAsList()
            }.await().forEach { mapConfig ->
                try {
                    // Title and thumbnail come from the portal item. A null result leaves the
                    // stored values unchanged.
                    val webmapTitleAndThumbnail = mapHelper.getWebMapTitleAndThumbnailFromPortalItem(
                        mapConfig.webmapid!!,
                        mapConfig.portalurl
                    )
                    if (webmapTitleAndThumbnail != null) {
                        configDatabase.application_WebMapConfigQueries.updateWebmapTitleAndThumbnailByWebmapId(
                            webmapTitleAndThumbnail.title,
                            webmapTitleAndThumbnail.thumbnailName,
                            mapConfig.webmapid
                        )
                    }
                } catch (e: Exception) {
                    // A failure here is only logged, and the web map's layers are still fetched.
                    info("Failed to update webmap title, and thumbnail: ${e.message}")
                }

                val webShareUrl = mapConfig.portalurl!!.let {
                    if (it.endsWith("/")) it else "$it/"
                } + "sharing/rest/content/items/"

                // A token is fetched only for rows that carry a clientId. Otherwise, and when the
                // token store gives no token, an empty string is sent.
                val token = if (!mapConfig.clientId.isNullOrEmpty()) {
                    tokenStoreForMap(credentialsService)?.accessToken
                } else {
                    ""
                }
                val webmapApi = getWebmapApi(webShareUrl)
                tryCallApi { webmapApi.webmap.getWebmapData(mapConfig.webmapid!!, token ?: "") }.let {
                    // Services are collected per web map, keyed by URL. Layers of one service
                    // within this web map share one MapService row.
                    val urlMapService = mutableMapOf<String, MapService>()
                    val layers = mutableListOf<MapLayer>()
                    info(it.toString())
                    // If the response is not successful, both collections stay empty and nothing
                    // is inserted for this web map.
                    if (it.isSuccessful) {
                        it.body()?.operationalLayers?.forEach {
                            addLayer(mapConfig.webmapid!!, urlMapService, layers, it)
                        }
                    }

                    // Services are inserted before layers, so the service ids that layers
                    // reference already exist.
                    urlMapService.values.forEach {
                        configDatabase.mapServiceQueries.insertInto(it)
                    }
                    layers.forEach {
                        configDatabase.mapLayerQueries.insertInto(it)
                    }
                }
            }
        }
    }

    /**
     * Flattens the layer tree into the two collections. Group layers are not stored themselves;
     * only their descendants are.
     */
    private fun addLayer(
        webmapId: String,
        urlMapService: MutableMap<String, MapService>,
        layers: MutableList<MapLayer>,
        layer: OperationalLayer
    ) {
        if (layer.layerType == "GroupLayer") {
            layer.layers?.forEach { subLayer ->
                addLayer(webmapId, urlMapService, layers, subLayer)
            }
        } else {
            // Example: ".../rest/services/Folder/Roads/FeatureServer/3" gives a service URL ending
            // in "/FeatureServer", service name "Folder/Roads" and layer number 3. A URL without
            // "/FeatureServer" gets it appended. A layer whose last segment is not numeric is
            // skipped.
            layer.url?.let { url ->
                // layer number is the last path segment of the url
                val layerNumber = url.substringAfterLast("/").toLongOrNull() ?: return@let
                // url is: <server>/rest/services/<folder>/<service>/FeatureServer/<layer number>
                // serviceUrl is everything up to and including "/FeatureServer"
                val serviceUrl = url.substringBeforeLast("/FeatureServer") + "/FeatureServer"
                val serviceName = serviceUrl.substringAfter("rest/services/").substringBefore("/FeatureServer")
                // A MapService is created with a fresh Sequence id only the first time a service
                // URL appears in this web map. Later layers reuse its _id.
                val mapService = urlMapService.getOrPut(serviceUrl) {
                    MapService(
                        Sequence.nextValStr,
                        0L,
                        true,
                        serviceName,
                        serviceUrl,
                        null,
                        null,
                        null,
                        null,
                        false.toLong(),
                        false.toLong()
                    )
                }


                // The web map layer id serves as both _id and webmapitemid. A null popupInfo is
                // encoded as the JSON text "null".
                layers.add(
                    MapLayer(
                        _id = layer.id,
                        mapservice = mapService._id,
                        gisLayerName = layer.title,
                        featuretype = "Entity",
                        layerindex = layerNumber,
                        layertype = layer.layerType,
                        // active
                        viewable = true.toLong(),
                        entitytype = layer.title,
                        // active but shows visibility of the layer only
                        workorderasset = true.toLong(),
                        identitycolumn = "objectid",
                        sortorder = 0L,
                        searchdefinitionjson = "",
                        opacity = 1.0,
                        popupinfojson = Json.encodeToString(JsonObject.serializer().nullable, layer.popupInfo),
                        spatialreference = null,
                        online = true.toLong(),
                        webmapitemid = layer.id,
                        webmapid = webmapId,
                        webmaptitle = layer.title
                    )
                )
            }
        }
    }

    /**
     * Reads the domain item; executeAsOne fails if there is no row for internalId. The
     * missing-type check throws before the GIS client is even checked. Nothing is sent when there
     * is no geometry.
     */
    override suspend fun saveGeometryData(internalId: Long) {
        withContext(dispatcher) {
            val domainItem = async {
                workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOne()
            }.await()

            if (domainItem.domainitemtype_id == null) {
                throw IllegalStateException("DomainItem with internalId $internalId does not have a domainitemtype_id")
            }

            val gisApi = gisApi ?: return@withContext
            // An existing location id is stored as a string under "LocationId" in the item's
            // values JSON.
            val locationId = domainItem.values_json?.valuesMap?.get("LocationId")?.jsonPrimitive?.contentOrNull
            if (domainItem.geometry == null && locationId != null) {
                // Do not reset the geometry if it is null as well as the location id is not null
                return@withContext
            }

            val geometry = domainItem.geometry ?: return@withContext
            // The stored geometry is parsed and projected to spatial reference 3857 before it is
            // sent.
            val mapGeometry: MapGeometry? = mapHelper.project(
                MapGeometry.parseJsonGeometry(geometry),
                SpatialReference.create(3857)
            )

            // Update path: locationId must be numeric, because toLong throws on other text. A null
            // projection is sent as an empty geometry string.
            if (locationId != null) {
                gisApi.gis.updateLocation(
                    locationId.toLong(),
                    Location(
                        id = locationId.toLong(),
                        geometry = mapGeometry?.formatJsonGeometryWithoutSrid() ?: "",
                        entityId = domainItem.externalid!!,
                        entityType = "eb.process.instance",
                        instanceId = "eb.process.instance",
                        locationType = "Process Instance Location"
                    )
                )
            } else {
                // Create path: the id is sent as 0, and a null projection returns without calling
                // the service. The id the service returns is written back as "LocationId", so the
                // next save for this item takes the update path.
                gisApi.gis.createLocation(
                    Location(
                        id = 0,
                        geometry = mapGeometry?.formatJsonGeometryWithoutSrid() ?: return@withContext,
                        entityId = domainItem.externalid!!,
                        entityType = "",
                        instanceId = "eb.process.instance",
                        locationType = "Process Instance Location"
                    )
                ).also { locId ->
                    domainItem.values_json?.valuesMap?.put("LocationId", JsonPrimitive(locId))

                    // The values JSON is saved even if the put was skipped because the JSON or its
                    // map was null.
                    workDatabase.domainItemQueries.updateValuesJsonByInternalId(
                        domainItem.values_json,
                        domainItem.internalid
                    )
                }
            }
        }
    }
}
