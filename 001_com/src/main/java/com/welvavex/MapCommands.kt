/*
 * Defines the map commands: an application's layers and the user's choices for them, basemaps, web
 * maps, offline map areas, feature layer definitions and feature creation. mapRepository is the
 * shared entry point. Given an application id, it makes that application the global current one
 * before it hands back the Koin MapRepository. Commands that pass no id therefore work on
 * whichever application an earlier command made current. Results that carry data or an error code
 * are unwrapped, so a failure prints as an error line.
 */
package com.welvavex

import com.esri.core.geometry.Point
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.getLayerUrl
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.presenter.map.CreateFeatureHelper
import com.welvavex.presenter.map.MapLayerSelectionModel
import com.welvavex.presenter.map.MapRepository
import kotlinx.coroutines.coroutineScope
import org.koin.core.context.GlobalContext

/** The map repository, as the map window takes it; the chosen application becomes the current one. */
private fun mapRepository(applicationId: String? = null): MapRepository {
    // Without an id, GlobalState.currentApplicationId keeps the value that an earlier command set.
    applicationId?.let { GlobalState.currentApplicationId = it }
    return koinGet()
}

/** The map (part 3): one typed command for each job. */
val mapCommands: Map<String, Command> = mapOf(
    "map-layers" to Command("APP: the application's map layers with their service URL and the user's visible/searchable choice") { (app) ->
        val repository = mapRepository(app)
        // The stored selected and searchable flags are numbers, and comparing them with 1L gives
        // the defaults passed to isLayerVisible and isLayerSearchable.
        repository.getMapLayerSelections(app, null, false).map {
            // maplayer may be null, and its fields then print as "null" in the line.
            val layer = it.maplayer
            "${layer?.id} ${layer?.gisLayerName} ${layer?.getLayerUrl()} visible=${repository.isLayerVisible(layer?.id.toString(), it.selected == 1L)}" +
                " searchable=${repository.isLayerSearchable(layer?.id.toString(), it.searchable == 1L)}"
        }
    },
    "layer-select" to Command("APP LAYER VISIBLE SEARCHABLE: saves the user's choice for a layer") { (app, layer, visible, searchable) ->
        coroutineScope {
            // The layer id fills the model's first three fields. toBoolean is true only for
            // "true", ignoring case, so any other word saves false. coroutineScope returns only
            // after the coroutines launched in its scope finish, so "saved" follows the save.
            mapRepository(app).saveLayerPreference(this, MapLayerSelectionModel(layer, layer, layer, visible.toBoolean(), searchable.toBoolean()))
        }
        "saved"
    },
    "webmaps" to Command(": the web map configs of the applications") { mapRepository().getWebMaps() },
    "basemaps" to Command("APP: the application's basemaps, the selected one marked") { (app) ->
        val repository = mapRepository(app)
        // The layer selections are initialised before the basemap list is built, so the stored
        // selection can be read and marked.
        repository.initMapLayerSelections(app)
        repository.getBasemapListItems(repository.getAlreadySelectedBasemapValue())
    },
    "basemap-select" to Command("APP LAYER: saves the user's basemap") { (app, layer) ->
        mapRepository(app).updateBasemapUserPreference(layer)
        // Reads back the choice just saved; with no id, the same application stays current.
        mapRepository().getAlreadySelectedBasemapValue()
    },
    "offline-areas" to Command("[WEBMAP]: the offline map areas") { args -> mapRepository().getOfflineMapAreas(args.firstOrNull()) },
    "offline-download" to Command("WEBMAP PORTALITEM: downloads an offline map area") { (webMap, item) ->
        koinGet<MapHelperInterface>().downloadOfflineMapArea(webMap, item) {}.let { it.data ?: error(it.errorCode.toString()) }
    },
    "offline-area" to Command("ID: the state of an offline map area") { (id) ->
        mapRepository().getOfflineMapAreas().firstOrNull { it._id == id } ?: error("no offline map area $id")
    },
    "layer-defs" to Command(": fetches the tokens and definitions of the feature layers from the map server") {
        // The feature layer calls need the signed-in user id, and without it the command stops
        // here.
        val userId = koinGet<CredentialsServiceInterface>().getUserId() ?: error("not logged in")
        val repository = koinGet<ConfigDataRepositoryInterface>()
        // The tokens are fetched before the definitions.
        repository.fetchTokenForEsriFeatureLayers(userId = userId)
        repository.fetchFeatureLayerDefinitions(userId = userId)
        // Reads the stored definitions straight from the ConfigDatabase in the session scope.
        // getScope fails when no scope with that id is open, which ends the command with an error
        // line.
        GlobalContext.get().getScope("SESSION_SCOPE").get<ConfigDatabase>().featureLayerDefinitionQueries.selectAll().executeAsList()
            .map { "${it.featurelayerurl} ${it.name} ${it.geometrytype}" }
    },
    "feature-create" to Command("PORTAL WEBMAP LAYER X Y [NAME=VALUE...]: creates a feature on a layer of the web map, chosen as the create dialog chooses it, with the typed attributes at the point X Y") { args ->
        val (portal, webMap, layer, x, y) = args
        // The destructuring takes the first five words, which requiredWords already guarantees.
        val mapHelper = koinGet<MapHelperInterface>()
        // A temporary map of the web map and portal is built first, so the helper below can choose
        // among its layers.
        mapHelper.createTempMapForRelatedFeatureSearch(webMap, portal)
        val helper = CreateFeatureHelper(mapHelper)
        // Advances the create dialog one step from its initial state, with the typed layer as the
        // choice, and the selected template is read afterwards.
        helper.getNextDialogStateForState(helper.getInitialDialogState(), layer, mutableMapOf())
        val featureLayerInfo = helper.getSelectedTemplate() ?: error("no layer $layer to create features on")
        // Each word splits at its first '=', so "status=open" gives status to open. A word without
        // '=' maps to itself on both sides.
        val attributes = args.drop(5).associate { it.substringBefore('=') to it.substringAfter('=') }
        // X and Y are parsed as doubles, and a non-numeric word ends the command with an error
        // line.
        val position = PositionMetaData().init(Point(x.toDouble(), y.toDouble()))
        // A result without data ends the command with its error code as the message.
        mapHelper.createFeatureWithAttributes(attributes, position, featureLayerInfo).let { it.data ?: error(it.errorCode.toString()) }
    },
)
