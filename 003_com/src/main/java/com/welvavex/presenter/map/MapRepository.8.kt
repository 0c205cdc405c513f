package com.welvavex.presenter.map

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.pelnetix.CWEntityData
import com.welvavex.data.repository.pelnetix.toCwEntityData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemListItem
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.toDomainItemData
import com.welvavex.data.repository.map.GraphicOverlayDisplayItem
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.getLayerUrl
import com.welvavex.data.repository.map.pelnetix.gisFilteredRenderer
import com.welvavex.data.repository.map.pelnetix.associatedasset.AssociatedAssetRenderer
import com.welvavex.data.repository.map.ebuilder.ApplicationRenderer
import com.welvavex.data.sync.ebuildersync.EbuilderMapLayerInfo
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import tables.map.FeatureLayerDefinition
import tables.map.MapLayer
import tables.map.MapLayerSubtype

class MapRepository : DbClient, KoinComponent {

    val configCacheInterface: ConfigCacheInterface = get()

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
                // The application layer draws with the built-in application renderer and has no
                // feature layer definition, so its fallback renderer is built from a null geometry
                // type.
                if (mapLayerSelection.maplayer?.id == EbuilderMapLayerInfo.applicationMapLayerId) {
                    drawingInfoJson = ApplicationRenderer.renderer
                } else {
                    featureLayerDefinition =
                        getFeatureLayerDefinitionForUrlAndWebMapId(url = layerUrl!!, webmapId = null)
                    // A layer with no cached definition is logged and left out, so the other
                    // overlays are still returned.
                    if (featureLayerDefinition == null) {
                        errorLog("Cannot find feature layer definition for '$layerUrl'")
                        continue
                    }
                    drawingInfoJson = featureLayerDefinition.renderer
                }
                val drawingInfo = getRendererJsonString(drawingInfoJson)
                // Only the application layer can reach this point without a layer URL, and it gets
                // an empty string.
                val url = layerUrl ?: ""
                val fallbackRenderer = getFallbackRendererJson(featureLayerDefinition?.geometrytype)
                val graphicOverlay = GraphicOverlayDisplayItem(drawingInfo, fallbackRenderer, url, mapLayerSelection)
                graphicOverlays.add(graphicOverlay)
            }
            graphicOverlays
        }
    }

    private fun getFeatureLayerDefinitionForUrlAndWebMapId(url: String, webmapId: String?): FeatureLayerDefinition? {
        // The cache is keyed by the (url, webmapId) pair. The first definition is used, and a
        // missing or empty list gives null.
        val featureLayerDefinitions = configCacheInterface.featureLayerDefinitionCache.get(Pair(url, webmapId))
        return featureLayerDefinitions?.getOrNull(0)
    }

    fun getAssociatedAssetRendererJson(): String {
        return getRendererJsonString(AssociatedAssetRenderer.renderer)
    }

    /**
     * Saved queries share the GIS filtered renderer.
     */
    fun getSavedQueryRendererJson(): String {
        return getRendererJsonString(gisFilteredRenderer)
    }

    fun getGisFilteredRendererJson(): String {
        return getRendererJsonString(gisFilteredRenderer)
    }

    /**
     * Returns null both for a null id and for an id with no stored domain item.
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
     * Each lookup fails on its own: errors are logged and that name is left out. Names with no
     * entity are absent, and duplicate names collapse to one key.
     */
    fun getLayerNameToEntityUidFieldName(layerNames: List<String>): Map<String,CWEntityData> {
        val entityMap = mutableMapOf<String, CWEntityData>();
        layerNames.forEach { layerName ->
            try {
                val data = DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.cwEntityQueries.findEntityByLayerName(layerName)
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
        // Only one name is passed, so firstOrNull takes that layer's entity. A null gisLayerName
        // is looked up as an empty name.
        val underlyingLayerEntityUidField = getLayerNameToEntityUidFieldName(listOf(gisLayerName)).values.firstOrNull()?.entityUidField
        //check for subtypeId/assetTypeId match and get entityType (then map to entityUidField)
        val mapLayerSubtypes = getMapLayerSubtypes(mapLayer)
        val possibleMatch = mapLayerSubtypes.firstOrNull {
            // An assetTypeId of the literal "NULL" matches any asset type. A null feature subtype
            // matches only a row whose subtypeId is null.
            it.subtypeId == featureSubTypeValue?.toString() && ( it.assetTypeId == "NULL" || it.assetTypeId == featureAssetTypeValue?.toString())
        }
        // listOfNotNull skips the lookup when no subtype matched, so the result then falls back to
        // the layer's own entity.
        val subtypeEntityUidField = getEntityCodeToEntityUidFieldName(listOfNotNull(possibleMatch?.entityType)).values.firstOrNull()?.entityUidField
        //use subtypeEntityUidField & fall back to underlyingLayerEntityUidField
        return subtypeEntityUidField ?: underlyingLayerEntityUidField
    }


    /**
     * Same per-code rules as the layer-name lookup: failures are logged and skipped, and unknown
     * codes are absent from the map.
     */
    fun getEntityCodeToEntityUidFieldName(entityCodes: List<String>): Map<String,CWEntityData> {
        val entityMap = mutableMapOf<String, CWEntityData>();
        entityCodes.forEach { code ->
            try {
                val data = DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.cwEntityQueries.findByEntityCode(code)
                )
                if(data != null) {
                    entityMap.set(code, data.toCwEntityData())
                }
            }
            catch (ex: java.lang.Exception) {
                errorLog("could not find entity for layername " + code, ex)
            }
        }
        return entityMap
    }

    fun getMapLayerSubtypes(mapLayer: MapLayer): List<MapLayerSubtype> {
        return configDatabase.mapLayerSubTypeQueries.selectByMapLayerId(mapLayer._id).executeAsList()
    }

    suspend fun getDomainItemAttributes(domainItemListItem: DomainItemListItem): Map<String,Any?> {
        return withContext(Dispatchers.Default) {
            val attributes = mutableMapOf<String, Any?>()
            val domainItemAttributeDefinitions =
                configCacheInterface.formDefinitionAttributeDefinitionsCache.get(domainItemListItem.formDefinition._id)?.values
                    ?: ArrayList()
            val constructedAttributes = runBlocking {
                buildDomainItemAttributes(domainItemListItem, domainItemAttributeDefinitions)
            }
            // Known domain properties are keyed by their georest name, all others by column name
            constructedAttributes.values.forEach { customFieldData ->
                val domainProperty = DomainItemUtil.Property.fromString(customFieldData.columnName)
                if (domainProperty != DomainItemUtil.Property.unknown && !domainProperty.georestName.isNullOrEmpty()) {
                    attributes[domainProperty.georestName] = getAttributeValue(customFieldData)
                } else {
                    attributes[customFieldData.columnName] = getAttributeValue(customFieldData)
                }
            }
            // __id and __selected are only defaults, so values built from the item's own
            // attributes win.
            if (!attributes.containsKey("__id")) {
                attributes["__id"] = domainItemListItem.id
            }
            if (!attributes.containsKey("__selected")) {
                attributes["__selected"] = false
            }
            // toMap hands back a read-only copy rather than the mutable working map.
            attributes.toMap()
        }
    }

    /**
     * Only plain scalar values pass through and enums become their name. Any other type, or null,
     * is stored as null.
     */
    private fun getAttributeValue(customFieldData: CustomFieldData): Any? {
        return when (val fieldValue = customFieldData.value) {
            is Long, is Int, is Double, is Float, is String, is Boolean -> fieldValue
            is Enum<*> -> fieldValue.name
            else -> null
        }
    }
}
