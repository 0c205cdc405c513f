package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.esri.Field
import com.welvavex.data.repository.map.esri.Webmap
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.GISServiceType
import com.welvavex.kmp.pelnetix.api.models.SimpleGisServiceInfo
import com.welvavex.kmp.oauth.mapAuthConfig
import com.welvavex.kmp.util.warn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.map.MapLayer
import tables.map.MapService

class PelnetixDataRepository(
    private val pelnetixService: PelnetixServiceInterface,
    private val mapHelper: MapHelperInterface,
) : PelnetixDataRepositoryInterface, DbClient {

    /**
     * Downloads the user's map configuration and turns each mobile web map service into
     * map services and map layers, then stores them for the Pelnetix application.
     */
    override suspend fun downloadMapConfigForUser(tempDb: Boolean) {
        val serviceList = pelnetixService.fetchMapConfigForUser()
        if (serviceList.isEmpty()) return
        val featureService: List<SimpleGisServiceInfo> =
            serviceList.filter {
                // Only web map services whose security text contains "Mobile" are used; a null
                // security value excludes the service.
                it.serviceType == GISServiceType.WEBMAP && it.security?.contains(
                    "Mobile"
                ) == true
            }
        if (featureService.isEmpty()) return
        featureService.forEach { service ->

            val mapBaseUrl = mapAuthConfig.getMapAuthBaseUrl()
            val webmap: Webmap? = downloadWebMapSpecification(service.service!!, mapBaseUrl)

            val layersInfo = pelnetixService.fetchAllLayersForService(service.service!!)
            // Keys are the service URL joined to the layer id with exactly one slash, so
            // "…/FeatureServer" or "…/FeatureServer/" with id 3 both give "…/FeatureServer/3".
            // This matches the table URLs looked up below.
            val layersInfoMap = layersInfo.associateBy {
                if (it.service?.endsWith("/") == true) {
                    it.service + it.id
                } else {
                    it.service + "/" + it.id
                }
            }

            val fsServices = mutableListOf<MapService>()
            val fsLayers = mutableListOf<MapLayer>()

            // Prepare a map of web map specification layers for quick lookup
            val searchLayerMapDef = webmap?.applicationProperties?.viewing?.search?.layers?.groupBy { it.id }
            val searchTableMapDef = webmap?.applicationProperties?.viewing?.search?.tables?.groupBy { it.id }

            // Insertion order is kept, so services are saved in the order their layers first
            // appear.
            val webMapLayersMap = LinkedHashMap<String, MapService>()
            webmap?.operationalLayers?.withIndex()?.forEach { (i, it) ->
                // Add layers to a map layer table associated with this service.
                addLayer(service.service!!, webMapLayersMap, fsLayers, it, searchLayerMapDef, layersInfoMap, i)
            }
            fsServices.addAll(webMapLayersMap.values)

            // Tables are grouped by their parent URL, so "…/FeatureServer/5" falls under
            // "…/FeatureServer" and can join a service already built from the operational layers.
            val tables = webmap?.tables?.groupBy { it.url.substringBeforeLast("/") }
            tables?.forEach { entry ->
                val savedFeatureService = fsServices.find { it.resturl == entry.key }
                // Reusing the existing service keeps its tables under the same serviceId instead
                // of creating a second service for one URL.
                val fs = savedFeatureService ?: MapService(
                    _id = Sequence.getNextVal().toString(),
                    organizationkey = null,
                    active = true,
                    servicename = "Pelnetix Service",
                    resturl = entry.key,
                    accessToken = null,
                    clientId = null,
                    clientSecret = null,
                    description = null,
                    servicetypeid = 0L,
                    lastsyncdate = 0L
                )
                entry.value.withIndex().forEach {
                    val layerInfo = layersInfoMap[it.value.url]
                    val searchDefinition =
                        searchTableMapDef?.get(it.value.id)?.map { it.field }?.let {
                            // An empty field list is stored as null rather than as an empty JSON
                            // array.
                            if (it.isEmpty()) null else Json.encodeToString(
                                ListSerializer(Field.serializer()),
                                it
                            )
                        }
                    // The layer index is taken from the last URL segment. If that is not a number,
                    // a warning is logged and the id from the layer info is used instead.
                    val layerIndex = kotlin.runCatching { it.value.url.substringAfterLast("/").toLong() }
                    layerIndex.exceptionOrNull()?.let { error ->
                        warn("Error parsing layer index for ${it.value.url}: ${error.message}")
                    }
                    fsLayers.add(
                        MapLayer(
                            _id = Sequence.getNextVal().toString(),
                            serviceId = fs._id,
                            layername = layerInfo?.name ?: it.value.title,
                            configtypeid = "Entity",
                            layerindex = layerIndex.getOrNull() ?: layerInfo?.id?.toLong(),
                            layertype = "ArcGIS Table",
                            active = 1,
                            entitytypeid = layerInfo?.entityType,
                            allowaddnew = 1L,
                            selectedAttributesJson = null,
                            layerOrder = it.index,
                            searchDefinitionJson = searchDefinition,
                            editDefinitionJson = null,
                            lastSearchDate = null,
                            null,
                            lastsyncdate = 0L,
                            webMapItemId = it.value.id,
                            personnelid = service.service,
                            alias = it.value.title
                        )
                    )
                }
                // The service is added only if it was newly created here, so each resturl appears
                // once.
                if (fsServices.find { it.resturl == entry.key } == null) {
                    fsServices.add(fs)
                }
            }

            // Save map configuration
            if (webmap != null) {
                val webMapspecification = mapHelper.getWebMapTitleAndThumbnailFromPortalItem(service.service!!)
                // If no "CWM" module exists, nothing is saved for this service.
                val pelnetixModule = DatabaseUtil.safeExecuteAsOneOrNull(
                    getConfigDatabase().applicationQueries.findModuleApplication("CWM")
                )
                // Save the map data into db
                if (pelnetixModule?.id != null) {
                    // Services and layers are written in one transaction, so either both are saved
                    // or neither is.
                    getConfigDatabase().transaction {
                        saveMapConfigTransaction(pelnetixModule, service, webMapspecification, fsServices, fsLayers)
                    }
                }
            }
        }
    }

}
