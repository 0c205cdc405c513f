// Stand-in for the offline map tasks of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.tasks.offlinemap: OfflineMapTask, PreplannedMapArea,
// DownloadPreplannedOfflineMapParameters, DownloadPreplannedOfflineMapJob,
// DownloadPreplannedOfflineMapResult, PreplannedUpdateMode), which is not served. The preplanned
// areas of a web map are the map area items that the portal relates to it (Map2Area); a download
// job writes the package folder and completes.
package com.esri.arcgisruntime.tasks.offlinemap

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.concurrent.Job
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.concurrent.StandInFuture
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.MobileMapPackage
import com.esri.arcgisruntime.portal.PortalItem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

enum class PreplannedUpdateMode { NO_UPDATES, SYNC_WITH_FEATURE_SERVICES, DOWNLOAD_SCHEDULED_UPDATES }

/**
 * Loading does nothing here, where the engine's area loads its details from the portal.
 */
class PreplannedMapArea(val portalItem: PortalItem) : com.esri.arcgisruntime.loadable.LoadableBase()

class DownloadPreplannedOfflineMapParameters(val preplannedMapArea: PreplannedMapArea) {
    var updateMode: PreplannedUpdateMode = PreplannedUpdateMode.SYNC_WITH_FEATURE_SERVICES
    var isContinueOnErrors: Boolean = true
}

class DownloadPreplannedOfflineMapResult internal constructor(
    val offlineMap: ArcGISMap?,
    val mobileMapPackage: MobileMapPackage?,
    val layerErrors: Map<Layer, ArcGISRuntimeException>,
    val tableErrors: Map<FeatureTable, ArcGISRuntimeException>,
) {
    fun hasErrors(): Boolean = layerErrors.isNotEmpty() || tableErrors.isNotEmpty()
}

class DownloadPreplannedOfflineMapJob internal constructor(
    val parameters: DownloadPreplannedOfflineMapParameters,
    val downloadDirectoryPath: String,
) : Job() {
    /** The outcome of the download; it is set once the job has succeeded. */
    lateinit var result: DownloadPreplannedOfflineMapResult
        private set

    /**
     * Only the folder is made and nothing is written into it, where the engine's job downloads the
     * area's package there. The map comes from the area's portal item, so once it is loaded its
     * layers take the service URLs of that item's data.
     */
    override fun execute() {
        val directory = File(downloadDirectoryPath)
        if (!directory.exists() && !directory.mkdirs()) {
            throw ArcGISRuntimeException(22, "Unable to create folder", "Unable to create $downloadDirectoryPath")
        }
        progress = 50
        checkCancelled()
        val map = ArcGISMap(parameters.preplannedMapArea.portalItem)
        val mobileMapPackage = MobileMapPackage(downloadDirectoryPath).apply { maps.add(map) }
        result = DownloadPreplannedOfflineMapResult(map, mobileMapPackage, emptyMap(), emptyMap())
    }
}

class OfflineMapTask private constructor(val portalItem: PortalItem?, val onlineMap: ArcGISMap?) {
    constructor(portalItem: PortalItem) : this(portalItem, null)
    constructor(onlineMap: ArcGISMap) : this(onlineMap.item, onlineMap)

    /** The preplanned areas of the web map: the map area items the portal relates to its item. */
    val preplannedMapAreasAsync: ListenableFuture<List<PreplannedMapArea>>
        get() = StandInFuture.of {
            val item = portalItem ?: return@of emptyList()
            item.loadAsync()
            item.loadError?.let { throw it }
            val related = item.portal.getJson("content/items/${item.itemId}/relatedItems", "&relationshipType=Map2Area&direction=forward")
            (related["relatedItems"] as? JsonArray)?.filterIsInstance<JsonObject>()?.mapNotNull { area ->
                val id = (area["id"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                PreplannedMapArea(PortalItem(item.portal, id).apply {
                    title = (area["title"] as? JsonPrimitive)?.content ?: ""
                    type = (area["type"] as? JsonPrimitive)?.content ?: ""
                })
            } ?: emptyList()
        }

    fun createDefaultDownloadPreplannedOfflineMapParametersAsync(
        preplannedMapArea: PreplannedMapArea
    ): ListenableFuture<DownloadPreplannedOfflineMapParameters> =
        StandInFuture.of { DownloadPreplannedOfflineMapParameters(preplannedMapArea) }

    fun downloadPreplannedOfflineMap(
        parameters: DownloadPreplannedOfflineMapParameters,
        downloadDirectoryPath: String
    ): DownloadPreplannedOfflineMapJob = DownloadPreplannedOfflineMapJob(parameters, downloadDirectoryPath)
}
