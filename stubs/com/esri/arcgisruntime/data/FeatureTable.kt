// Stand-in for the features and feature tables of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.data: Feature, ArcGISFeature, Attachment, FeatureTable,
// ArcGISFeatureTable, ServiceFeatureTable, ServiceGeodatabase, GeodatabaseFeatureTable,
// QueryParameters, FeatureQueryResult, FeatureEditResult, FeatureTableEditResult), which is not
// served. Tables hold their features in memory: a service table shares them with every other
// table of the same URL, a geodatabase table with every table of the same name in the same
// geodatabase file. Edits to a service table wait in its service geodatabase until applyEdits.
package com.esri.arcgisruntime.data

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.concurrent.StandInFuture
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.loadable.LoadableBase
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The features and schema of one table, shared by the table objects that open it. */
internal class FeatureStore(val name: String, val layerId: Long) {
    /**
     * Every table here uses OBJECTID and GlobalID as its id fields, where the engine takes them
     * from the table's schema.
     */
    val objectIdField = "OBJECTID"
    val globalIdField = "GlobalID"
    var typeIdField = ""
    var displayField = objectIdField
    var geometryType = GeometryType.UNKNOWN
    val fields: MutableList<Field> = mutableListOf(
        Field(objectIdField, Field.Type.OID),
        Field(globalIdField, Field.Type.GLOBALID)
    )
    val featureTypes: MutableList<FeatureType> = mutableListOf()
    val rows: MutableMap<Long, Row> = LinkedHashMap()
    private var nextObjectId = 1L

    class Row(val attributes: MutableMap<String, Any?>, var geometry: Geometry?) {
        val attachments: MutableList<Attachment> = mutableListOf()
    }

    fun newObjectId(): Long = nextObjectId++

    /** Adds a field for every attribute name the schema does not know yet. */
    fun learnFields(attributes: Map<String, Any?>) {
        attributes.forEach { (key, value) ->
            if (fields.none { it.name.equals(key, ignoreCase = true) }) {
                val type = when (value) {
                    is Short -> Field.Type.SHORT
                    is Int, is Long -> Field.Type.INTEGER
                    is Float -> Field.Type.FLOAT
                    is Double -> Field.Type.DOUBLE
                    is java.util.Calendar, is java.util.Date -> Field.Type.DATE
                    is ByteArray -> Field.Type.BLOB
                    else -> Field.Type.TEXT
                }
                fields.add(Field(key, type))
            }
        }
    }

    companion object {
        private val services = ConcurrentHashMap<String, FeatureStore>()
        private val geodatabases = ConcurrentHashMap<String, FeatureStore>()

        fun forService(uri: String): FeatureStore {
            val key = uri.trimEnd('/').lowercase()
            return services.getOrPut(key) {
                val tail = key.substringAfterLast('/')
                FeatureStore(tail, tail.toLongOrNull() ?: 0L)
            }
        }

        fun forGeodatabase(path: String, tableName: String, layerId: Long): FeatureStore =
            geodatabases.getOrPut("$path|${tableName.lowercase()}") { FeatureStore(tableName, layerId) }

        fun geodatabaseTableNames(path: String): List<String> =
            geodatabases.entries.filter { it.key.startsWith("$path|") }.map { it.value.name }
    }
}

open class Feature internal constructor(
    featureTable: FeatureTable?,
    attributes: Map<String, Any?>,
    geometry: Geometry?,
) {
    val attributes: MutableMap<String, Any?> = LinkedHashMap(attributes)

    open var geometry: Geometry? = geometry

    var featureTable: FeatureTable? = featureTable
        internal set

    /** Reads the stored attributes and geometry again, dropping unsaved changes. */
    fun refresh() {
        featureTable?.rowOf(this)?.let { row ->
            attributes.clear()
            attributes.putAll(row.attributes)
            geometry = row.geometry
        }
    }
}

class Attachment internal constructor(
    val id: Long,
    val name: String,
    val contentType: String,
    private val data: ByteArray,
) {
    val size: Long get() = data.size.toLong()

    fun fetchDataAsync(): ListenableFuture<InputStream> = StandInFuture.of { ByteArrayInputStream(data) }
}

