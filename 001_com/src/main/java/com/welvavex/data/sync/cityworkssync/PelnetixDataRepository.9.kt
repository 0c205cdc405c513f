package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.esri.OperationalLayer
import com.welvavex.data.repository.map.esri.SearchLayer
import com.welvavex.data.repository.util.currentTimestampSeconds
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.common.SyncState
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.GISLayer
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.util.toImageBitmap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tables.map.MapLayer
import tables.map.MapService
import tables.map.OfflineMapArea

class PelnetixDataRepository(private val mapHelper: MapHelperInterface, private val syncState: SyncState, private val fileDependenciesHelperInterface: FileDependenciesHelperInterface) : PelnetixDataRepositoryInterface, DbClient {

    /**
     * Group layers are not stored themselves. Their sub-layers are walked recursively without
     * passing index, so each gets layerOrder 0.
     */
    private fun addLayer(webmapId: String, urlMapService: MutableMap<String, MapService>, layers: MutableList<MapLayer>, layer: OperationalLayer, searchLayerConfig: Map<String, List<SearchLayer>>?, gisLayersByUrl: Map<String, GISLayer>, index: Int = 0) {
        if (layer.layerType == "GroupLayer") {
            layer.layers?.forEach { subLayer ->
                addLayer(webmapId, urlMapService, layers, subLayer, searchLayerConfig, gisLayersByUrl)
            }
        } else {
            layer.url?.let { layerUrl ->

                val serviceUrl = layerUrl.substringBeforeLast("/FeatureServer") + "/FeatureServer"
                val serviceName = serviceUrl.substringAfter("rest/services/").substringBefore("/FeatureServer")

                // There is one MapService per service URL, shared by all its layers. A sequence id
                // is taken only when the URL is first seen.
                val mapService = urlMapService.getOrPut(serviceUrl) {
                    MapService(
                        Sequence.nextVal.toString(),
                        null,
                        true,
                        serviceName,
                        serviceUrl,
                        null,
                        null,
                        null,
                        null,
                        0L,
                        0L
                    )
                }

                val maintainGisLayer = gisLayersByUrl[layerUrl]

                val searchDefinitions = searchLayerConfig?.get(layer.id)?.map { it.field }
                // Search fields are stored as a JSON array. No config or an empty field list
                // stores null instead of "[]".
                val searchDefinitionsJson = if (searchDefinitions.isNullOrEmpty()) null else Json.encodeToString(searchDefinitions)

                // The layer index comes from the URL's last segment, e.g. "/3" gives 3. If that is
                // not numeric, it falls back to the matching GIS layer's id, and is null when
                // neither exists.
                val mapLayer = MapLayer(
                    id = Sequence.nextVal.toString(),
                    mapServiceId = mapService._id,
                    label = maintainGisLayer?.name,
                    tag = "Entity",
                    layerIndex = runCatching { layerUrl.substringAfterLast("/").toLong() }
                        .onFailure { warn("Error parsing layer index for $layerUrl: ${it.message}") }
                        .getOrNull()
                        ?: maintainGisLayer?.id?.toLong(),
                    layerType = layer.layerType,
                    visible = if (layer.visibility) 1 else 0,
                    entityType = maintainGisLayer?.entityType,
                    trackPing = 1,
                    isDefaultLabelDisplay = null,
                    layerOrder = index.toLong(),
                    searchDefinition = searchDefinitionsJson,
                    opacity = layer.opacity,
                    syncId = null,
                    backgroundColor = null,
                    uiLayerOrder = 0L,
                    jsonId = layer.id,
                    webMapId = webmapId,
                    title = layer.title
                )

                layers.add(mapLayer)
            }
        }
    }

