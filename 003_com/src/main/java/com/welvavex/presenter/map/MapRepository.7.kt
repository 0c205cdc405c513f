package com.welvavex.presenter.map

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.map.GraphicOverlayDisplayItem
import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.getLayerUrl
import com.welvavex.data.repository.map.getMapLayerType
import com.welvavex.data.repository.map.getTiledServiceUrl
import com.welvavex.data.repository.map.pelnetix.case_.CaseRenderer
import com.welvavex.data.repository.map.pelnetix.casetask.CaseTaskRenderer
import com.welvavex.data.repository.map.pelnetix.caseviolation.CaseViolationRenderer
import com.welvavex.data.repository.map.pelnetix.inspection.InspectionRenderer
import com.welvavex.data.repository.map.pelnetix.servicerequest.ServiceRequestRenderer
import com.welvavex.data.repository.map.pelnetix.workorder.WorkOrderRenderer
import com.welvavex.data.repository.map.ebuilder.ActivityRenderer
import com.welvavex.data.repository.map.ebuilder.ApplicationRenderer
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.ebuildersync.EbuilderMapLayerInfo
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import com.welvavex.presenter.login.isEbuilderBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent

/**
 * Resolves base maps and overlay renderers from the module's map layer selections and the config
 * database.
 */
@StabilityInferred(parameters = 0)
class MapRepository(private val globalDataRepository: GlobalDataRepositoryInterface,
                    private val moduleMapLayerSelections: List<MapLayerSelectionDomainModel>): DbClient, KoinComponent {

    /* Returns null if no default base map exists. If no set-up base map is found, falls back to the first base layer,
    but only if that layer has no associated WebMap. */
    fun getDefaultBaseMapLayerDomainModel() : MapLayerDomainModel? {
        var baseMapDomainModel: MapLayerDomainModel? = null

        // Using a map for quick access
        val basemapLayerDefinitionMap = queryAllOnlineBasemapDefinition().associateBy { it.basemapurl }

        // See if a base map meant to be a base map was set up
        for (mapLayer in moduleMapLayerSelections ) {
            val domainBaseMap: MapLayerDomainModel? = mapLayer.maplayer
            // A layer counts as a set-up base map only if its tiled service URL matches a stored
            // online basemap definition.
            val basemapLayerDefinition = domainBaseMap?.let { getTiledServiceUrl(it) }?.let { basemapLayerDefinitionMap[it] }
            if(domainBaseMap != null && MapLayerType.Base == getMapLayerType(domainBaseMap) && basemapLayerDefinition != null) {
                baseMapDomainModel = domainBaseMap
                break
            }
        }

        //If no base map was set up, we fall back to the first base layer, unless it comes from a webmap
        if(baseMapDomainModel == null) {
            for(mapLayer in moduleMapLayerSelections) {
                if(  MapLayerType.Base == mapLayer.maplayer?.let { getMapLayerType(it) }) {
                    if (mapLayer.maplayer?.webMapId == null) {
                        baseMapDomainModel = mapLayer.maplayer
                    }
                    // Only the first base layer is ever considered: if it belongs to a WebMap, the
                    // result stays null and later base layers are not tried.
                    break
                }
            }
        }
        return baseMapDomainModel
    }

    /**
     * tempDb picks the temporary config database instead of the main one. Returns null when no
     * definition has this URL.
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
        // Runs the database lookups and renderer building off the caller's dispatcher.
        return withContext(Dispatchers.Default) {
            // Only viewable WorkOrderDetail layers of the current application are loaded here.
            val mapLayerSelections = getMapLayerSelections(
                GlobalState.currentApplicationId,
                MapLayerType.WorkOrderDetail,
                true
            )
            val graphicDisplayItems = arrayListOf<GraphicOverlayDisplayItem?>()
            mapLayerSelections.forEach { mapLayerSelection ->
                val layerUrl = mapLayerSelection.maplayer?.let { getLayerUrl(it) }
                var geometryType : String? = null

                var rendererJson: String? = null
                // The first matching branch wins. Map layer ids are checked before map service
                // ids, so a layer matching both gets the id-based renderer.
                if (mapLayerSelection.maplayer?.id ==
                    CaseConfigurations.caseMapLayerId) {
                        rendererJson = CaseRenderer.renderer

                } else if (mapLayerSelection.maplayer?.id ==
                    CaseTaskConfigurations.caseTaskMapLayerId) {

                    rendererJson = CaseTaskRenderer.renderer

                } else if (mapLayerSelection.maplayer?.id ==
                    CaseViolationConfigurations.caseViolationMapLayerId) {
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
                    val featureLayerDefinition =
                        getFeatureLayerDefinitionForUrlAndWebMapId(layerUrl!!, null)
                    if (featureLayerDefinition != null) {
                        geometryType = featureLayerDefinition?.geometrytype
                        rendererJson = featureLayerDefinition.renderer
                    } else {
                        errorLog("Cannot find feature layer definition for '$layerUrl'")
                        // Skips this selection, so a layer with no stored definition produces no
                        // overlay item.
                        return@forEach // continue
                    }
                }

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

    suspend fun shouldShowApplicationLayer() : Boolean {
        val organisation = globalDataRepository.queryOrganisation()

        // With no stored organisation the application layer is hidden.
        return organisation?.let {
            isEbuilderBackend(it)
        }  ?: false
    }

}