class ArcGISFeature internal constructor(
    featureTable: ArcGISFeatureTable,
    attributes: Map<String, Any?>,
    geometry: Geometry?,
) : Feature(featureTable, attributes, geometry) {

    private fun row(): FeatureStore.Row = featureTable?.rowOf(this)
        ?: throw ArcGISRuntimeException(FeatureTable.ERROR_NOT_FOUND, "Feature not found", "The feature is not stored in its table")

    fun canEditAttachments(): Boolean = (featureTable as? ArcGISFeatureTable)?.hasAttachments == true

    fun fetchAttachmentsAsync(): ListenableFuture<List<Attachment>> = StandInFuture.of {
        featureTable?.rowOf(this)?.attachments?.toList() ?: emptyList()
    }

    fun addAttachmentAsync(data: ByteArray, contentType: String, name: String): ListenableFuture<Attachment> =
        StandInFuture.of {
            val attachments = row().attachments
            val attachment = Attachment((attachments.maxOfOrNull { it.id } ?: 0L) + 1, name, contentType, data)
            attachments.add(attachment)
            attachment
        }

    fun updateAttachmentAsync(attachment: Attachment, name: String, contentType: String, data: ByteArray): ListenableFuture<Void> =
        StandInFuture.done {
            val attachments = row().attachments
            val index = attachments.indexOfFirst { it.id == attachment.id }
            if (index < 0) throw ArcGISRuntimeException(FeatureTable.ERROR_NOT_FOUND, "Attachment not found", "Attachment ${attachment.id} not found")
            attachments[index] = Attachment(attachment.id, name, contentType, data)
        }

    fun deleteAttachmentAsync(attachment: Attachment): ListenableFuture<Void> = StandInFuture.done {
        row().attachments.removeAll { it.id == attachment.id }
    }
}

class QueryParameters {
    /**
     * Only four relationships here. The engine's enum also has others, such as TOUCHES, OVERLAPS
     * and CROSSES.
     */
    enum class SpatialRelationship { INTERSECTS, CONTAINS, WITHIN, UNKNOWN }

    var whereClause: String = ""
    var geometry: Geometry? = null
    var spatialRelationship: SpatialRelationship = SpatialRelationship.INTERSECTS
    var maxFeatures: Int = 0
    var resultOffset: Int = 0
    var isReturnGeometry: Boolean = true
    val objectIds: MutableList<Long> = mutableListOf()
}

class FeatureQueryResult internal constructor(private val features: List<Feature>) : Iterable<Feature> {
    override fun iterator(): Iterator<Feature> = features.iterator()
}

class FeatureEditResult internal constructor(
    val objectId: Long,
    val globalId: String?,
    val error: ArcGISRuntimeException?,
) {
    fun hasCompletedWithErrors(): Boolean = error != null
}

class FeatureTableEditResult internal constructor(
    val tableName: String,
    val serviceLayerId: Long,
    val editResult: List<FeatureEditResult>,
)

abstract class FeatureTable internal constructor(internal val store: FeatureStore) : LoadableBase() {
    open val tableName: String get() = store.name
    val displayName: String get() = store.name
    val fields: List<Field> get() = synchronized(store) { store.fields.toList() }
    val geometryType: GeometryType get() = store.geometryType

    /** The feature layer that shows this table, if any. */
    var featureLayer: FeatureLayer? = null
        internal set

    val layer: Layer? get() = featureLayer

    val totalFeatureCount: Long get() = synchronized(store) { store.rows.size.toLong() }

    /**
     * Always editable here, whereas the engine's tables follow the service's or geodatabase's
     * capabilities.
     */
    open val isEditable: Boolean get() = true

    fun getField(name: String): Field? = fields.firstOrNull { it.name.equals(name, ignoreCase = true) }

    fun hasGeometry(): Boolean = store.geometryType != GeometryType.UNKNOWN

    fun canAdd(): Boolean = isEditable

    fun canUpdate(feature: Feature): Boolean = isEditable && feature.featureTable === this

    fun canDelete(feature: Feature): Boolean = isEditable && feature.featureTable === this

    fun canEditGeometry(): Boolean = isEditable

    internal open fun newFeature(attributes: Map<String, Any?>, geometry: Geometry?): Feature =
        Feature(this, attributes, geometry)

    fun createFeature(): Feature = newFeature(emptyMap(), null)

    fun createFeature(attributes: Map<String, Any?>, geometry: Geometry?): Feature = newFeature(attributes, geometry)

    internal fun objectIdOf(feature: Feature): Long? =
        (feature.attributes.entries.firstOrNull { it.key.equals(store.objectIdField, ignoreCase = true) }?.value as? Number)?.toLong()

    internal fun rowOf(feature: Feature): FeatureStore.Row? =
        objectIdOf(feature)?.let { synchronized(store) { store.rows[it] } }

    /** Called after every stored edit; service tables keep it for applyEdits. */
    internal open fun onEdit(kind: String, objectId: Long, globalId: String?) {}