    override suspend fun downloadOfflineMapsForUser(tempDb: Boolean, updateProgress: (Int) -> Unit) {
        val pelnetixApplication = DatabaseUtil.safeExecuteAsOneOrNull(getConfigDatabase().applicationQueries.findModuleApplication("CWM"))

        // Nothing is downloaded unless the "CWM" application exists and has a web map config with
        // a non-null webmapid.
        val webmapId = getConfigDatabase().application_WebMapConfigQueries.selectAll().executeAsList().firstOrNull { webmap -> webmap.applicationid == pelnetixApplication?.id && webmap.webmapid != null }?.webmapid ?: return
        info("Downloading offline map for webmap $webmapId")
        val offlineMap = mapHelper.downloadOfflineMapsForWebMap(
            webmapId, syncState, updateProgress
        )
        if (offlineMap.list.isEmpty()) return
        offlineMap.list.forEach { offlineMapData ->
            val fileSaved = offlineMapData.thumbnailData?.let { byteArray ->
                val imageBitmap = byteArray.toImageBitmap()
                fileDependenciesHelperInterface.fileStorage.saveFile(imageBitmap, documentRoot + FILE_PATH_SEPARATOR + offlineMapData.offlineMapArea.portalItemId + ".png")
            } ?: false
            val currentDateSeconds = currentTimestampSeconds
            with(offlineMapData.offlineMapArea) {
                // Every sync writes a row with a fresh sequence id. Not-downloaded areas get a
                // lastAccessDate of 0. A null webMapId or portalItemId throws here.
                getConfigDatabase().offlineMapAreaQueries.updateOfflineMapArea(
                    OfflineMapArea(
                        id = Sequence.nextVal.toString(),
                        lastAccessDate = if (downloaded == true) currentDateSeconds else 0,
                        displayName = displayName,
                        portalItemId = portalItemId,
                        offlineMapAreaSize = mapHelper.getOfflineMapAreaSize(webMapId!!, portalItemId!!),
                        webMapId = webMapId,
                        downloaded = downloaded,
                        thumbnailPath = if (fileSaved == true) portalItemId + ".png" else null,
                    )
                )
            }
        }
    }

    private fun deleteLocalCaseDomainValues(database: ConfigDatabase) {
        ConfigDatabaseUtil.deleteDomainValuesByDomainNames(
            database,
            listOf(
                "pelnetix_case_user"
            )
        )
    }

    private fun deleteLocalSupervisorAndSubmitToDomainValues(database: ConfigDatabase) {
        ConfigDatabaseUtil.deleteDomainValuesByDomainNames(
            database,
            listOf(
                "cw_employee_inspection_submit_to",
                "cw_employee_workorder_submit_to",
                "cw_employee_workorder_supervisor",
                "cw_employee_service_request_submit_to",
                "cw_employee_service_request_initiated_by",
            )
        )
    }

    /**
     * Flattens the label tree depth-first, with each parent before its children. A null list
     * yields an empty list.
     */
    private fun loadBusinessCaseLabels(businessCaseLabels: List<BusinessCaseLabelItemBase>?): List<BusinessCaseLabelItemBase> {
        val ret: MutableList<BusinessCaseLabelItemBase> = mutableListOf()
        businessCaseLabels?.forEach { businessCaseLabelItemBase ->
            ret.add(businessCaseLabelItemBase)
            if (businessCaseLabelItemBase.children.isNotEmpty()) {
                ret.addAll(loadBusinessCaseLabels(businessCaseLabelItemBase.children))
            }
        }
        return ret
    }

    private fun handleWorkOrderProjectAttributeVisibility(database: ConfigDatabase, isProjectsAvailable: Boolean) {
        // This does nothing when the classification form has no "projectSid" attribute.
        val projectAttribute = ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId(database, "projectSid", WorkOrderConfigurations.workorderClassificationFormDefinitionId)

        projectAttribute?.let { attr ->
            val updatedAttributeDefinition = attr.copy(isProjectsAvailable = isProjectsAvailable)
            ConfigDatabaseUtil.updateAttributeDefinition(database, updatedAttributeDefinition)
        }
    }

    fun deleteCategoryAndCategoryValues(
        database: ConfigDatabase
    ) {
        info("Deleting Category and CategoryValues")

        // Both deletes run in one transaction, so categories and their values are removed together
        // or not at all.
        database.transaction {
            deleteCategoryAndCategoryValuesInTransaction(database, this)
        }
    }
}
