/*
 * Reads, creates and edits map features and their attachments through the ArcGIS runtime, builds
 * form attribute definitions from table fields, and manages offline map areas. Feature reads
 * prefer an offline geodatabase table of the current map, which
 * createTempMapForRelatedFeatureSearch sets, and otherwise open the service table at the layer
 * URL. Three pieces of state are shared: that map with its package path, service tables cached by
 * URL, and features cached by id. A feature must be read or created through this helper before
 * updateFeatureAttributes, canUpdate or canEditGeometry can use it, and reset clears all of this
 * state.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.FeatureTableEditResult
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.Geodatabase
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.MobileMapPackage
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.tasks.geodatabase.GeodatabaseSyncTask
import com.esri.core.geometry.Geometry
import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.data.FeatureAttachment
import com.welvavex.data.FeatureItem
import com.welvavex.data.OfflineMapAreaData
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.mapPositionMetadataToEsriFieldValues
import com.welvavex.data.repository.mapPositionMetadataToEsriFieldValuesForPolygonOrPolylineTypes
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.sync.common.SyncState
import com.welvavex.kmp.core.DataResult
import com.welvavex.kmp.core.ListResult
import com.welvavex.kmp.core.UnitResult
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.presenter.map.FeatureLayerInfo
import com.welvavex.presenter.map.FeatureLayerItem
import com.welvavex.presenter.map.FeatureTypeItem
import com.welvavex.presenter.map.MapLayerInfo
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import tables.map.MapLayer
import unnamed.FILE_PATH_SEPARATOR
import unnamed.documentRoot
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.esri.arcgisruntime.geometry.GeometryEngine as EsriGeometryEngine
import com.esri.arcgisruntime.geometry.Geometry as EsriGeometry

/**
 * The desktop map helper: reads and edits the features of the map's feature services and of the
 * downloaded offline maps through the map engine, and manages the offline map areas.
 *
 * Online layers are opened by their URL. The web map of the current search (its layers and
 * tables, or those of its downloaded offline map) is held in [tempMapForRelatedFeatureSearch].
 */