    fun addFeatureAsync(feature: Feature): ListenableFuture<Void> = StandInFuture.done {
        if (!isEditable) throw ArcGISRuntimeException(ERROR_NOT_EDITABLE, "Table is not editable", "$tableName is not editable")
        synchronized(store) {
            val objectId = store.newObjectId()
            val globalId = "{" + UUID.randomUUID().toString().uppercase() + "}"
            feature.attributes[store.objectIdField] = objectId
            feature.attributes[store.globalIdField] = globalId
            feature.featureTable = this
            store.learnFields(feature.attributes)
            if (store.geometryType == GeometryType.UNKNOWN) feature.geometry?.let { store.geometryType = it.geometryType }
            store.rows[objectId] = FeatureStore.Row(LinkedHashMap(feature.attributes), feature.geometry)
            onEdit("add", objectId, globalId)
        }
    }

    fun updateFeatureAsync(feature: Feature): ListenableFuture<Void> = StandInFuture.done {
        synchronized(store) {
            val objectId = objectIdOf(feature)
            val row = objectId?.let { store.rows[it] }
                ?: throw ArcGISRuntimeException(ERROR_NOT_FOUND, "Feature not found", "The feature is not stored in $tableName")
            store.learnFields(feature.attributes)
            row.attributes.clear()
            row.attributes.putAll(feature.attributes)
            row.geometry = feature.geometry
            onEdit("update", objectId, row.attributes[store.globalIdField]?.toString())
        }
    }

    fun deleteFeatureAsync(feature: Feature): ListenableFuture<Void> = StandInFuture.done {
        synchronized(store) {
            val objectId = objectIdOf(feature)
            val row = objectId?.let { store.rows.remove(it) }
                ?: throw ArcGISRuntimeException(ERROR_NOT_FOUND, "Feature not found", "The feature is not stored in $tableName")
            onEdit("delete", objectId, row.attributes[store.globalIdField]?.toString())
        }
    }

    fun queryFeaturesAsync(query: QueryParameters): ListenableFuture<FeatureQueryResult> = StandInFuture.of {
        val where = WhereClause.parse(query.whereClause)
        val rows = synchronized(store) { store.rows.entries.map { it.key to FeatureStore.Row(LinkedHashMap(it.value.attributes), it.value.geometry) } }
        val matching = rows.asSequence()
            .filter { (objectId, _) -> query.objectIds.isEmpty() || objectId in query.objectIds }
            .filter { (_, row) -> where.matches(row.attributes) }
            .filter { (_, row) ->
                val area = query.geometry ?: return@filter true
                val geometry = row.geometry ?: return@filter false
                when (query.spatialRelationship) {
                    QueryParameters.SpatialRelationship.INTERSECTS -> GeometryEngine.intersects(geometry, area)
                    // WITHIN and CONTAINS only test that every vertex intersects the other
                    // geometry, a looser test than the engine's.
                    QueryParameters.SpatialRelationship.WITHIN -> geometry.vertices.isNotEmpty() &&
                        geometry.vertices.all { GeometryEngine.intersects(it, area) }
                    QueryParameters.SpatialRelationship.CONTAINS -> area.vertices.isNotEmpty() &&
                        area.vertices.all { GeometryEngine.intersects(it, geometry) }
                    else -> GeometryEngine.intersects(geometry, area)
                }
            }
            .drop(query.resultOffset)
            .let { if (query.maxFeatures > 0) it.take(query.maxFeatures) else it }
            .map { (_, row) -> newFeature(row.attributes, if (query.isReturnGeometry) row.geometry else null) }
            .toList()
        FeatureQueryResult(matching)
    }

    fun queryFeatureCountAsync(query: QueryParameters): ListenableFuture<Long> =
        StandInFuture.of { queryFeaturesAsync(query).get().count().toLong() }

    internal companion object {
        const val ERROR_NOT_FOUND = 3
        const val ERROR_NOT_EDITABLE = 5
    }
}

abstract class ArcGISFeatureTable internal constructor(store: FeatureStore) : FeatureTable(store) {

    @get:JvmName("typeIdFieldValue")
    val typeIdField: String get() = store.typeIdField

    @get:JvmName("objectIdFieldValue")
    val objectIdField: String get() = store.objectIdField

    fun getTypeIdField(): String = typeIdField

    fun getObjectIdField(): String = objectIdField

    val globalIdField: String get() = store.globalIdField

    val featureTypes: List<FeatureType> get() = synchronized(store) { store.featureTypes.toList() }

    /**
     * Defaults to true here, whereas the engine's value follows the layer's info.
     */
    var hasAttachments: Boolean = true
        internal set

    val layerInfo: ArcGISFeatureLayerInfo?
        get() = ArcGISFeatureLayerInfo(store.name, store.displayField, store.objectIdField, store.layerId)

    override fun newFeature(attributes: Map<String, Any?>, geometry: Geometry?): Feature =
        ArcGISFeature(this, attributes, geometry)
}

/** A table of a feature service. Its edits wait in [serviceGeodatabase] until applyEdits. */
class ServiceFeatureTable(val uri: String) : ArcGISFeatureTable(FeatureStore.forService(uri)) {

    @get:JvmName("serviceGeodatabaseValue")
    val serviceGeodatabase: ServiceGeodatabase? = ServiceGeodatabase.forTable(uri)

    fun getServiceGeodatabase(): ServiceGeodatabase? = serviceGeodatabase

    override fun onEdit(kind: String, objectId: Long, globalId: String?) {
        serviceGeodatabase?.recordEdit(this, objectId, globalId)
    }
}

/** The feature service behind service tables; it holds their edits until they are applied. */
class ServiceGeodatabase private constructor(val serviceUrl: String) {
    private class PendingEdit(val table: ServiceFeatureTable, val objectId: Long, val globalId: String?)

    private val pending = mutableListOf<PendingEdit>()

    internal fun recordEdit(table: ServiceFeatureTable, objectId: Long, globalId: String?) {
        synchronized(pending) { pending.add(PendingEdit(table, objectId, globalId)) }
    }

    fun hasLocalEdits(): Boolean = synchronized(pending) { pending.isNotEmpty() }

    /** Applies the waiting edits and reports one result per edit, grouped by table. */
    fun applyEditsAsync(): ListenableFuture<List<FeatureTableEditResult>> = StandInFuture.of {
        val edits = synchronized(pending) { pending.toList().also { pending.clear() } }
        edits.groupBy { it.table }.map { (table, tableEdits) ->
            FeatureTableEditResult(
                table.tableName,
                table.store.layerId,
                tableEdits.map { FeatureEditResult(it.objectId, it.globalId, null) }
            )
        }
    }

    companion object {
        private val services = ConcurrentHashMap<String, ServiceGeodatabase>()

        // A table URL ends in the layer id; the service is the URL before it
        internal fun forTable(uri: String): ServiceGeodatabase {
            val trimmed = uri.trimEnd('/')
            val serviceUrl = if (trimmed.substringAfterLast('/').toLongOrNull() != null) trimmed.substringBeforeLast('/') else trimmed
            return services.getOrPut(serviceUrl.lowercase()) { ServiceGeodatabase(serviceUrl) }
        }
    }
}

class GeodatabaseFeatureTable internal constructor(
    val geodatabase: Geodatabase?,
    tableName: String,
    serviceLayerId: Long,
) : ArcGISFeatureTable(FeatureStore.forGeodatabase(geodatabase?.path ?: "", tableName, serviceLayerId)) {

    val serviceLayerId: Long get() = store.layerId

    private var localEdits = false

    override fun onEdit(kind: String, objectId: Long, globalId: String?) {
        localEdits = true
        geodatabase?.markEdited()
    }

    fun hasLocalEdits(): Boolean = localEdits
}

/**
 * A mobile geodatabase file. The stand-in does not read the file: the geodatabase loads when the
 * file exists and holds the tables opened in it during this run. [serviceUrl] is the feature service
 * that the geodatabase was generated from.
 */
class Geodatabase(val path: String, val serviceUrl: String = "") : LoadableBase() {
    private var edited = false

    override fun onLoad() {
        if (!java.io.File(path).exists()) {
            throw ArcGISRuntimeException(ERROR_FILE_NOT_FOUND, "Geodatabase not found", "No geodatabase at $path")
        }
    }

    val geodatabaseFeatureTables: List<GeodatabaseFeatureTable>
        get() = FeatureStore.geodatabaseTableNames(path).mapIndexed { index, name ->
            GeodatabaseFeatureTable(this, name, index.toLong())
        }

    fun getGeodatabaseFeatureTable(tableName: String): GeodatabaseFeatureTable? =
        geodatabaseFeatureTables.firstOrNull { it.tableName.equals(tableName, ignoreCase = true) }

    fun getGeodatabaseFeatureTableByServiceLayerId(serviceLayerId: Long): GeodatabaseFeatureTable? =
        geodatabaseFeatureTables.firstOrNull { it.serviceLayerId == serviceLayerId }

    internal fun markEdited() {
        edited = true
    }

    fun hasLocalEdits(): Boolean = edited

    internal fun clearLocalEdits() {
        edited = false
    }

    /**
     * Does nothing here, whereas the engine's close releases the geodatabase file.
     */
    fun close() {}

    private companion object {
        const val ERROR_FILE_NOT_FOUND = 22
    }
}