class DesktopMapHelper(
    val connectivityUtil: ConnectivityUtil,
    private val fileDependenciesHelper: FileDependenciesHelperInterface,
    private val settingsManager: SettingsManagerInterface,
) : MapHelperInterface, MapHolderInterface {

    /** The web map whose layers and tables searches and offline queries use. */
    var tempMapForRelatedFeatureSearch: ArcGISMap? = null

    // Path of the offline map package tempMapForRelatedFeatureSearch was read from, if any
    private var offlineMapPackagePath: String? = null

    // Online feature tables by layer URL, opened once
    private val serviceFeatureTables = ConcurrentHashMap<String, ServiceFeatureTable>()

    // Features read or created here, by feature id, so they can be edited later
    private val featureCache = ConcurrentHashMap<String, Feature>()

    /**
     * Registers the factory MapGeometry uses to build geometries. The methods below read native
     * geometry only from DesktopMapGeometry and treat any other MapGeometry as absent.
     */
    init {
        // The desktop builds its map geometries on the engine's geometry
        MapGeometry.setFactory(object : MapGeometry.Factory {
            override fun create(geometry: Geometry?, spatialReference: SpatialReference?): MapGeometry =
                DesktopMapGeometry(geometry, spatialReference)
        })
    }

    /**
     * objectId is passed through unchanged to convertToFeatureItem.
     */
    internal fun convertFeatureToFeatureItem(
        table: ArcGISFeatureTable,
        feature: Feature,
        objectId: String? = null,
    ): FeatureItem = feature.convertToFeatureItem(table, objectId)

    /**
     * The same table object is returned for a URL until reset clears the cache, and load() is
     * called on every request, including the first.
     */
    private suspend fun serviceFeatureTable(featureLayerUrl: String): ServiceFeatureTable =
        serviceFeatureTables.getOrPut(featureLayerUrl) { ServiceFeatureTable(featureLayerUrl) }.load()

    // The feature tables of the current web map: those of its feature layers, then its tables
    private fun mapFeatureTables(): List<FeatureTable> =
        tempMapForRelatedFeatureSearch?.let { map ->
            map.operationalLayers.filterIsInstance<FeatureLayer>().map { it.featureTable } + map.tables
        } ?: emptyList()

    // A table of the current web map found by its layer id or its table name
    private fun mapFeatureTable(layerIdOrTableName: String): FeatureTable? =
        tempMapForRelatedFeatureSearch?.operationalLayers?.filterIsInstance<FeatureLayer>()
            ?.firstOrNull { it.id == layerIdOrTableName }?.featureTable
            ?: mapFeatureTables().firstOrNull { it.tableName.equals(layerIdOrTableName, ignoreCase = true) }

    // The offline table holding the layer, found by one of its names
    private fun geodatabaseFeatureTable(aliasNames: List<String>): GeodatabaseFeatureTable? =
        mapFeatureTables().filterIsInstance<GeodatabaseFeatureTable>().firstOrNull { table ->
            aliasNames.any { it.equals(table.tableName, ignoreCase = true) }
        }

    // The offline table of the layer when it was downloaded, otherwise its online table
    private suspend fun featureTable(aliasNames: List<String>, featureLayerUrl: String): ArcGISFeatureTable =
        geodatabaseFeatureTable(aliasNames) ?: serviceFeatureTable(featureLayerUrl)

    /**
     * Only a numeric feature id can be queried, as an object id: "42" looks up object 42, while
     * "abc" or null returns null without a query. The first match is cached under the id string,
     * which lets later updates and capability checks find it.
     */
    private suspend fun queryFeature(table: FeatureTable, featureId: String?): Feature? {
        val objectId = featureId?.toLongOrNull() ?: return null
        val query = QueryParameters().apply { objectIds.add(objectId) }
        return QueryFeatureFromLayers(withContext(Dispatchers.IO) { table.queryFeaturesAsync(query) })
            ?.firstOrNull()
            ?.also { featureCache[featureId] = it }
    }

    /**
     * Blocks an IO thread on the future; a failed operation rethrows from get(), and the callers'
     * catch blocks turn that into error results.
     */
    private suspend fun <T> await(future: ListenableFuture<T>): T = withContext(Dispatchers.IO) { future.get() }

    // Sends the waiting edits of a service table to its service; geodatabase edits wait for sync
    private suspend fun applyEdits(table: FeatureTable, featureId: String): UnitResult {
        // Only a service table that belongs to a service geodatabase sends anything; any other
        // table gets a fresh UnitResult without an attempt. The coroutine resumes through
        // UpdateFeatureEditsRunnable once the apply finishes.
        val serviceGeodatabase = (table as? ServiceFeatureTable)?.serviceGeodatabase ?: return UnitResult()
        val future: ListenableFuture<List<FeatureTableEditResult>> = serviceGeodatabase.applyEditsAsync()
        return suspendCoroutine { continuation ->
            future.addDoneListener(UpdateFeatureEditsRunnable(future, continuation, featureId))
        }
    }

    /**
     * The domain is checked only for the remaining types, so a text field with any domain becomes
     * CODED_VALUE while an integer field with a domain stays FieldTypeInteger.
     */
    private fun fieldTypeOf(field: Field): FieldType = when (field.fieldType) {
        Field.Type.SHORT, Field.Type.INTEGER, Field.Type.OID -> FieldType.FieldTypeInteger
        Field.Type.DOUBLE, Field.Type.FLOAT -> FieldType.FieldTypeDouble
        Field.Type.DATE -> FieldType.FieldTypeDate
        Field.Type.GEOMETRY -> FieldType.FieldTypeGeometry
        else -> if (field.domain != null) FieldType.CODED_VALUE else FieldType.FieldTypeString
    }

    // The attribute definition the forms show for a field of a feature table
    private fun attributeDefinition(field: Field, sortOrder: Int, defaultValue: Any?): AttributeDefinitionData =
        AttributeDefinitionData(
            active = true,
            aliasName = field.alias,
            columnName = field.name,
            defaultValue = defaultValue?.toString(),
            description = field.alias,
            editable = field.isEditable,
            id = field.name,
            length = field.length.toLong(),
            mandatory = !field.isNullable,
            sortOrder = sortOrder.toLong(),
            type = fieldTypeOf(field).name,
            visibility = true,
        )

    override suspend fun hasRelatedFeatures(
        featureId: String,
        description: String,
        getMapLayerInfo: (featureId: String) -> MapLayerInfo
    ): Boolean {
        // The map engine keeps no relationships between the tables, so no feature has related ones
        return false
    }

    /**
     * Reads from the offline table when the layer was downloaded. A missing or non-numeric id, a
     * result that is not an ArcGISFeature and any thrown failure all give the same error key.
     */
    override suspend fun queryFeatureAttachments(
        featureId: String,
        featureLayerUrl: String,
        layerNames: List<String>
    ): ListResult<FeatureAttachment> {
        val result = ListResult<FeatureAttachment>()
        try {
            val feature = queryFeature(featureTable(layerNames, featureLayerUrl), featureId) as? ArcGISFeature
            if (feature == null) {
                result.error("GIS_FEATURE_DETAIL_FAILED_TO_QUERY_ATTACHMENTS")
            } else {
                result.list = await(feature.fetchAttachmentsAsync()).map {
                    FeatureAttachment(it.id, it.name, it.size, false, it.contentType)
                }
            }
        } catch (e: Exception) {
            errorLog("Failed to query the attachments of feature $featureId", e)
            result.error("GIS_FEATURE_DETAIL_FAILED_TO_QUERY_ATTACHMENTS")
        }
        return result
    }

    override suspend fun createFeatureWithAttributes(
        attributes: Map<String, Any?>,
        geometry: PositionMetaData?,
        featureLayerInfo: FeatureLayerInfo
    ): DataResult<FeatureItem> {
        // Only a table of the current map can receive a new feature; there is no fallback to a
        // layer URL here.
        val table = mapFeatureTable(featureLayerInfo.layerId) as? ArcGISFeatureTable
            ?: return DataResult<FeatureItem>().apply { error("GIS_FEATURE_DETAIL_FAILED_TO_CREATE_NEW_FEATURE") }
        // The template's attributes come first; the given attributes and the position fields override them
        val template = table.featureTypes.firstOrNull { it.name == featureLayerInfo.featureType }
            ?.templates?.firstOrNull { it.name == featureLayerInfo.template }
        val nativeGeometry = (geometry?.toMapGeometry() as? DesktopMapGeometry)?.nativeGeometry
        // Position fields depend on the layer's geometry type. They are kept only where the table
        // has a field of that name, ignoring case, so position keys the table lacks never reach
        // createFeature.
        val positionFields = when (featureLayerInfo.geometryType) {
            null -> emptyMap()
            Geometry.Type.Point -> geometry?.mapPositionMetadataToEsriFieldValues() ?: emptyMap()
            else -> geometry?.mapPositionMetadataToEsriFieldValuesForPolygonOrPolylineTypes() ?: emptyMap()
        }.filterKeys { key -> table.fields.any { it.name.equals(key, ignoreCase = true) } }
        // Later maps win in the sum, so a template status of NEW and a given status of OPEN store
        // OPEN. A missing or unconverted geometry creates the feature without one.
        val newFeature = table.createFeature(
            (template?.prototypeAttributes ?: emptyMap()) + attributes + positionFields,
            nativeGeometry
        )
        val future = table.addFeatureAsync(newFeature)
        val result = suspendCoroutine<DataResult<out FeatureItem?>> { continuation ->
            future.addDoneListener(CreateFeatureRunnable(future, table, this, newFeature, newFeature, continuation))
        }
        // Caching the new feature under its returned id lets updateFeatureAttributes and the
        // attachment methods use it without a query.
        result.data?.featureId?.let { featureCache[it] = newFeature }
        return DataResult<FeatureItem>(result.data).apply { applyResult(result) }
    }

    override suspend fun updateFeatureAttributes(
        featureId: String,
        attributes: Map<String, Any?>,
        geometry: PositionMetaData?
    ): UnitResult {
        // Only a cached feature can be updated, so the feature must have been read or created here
        // since the last reset or removeFeatureFromCache.
        val feature = featureCache[featureId]
        val table = feature?.featureTable
            ?: return UnitResult().apply { error("GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_FEATURE") }
        // putAll merges, so attributes not passed keep their current values, and the geometry
        // changes only when a DesktopMapGeometry is given.
        feature.attributes.putAll(attributes)
        (geometry?.toMapGeometry() as? DesktopMapGeometry)?.nativeGeometry?.let { feature.geometry = it }
        val future = table.updateFeatureAsync(feature)
        val result = suspendCoroutine<UnitResult> { continuation ->
            future.addDoneListener(UpdateFeatureRunnable(future, continuation, featureId))
        }
        // Edits are sent to the service only after the local update succeeded, and the outcome of
        // the send is merged into the returned result.
        if (result.ok) result.applyResult(applyEdits(table, featureId))
        return result
    }

    override suspend fun queryFeatureDetails(
        aliasNames: List<String>,
        featureLayerUrl: String,
        featureId: String?,
        entityUidField: String?,
    ): Map<AttributeDefinitionData, Any> {
        val table = featureTable(aliasNames, featureLayerUrl)
        val feature = queryFeature(table, featureId) ?: return emptyMap()
        val details = LinkedHashMap<AttributeDefinitionData, Any>()
        // The index counts every field, so skipped fields leave gaps in sortOrder; e.g. fields A,
        // B, C with no description for B give sortOrders 0 and 2.
        table.fields.forEachIndexed { index, field ->
            val value = feature.getAttributeDescription(field.name) ?: return@forEachIndexed
            details[attributeDefinition(field, index, null)] = value
        }
        return details
    }

    /**
     * Returns null, not false, when the id is null, the feature is not cached or the feature has
     * no table.
     */
    override fun canUpdate(featureId: String?): Boolean? =
        featureId?.let { featureCache[it] }?.let { feature -> feature.featureTable?.canUpdate(feature) }

    /**
     * The answer comes from the feature's table, so it is the same for every feature of that
     * table.
     */
    override fun canEditGeometry(featureId: String?): Boolean? =
        featureId?.let { featureCache[it] }?.featureTable?.canEditGeometry()

    override suspend fun queryFeatureAttributes(
        aliasNames: List<String>,
        featureLayerUrl: String,
        featureId: String?,
        entityUidField: String?
    ): Map<String, Any> {
        // Attributes holding null are left out, and that filter is what the !! on each value
        // relies on.
        val feature = queryFeature(featureTable(aliasNames, featureLayerUrl), featureId) ?: return emptyMap()
        return feature.attributes.filterValues { it != null }.mapValues { it.value!! }
    }

    // The feature of an attachment call, read again from its layer
    private suspend fun attachmentFeature(featureId: String, featureLayerUrl: String): ArcGISFeature? =
        (featureCache[featureId] as? ArcGISFeature) ?: queryFeature(serviceFeatureTable(featureLayerUrl), featureId) as? ArcGISFeature

    /**
     * A feature that is not cached is read from the service table at the URL, never from an
     * offline table. The new attachment's id is returned only when sending the edits succeeded.
     */
    override suspend fun addFeatureAttachment(
        featureId: String,
        featureLayerUrl: String,
        attachmentName: String,
        contentType: String,
        content: ByteArray,
    ): DataResult<String> {
        val result = DataResult<String>()
        try {
            val feature = attachmentFeature(featureId, featureLayerUrl)
                ?: return result.apply { error("GIS_FEATURE_DETAIL_FAILED_TO_ADD_ATTACHMENT") }
            val attachment = await(feature.addAttachmentAsync(content, contentType, attachmentName))
            // A feature without a table skips the send, and the id is still returned.
            feature.featureTable?.let { result.applyResult(applyEdits(it, featureId)) }
            if (result.ok) result.data = attachment.id.toString()
        } catch (e: Exception) {
            errorLog("Failed to add attachment $attachmentName to feature $featureId", e)
            result.error("GIS_FEATURE_DETAIL_FAILED_TO_ADD_ATTACHMENT")
        }
        return result
    }

    override suspend fun deleteFeatureAttachment(
        featureId: String,
        featureLayerUrl: String,
        attachmentId: Long,
    ): DataResult<String> {
        val result = DataResult<String>()
        try {
            val feature = attachmentFeature(featureId, featureLayerUrl)
            // Attachments are listed and matched by numeric id; an unknown id gives the delete
            // error without touching the feature.
            val attachment = feature?.let { await(it.fetchAttachmentsAsync()) }?.firstOrNull { it.id == attachmentId }
            if (feature == null || attachment == null) {
                result.error("GIS_FEATURE_DETAIL_FAILED_TO_DELETE_ATTACHMENT")
            } else {
                await(feature.deleteAttachmentAsync(attachment))
                feature.featureTable?.let { result.applyResult(applyEdits(it, featureId)) }
                if (result.ok) result.data = attachmentId.toString()
            }
        } catch (e: Exception) {
            errorLog("Failed to delete attachment $attachmentId of feature $featureId", e)
            result.error("GIS_FEATURE_DETAIL_FAILED_TO_DELETE_ATTACHMENT")
        }
        return result
    }

    override suspend fun updateFeatureAttachmentName(
        featureId: String,
        featureLayerUrl: String,
        attachmentId: String,
        attachmentName: String,
        contentType: String,
    ): DataResult<String> {
        val result = DataResult<String>()
        try {
            val feature = attachmentFeature(featureId, featureLayerUrl)
            val attachment = feature?.let { await(it.fetchAttachmentsAsync()) }
                ?.firstOrNull { it.id.toString() == attachmentId }
            if (feature == null || attachment == null) {
                result.error("GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_ATTACHMENT")
            } else {
                // updateAttachmentAsync takes the data as well, so renaming reads the current
                // content fully into memory and writes it back under the new name; use closes the
                // stream.
                val content = await(attachment.fetchDataAsync()).use { it.readBytes() }
                await(feature.updateAttachmentAsync(attachment, attachmentName, contentType, content))
                feature.featureTable?.let { result.applyResult(applyEdits(it, featureId)) }
                if (result.ok) result.data = attachmentId
            }
        } catch (e: Exception) {
            errorLog("Failed to rename attachment $attachmentId of feature $featureId", e)
            result.error("GIS_FEATURE_DETAIL_FAILED_TO_UPDATE_ATTACHMENT")
        }
        return result
    }

    /**
     * Always asks the service table at the URL, even when the layer was downloaded; a table that
     * fails to open counts as having no attachments.
     */
    override suspend fun attachmentsEnabled(featureLayerUrl: String): Boolean =
        try {
            serviceFeatureTable(featureLayerUrl).hasAttachments
        } catch (e: Exception) {
            errorLog("Failed to open the layer $featureLayerUrl", e)
            false
        }

    /**
     * Definitions follow the table's field order. For a new feature, non-editable fields are
     * dropped before indexing, so sortOrders stay contiguous, and a geometry definition is
     * appended after them; e.g. five editable fields put it at sortOrder 5. Each value is the
     * template's prototype value or an empty string.
     */
    override suspend fun getFeatureAttributeDefinitions(
        featureLayerKey: String,
        selectedFeatureType: String,
        selectedTemplateName: String,
        entityUidField: String?,
        geometryType: Geometry.Type?,
        isCreate: Boolean,
    ): Map<AttributeDefinitionData, Any> {
        val table = mapFeatureTable(featureLayerKey) as? ArcGISFeatureTable ?: return emptyMap()
        val template = table.featureTypes.firstOrNull { it.name == selectedFeatureType }
            ?.templates?.firstOrNull { it.name == selectedTemplateName }
        val definitions = LinkedHashMap<AttributeDefinitionData, Any>()
        // A new feature gets no object or global id, so only editable fields are shown for it
        table.fields.filter { !isCreate || it.isEditable }.forEachIndexed { index, field ->
            val defaultValue = template?.prototypeAttributes?.get(field.name)
            definitions[attributeDefinition(field, index, defaultValue)] = defaultValue ?: ""
        }
        if (isCreate && geometryType != null) {
            definitions[createGeometryAttributeDefinitionForField(featureLayerKey, definitions.size.toLong(), geometryType)] = ""
        }
        return definitions
    }

    override fun getCenterForGeometry(geometry: MapGeometry?): Point? = geometry?.centre

    /**
     * Collects the values of every field key, every field key with one digit (field0 to field9)
     * and every normalizationField key, at any depth; e.g.
     * {"renderer":{"field1":"STATUS","field2":"TYPE"}} gives STATUS and TYPE. The fallback is used
     * only when the first JSON is null, blank, not an object or invalid. A valid renderer with no
     * such keys returns an empty set without trying the fallback.
     */
    override fun getRendererFieldNames(rendererJson: String?, fallBackRendererJson: String): Set<String> {
        // The renderer may come bare or inside its drawing info
        fun fieldNames(json: String?): Set<String>? = try {
            val root = json?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) } as? JsonObject
            val renderer = (root?.get("renderer") as? JsonObject) ?: root
            renderer?.let { r ->
                val names = mutableSetOf<String>()
                fun collect(element: JsonElement?) {
                    when (element) {
                        is JsonObject -> element.forEach { (key, value) ->
                            if ((key == "field" || key.matches(Regex("field[0-9]")) || key == "normalizationField") &&
                                value is JsonPrimitive
                            ) {
                                value.contentOrNull?.takeIf { it.isNotEmpty() }?.let { names.add(it) }
                            } else {
                                // A key that matches but holds an object or array is searched like
                                // any other value.
                                collect(value)
                            }
                        }
                        is JsonArray -> element.forEach { collect(it) }
                        else -> {}
                    }
                }
                collect(r)
                names
            }
        } catch (e: Exception) {
            errorLog("Invalid renderer JSON", e)
            null
        }
        return fieldNames(rendererJson) ?: fieldNames(fallBackRendererJson) ?: emptySet()
    }

    /**
     * Values of non-date types pass through untouched. A date may come as a Calendar, Date,
     * Instant, a number of milliseconds, or a string holding either milliseconds or an ISO-8601
     * instant; anything else, or an unparseable string, becomes null.
     */
    override fun convertDateFieldValuesToNativeFormat(attributes: Map<String, Pair<FieldType, Any?>>): Map<String, Any?> =
        attributes.mapValues { (_, typeAndValue) ->
            val (type, value) = typeAndValue
            if (type != FieldType.FieldTypeDate && type != FieldType.FieldTypeDateOnly) {
                value
            } else {
                // The map engine takes dates as calendars in UTC
                val millis = when (value) {
                    is Calendar -> value.timeInMillis
                    is Date -> value.time
                    is Instant -> value.toEpochMilliseconds()
                    is Number -> value.toLong()
                    is String -> value.toLongOrNull() ?: runCatching { Instant.parse(value).toEpochMilliseconds() }.getOrNull()
                    else -> null
                }
                millis?.let { Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = it } }
            }
        }

    // This core has no map window: there is no map view to hand the temp map to
    override suspend fun setMapToTempInstance() {}

    override fun isMapSetToMapView(): Boolean = false

    /**
     * Afterwards, features read earlier cannot be updated until they are read again, and the next
     * lookup reopens service tables.
     */
    override fun reset() {
        tempMapForRelatedFeatureSearch = null
        offlineMapPackagePath = null
        serviceFeatureTables.clear()
        featureCache.clear()
    }

    override suspend fun queryRelatedFeatures(
        featureItems: List<FeatureItem>,
        scope: CoroutineScope?,
        getMapLayerInfo: (id: String) -> MapLayerInfo,
        getEntityUidFieldForFeature: (
            layerName: Any,
            tableType: Any,
            mapLayer: MapLayer
        ) -> String
    ): Boolean {
        // The map engine keeps no relationships between the tables, so there is nothing to read
        return false
    }

    /**
     * The key is matched ignoring case and the first match wins; a null object or a missing key
     * gives null.
     */
    override fun getNativeValueForNativeObject(nativeObject: Map<String, Any?>?, entityUidField: String): Any? =
        nativeObject?.entries?.firstOrNull { it.key.equals(entityUidField, ignoreCase = true) }?.value

    override suspend fun cancelDownloadOfflineMapArea(portalItemId: String): UnitResult =
        DownloadOfflineMapTask.cancelJob(portalItemId)

    override suspend fun downloadOfflineMapArea(
        webMapId: String,
        portItemId: String,
        updateProgress: (Int) -> Unit
    ): DataResult<OfflineMapAreaData> = DownloadOfflineMapTask.download(webMapId, portItemId, updateProgress)

    override suspend fun downloadOfflineMapsForWebMap(
        autoDownloadFirstOfflineMap: Boolean,
        webMapId: String,
        syncState: SyncState,
        updateProgress: (Int) -> Unit
    ): ListResult<OfflineMapAreaData> =
        // The task downloads the first area only when none is downloaded yet
        DownloadOfflineMapTask.download(!autoDownloadFirstOfflineMap, webMapId, syncState, updateProgress)

    /**
     * When the deleted area is the package the current map was opened from, reset drops the map
     * and the caches before the folder is removed. Old offline maps are purged even when no folder
     * was found.
     */
    override fun deleteOfflineMapArea(webMapId: String, portalItemId: String) {
        DownloadOfflineMapTask.getExistingOfflineMapDirectoryPath(webMapId, portalItemId, false)?.let { path ->
            if (path == offlineMapPackagePath) reset()
            DownloadOfflineMapTask.deleteFolder(path)
        }
        DownloadOfflineMapTask.purgeOldOfflineMaps(webMapId, portalItemId)
    }

    /**
     * The license call runs on the IO dispatcher, off the caller's thread.
     */
    override suspend fun applyArcGISLicense() {
        withContext(Dispatchers.IO) { ArcGISLicenseUtil.applyLicense() }
    }

    /**
     * Prefers the offline table when the layer was downloaded. A missing feature or attachment
     * gives the download error, and the whole attachment is read into memory.
     */
    override suspend fun downloadFeatureAttachment(
        featureId: Long,
        attachmentId: Long,
        featureLayerUrl: String,
        layerNames: List<String>,
    ): DataResult<ByteArray> {
        val result = DataResult<ByteArray>()
        try {
            val feature = queryFeature(featureTable(layerNames, featureLayerUrl), featureId.toString()) as? ArcGISFeature
            val attachment = feature?.let { await(it.fetchAttachmentsAsync()) }?.firstOrNull { it.id == attachmentId }
            if (attachment == null) {
                result.error("GIS_FEATURE_DETAIL_FAILED_TO_DOWNLOAD_ATTACHMENT")
            } else {
                result.data = await(attachment.fetchDataAsync()).use { it.readBytes() }
            }
        } catch (e: Exception) {
            errorLog("Failed to download attachment $attachmentId of feature $featureId", e)
            result.error("GIS_FEATURE_DETAIL_FAILED_TO_DOWNLOAD_ATTACHMENT")
        }
        return result
    }

    /**
     * A missing folder lists as null, which counts as no offline maps.
     */
    override fun areOfflineMapsAvailableForWebMap(webMapId: String): Boolean =
        File(DownloadOfflineMapTask.getOfflineMapsDirectoryPath(webMapId))
            .listFiles { file -> file.name.endsWith(".mmpk") }?.isNotEmpty() == true

    /**
     * The path lookup passes false, the same flag deleteOfflineMapArea uses, so both measure and
     * delete the same folder.
     */
    override fun getOfflineMapAreaSize(webMapId: String, portalItemId: String): Long =
        DownloadOfflineMapTask.getFolderSize(
            DownloadOfflineMapTask.getExistingOfflineMapDirectoryPath(webMapId, portalItemId, false)
        )

    /**
     * Returns null when the input is not a DesktopMapGeometry or when the engine cannot project
     * it.
     */
    override fun project(mapGeometry: MapGeometry?, spatialReference: SpatialReference?): MapGeometry? {
        val nativeGeometry = (mapGeometry as? DesktopMapGeometry)?.nativeGeometry ?: return null
        val projected: EsriGeometry = EsriGeometryEngine.project(nativeGeometry, EsriWktUtils.convert(spatialReference))
            ?: return null
        return DesktopMapGeometry(projected)
    }

    /**
     * Only the current map's offline tables are searched by name, so the URL and feature id do not
     * affect the answer.
     */
    override suspend fun isGeodatabaseFeatureTable(
        aliasNames: List<String>,
        featureLayerUrl: String,
        featureId: String?
    ): Boolean = geodatabaseFeatureTable(aliasNames) != null

    /**
     * Only geodatabases of the current map that hold local edits are synced, one after another and
     * each once, even when several tables share it. The done listener is added before start so
     * that completion cannot be missed. A failing geodatabase is logged without stopping the rest.
     */
    override suspend fun syncGeodatabase(webmapId: String, syncState: SyncState, scope: CoroutineScope?) {
        val geodatabases = mapFeatureTables().filterIsInstance<GeodatabaseFeatureTable>()
            .mapNotNull { it.geodatabase }
            .distinctBy { it.path }
            .filter { it.hasLocalEdits() }
        for (geodatabase in geodatabases) {
            try {
                info("Syncing the edits of ${geodatabase.path}")
                val syncTask = GeodatabaseSyncTask(geodatabase.serviceUrl).load()
                val parameters = createOfflineSyncParameters(syncTask, geodatabase)
                val job = syncTask.syncGeodatabase(parameters, geodatabase)
                suspendCoroutine<Unit> { continuation ->
                    job.addJobDoneListener { continuation.resume(Unit) }
                    job.start()
                }
                job.error?.let { errorLog("Failed to sync ${geodatabase.path}", it) }
            } catch (e: Exception) {
                errorLog("Failed to sync ${geodatabase.path}", e)
            }
        }
    }

    /**
     * A found feature is also cached, as queryFeature does for every read, so a later update can
     * use it.
     */
    override suspend fun hasFeatureById(featureId: String, featureLayerUrl: String, aliasNames: List<String>): Boolean =
        try {
            queryFeature(featureTable(aliasNames, featureLayerUrl), featureId) != null
        } catch (e: Exception) {
            errorLog("Failed to query feature $featureId", e)
            false
        }

    /**
     * Picks the most recently modified .mmpk of the web map and opens its first map. With no
     * package, or one that fails to open, the web map is loaded from the portal. Cached service
     * tables and features are kept; only reset or an empty id clears them.
     */
    override suspend fun createTempMapForRelatedFeatureSearch(webMapId: String?, portalUrl: String?) {
        if (webMapId.isNullOrEmpty()) {
            reset()
            return
        }
        // A downloaded offline map of the web map is used before the online web map
        val packagePath = File(DownloadOfflineMapTask.getOfflineMapsDirectoryPath(webMapId))
            .listFiles { file -> file.name.endsWith(".mmpk") }?.maxByOrNull { it.lastModified() }?.absolutePath
        val map = packagePath?.let { path ->
            try {
                MobileMapPackage(path).load().maps.firstOrNull()
            } catch (e: Exception) {
                errorLog("Failed to open the offline map $path", e)
                null
            }
        } ?: ArcGISMap(PortalItem(ArcGISLicenseUtil.createPortal(portalUrl), webMapId))
        tempMapForRelatedFeatureSearch = map
        // deleteOfflineMapArea compares against this path to decide when to reset, so it is kept
        // only when the chosen map has no portal item.
        offlineMapPackagePath = packagePath.takeIf { map.item == null }
        loadTempMapForRelatedFeatureSearch()
    }

    /**
     * Layers come first, by id or, when the id is empty, by feature table name; standalone tables
     * follow by name. These are the keys mapFeatureTable resolves, and a non-feature layer with an
     * empty id gives null.
     */
    override suspend fun getLayerIdsOrTableNames(): List<String?> {
        val map = tempMapForRelatedFeatureSearch ?: return emptyList()
        return map.operationalLayers.map { layer -> layer.id.ifEmpty { (layer as? FeatureLayer)?.featureTable?.tableName } } +
            map.tables.map { it.tableName }
    }

    /**
     * The geodatabase of a loaded offline table wins. Otherwise the first .geodatabase file found
     * under the package path is returned, or null when there is no package.
     */
    override fun getGeodatabasePath(): String? =
        mapFeatureTables().filterIsInstance<GeodatabaseFeatureTable>().firstNotNullOfOrNull { it.geodatabase?.path }
            ?: offlineMapPackagePath?.let { path ->
                File(path).walk().firstOrNull { it.isFile && it.extension == "geodatabase" }?.absolutePath
            }

    // Runs the where clause of each table and turns the features found into items
    private suspend fun queryByWhereClause(
        queries: Map<String, Pair<FeatureTable, String>>,
        layerToMapLayer: Map<String, MapLayer>,
        getEntityUidFieldForFeature: (Any?, Any?, MapLayer) -> String?,
        limitQuery: Boolean,
    ): List<FeatureItem> {
        // Each table is queried on its own, and a failing one is logged and skipped while the rest
        // continue. With limitQuery the cap applies per table, so three tables may return up to
        // 3000 features in total.
        val featureItems = mutableListOf<FeatureItem>()
        queries.forEach { (key, tableAndWhereClause) ->
            val (table, whereClause) = tableAndWhereClause
            try {
                val query = QueryParameters().apply {
                    this.whereClause = whereClause
                    if (limitQuery) maxFeatures = QUERY_LIMIT
                }
                val result = withContext(Dispatchers.IO) { table.queryFeaturesAsync(query) }
                addOfflineFeatureItems(
                    result,
                    layerToMapLayer[key],
                    table,
                    { subtype, assetType, mapLayer -> mapLayer?.let { getEntityUidFieldForFeature(subtype, assetType, it) } },
                    featureItems
                )
            } catch (e: Exception) {
                errorLog("Failed to query '$key' with '$whereClause'", e)
            }
        }
        return featureItems
    }

    /**
     * Table names the current map does not hold are dropped before any query.
     */
    override suspend fun queryOfflineFeatureByWhereClause(
        queryParametersByTableName: Map<String, String>,
        layerToMapLayer: Map<String, MapLayer>,
        getEntityUidFieldForFeature: (
            layerName: Any?,
            tableType: Any?,
            mapLayer: MapLayer
        ) -> String?,
        limitQuery: Boolean
    ): List<FeatureItem> = queryByWhereClause(
        queryParametersByTableName.mapNotNull { (name, whereClause) ->
            mapFeatureTable(name)?.let { name to (it to whereClause) }
        }.toMap(),
        layerToMapLayer,
        getEntityUidFieldForFeature,
        limitQuery
    )

    /**
     * Runs on the IO dispatcher. A non-empty thumbnail is written to the document folder as
     * <webMapId>.png and only that file name is returned. An empty title becomes null, and any
     * failure returns null.
     */
    override suspend fun getWebMapTitleAndThumbnailFromPortalItem(
        webMapId: String,
        portalUrl: String?
    ): MapHelperInterface.WebMapTitleAndThumbnail? = withContext(Dispatchers.IO) {
        try {
            val portalItem = PortalItem(ArcGISLicenseUtil.createPortal(portalUrl), webMapId).load()
            // The thumbnail is kept in the document folder under the web map's id
            val thumbnailName = fetchPortalItemThumbnail(portalItem)?.takeIf { it.isNotEmpty() }?.let { bytes ->
                "$webMapId.png".also { File(documentRoot + FILE_PATH_SEPARATOR + it).writeBytes(bytes) }
            }
            MapHelperInterface.WebMapTitleAndThumbnail(portalItem.title.ifEmpty { null }, thumbnailName)
        } catch (e: Exception) {
            errorLog("Failed to read the portal item of web map $webMapId", e)
            null
        }
    }

    /**
     * Only feature layers whose table allows adding are offered, keyed like
     * getLayerIdsOrTableNames so that mapFeatureTable can find them again.
     */
    override suspend fun getLayerNamesForFeatureCreation(): List<FeatureLayerItem> =
        tempMapForRelatedFeatureSearch?.operationalLayers?.filterIsInstance<FeatureLayer>()
            ?.filter { it.featureTable.canAdd() }
            ?.map { FeatureLayerItem(it.name, it.id.ifEmpty { it.featureTable.tableName }) }
            ?: emptyList()

    /**
     * Every feature type of the table reports the table's one geometry type.
     */
    override suspend fun getFeatureTypesForLayer(layerKey: String): List<FeatureTypeItem> {
        val table = mapFeatureTable(layerKey) as? ArcGISFeatureTable ?: return emptyList()
        val geometryType = EsriWktUtils.convert(table.geometryType)
        return table.featureTypes.map { type ->
            FeatureTypeItem(type.name, type.templates.map { it.name }, geometryType)
        }
    }

    /**
     * Afterwards the feature cannot be updated until it is read again.
     */
    override fun removeFeatureFromCache(featureId: String) {
        featureCache.remove(featureId)
    }

    /**
     * Service tables are opened in mapValues before any query and outside queryByWhereClause's
     * error handling, so a layer that fails to open throws out of here rather than being skipped.
     */
    override suspend fun queryOnlineLayersByWhereClause(
        queryParametersByUrl: Map<String, String>,
        layerToMapLayer: Map<String, MapLayer>,
        getEntityUidFieldForFeature: (
            layerName: Any?,
            tableType: Any?,
            mapLayer: MapLayer
        ) -> String?,
        limitQuery: Boolean
    ): List<FeatureItem> = queryByWhereClause(
        queryParametersByUrl.mapValues { (url, whereClause) -> serviceFeatureTable(url) to whereClause },
        layerToMapLayer,
        getEntityUidFieldForFeature,
        limitQuery
    )

    /**
     * A key is looked up in the current map first and opened as a service table only when it
     * starts with http. Other unknown keys, failures and non-ArcGIS tables get no entry, while a
     * layer with no hits gets an empty list. Results are keyed by the layer name value, and the
     * features found are not cached.
     */
    override suspend fun queryFeaturesAtGeometry(
        geometry: MapGeometry,
        layerUrlsOrNames: Map<String, String>,
        getMapLayerInfo: (id: String) -> MapLayerInfo
    ): Map<String, List<FeatureItem>> {
        val area = (geometry as? DesktopMapGeometry)?.nativeGeometry ?: return emptyMap()
        val featureItemsByLayer = LinkedHashMap<String, List<FeatureItem>>()
        layerUrlsOrNames.forEach { (urlOrName, layerName) ->
            try {
                val table = (mapFeatureTable(urlOrName) ?: if (urlOrName.startsWith("http")) serviceFeatureTable(urlOrName) else null)
                    as? ArcGISFeatureTable ?: return@forEach
                val query = QueryParameters().apply {
                    this.geometry = area
                    spatialRelationship = QueryParameters.SpatialRelationship.INTERSECTS
                }
                val result = await(table.queryFeaturesAsync(query))
                featureItemsByLayer[layerName] = result.map { it.convertToFeatureItem(table) }
            } catch (e: Exception) {
                errorLog("Failed to query '$urlOrName' at $geometry", e)
            }
        }
        return featureItemsByLayer
    }

    private companion object {
        // Most features a search of one layer returns when its query is limited
        const val QUERY_LIMIT = 1000
    }
}
