/*
 * Declares the contract for map data access built on the Esri geometry types: reading, creating
 * and updating features and their attachments, managing offline map areas and geodatabase sync,
 * and running where-clause and spatial searches. Most calls suspend, and results come back either
 * wrapped in DataResult, ListResult or UnitResult, or as plain maps and lists. Callers often pass
 * lambdas such as getMapLayerInfo or getEntityUidFieldForFeature, so an implementation gets layer
 * metadata from the caller instead of holding it. The only body given is the default builder for a
 * geometry attribute definition.
 */
package com.welvavex.data.repository.map

import com.esri.core.geometry.Geometry
import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.data.FeatureAttachment
import com.welvavex.data.FeatureItem
import com.welvavex.data.OfflineMapAreaData
import com.welvavex.data.Sequence
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.sync.common.SyncState
import com.welvavex.kmp.core.DataResult
import com.welvavex.kmp.core.ListResult
import com.welvavex.kmp.core.UnitResult
import com.welvavex.presenter.map.FeatureLayerInfo
import com.welvavex.presenter.map.FeatureLayerItem
import com.welvavex.presenter.map.FeatureTypeItem
import com.welvavex.presenter.map.MapLayerInfo
import kotlinx.coroutines.CoroutineScope
import tables.map.MapLayer

interface MapHelperInterface {
    /**
     * Default method that builds the attribute definition for a form's geometry field. Alias and
     * column are both "Geometry"; the field is active, editable, visible and optional, with length
     * 0 and version 1. Its type is stored as the name string of FieldTypePositionMetaData, and a
     * sortOrder of -1 is kept when the caller gives none.
     */
    fun createGeometryAttributeDefinitionForField(
        formdefinitionId: String,
        sortOrder: Long = -1,
        geometryType: Geometry.Type?
    ): AttributeDefinitionData {
        // The id is read from Sequence.nextVal and is not derived from formdefinitionId, which
        // only fills the formdefinition field.
        val id = Sequence.nextVal.toString()
        // The position metadata field shows every geometryType, a null one included, the same way.
        return AttributeDefinitionData(
            active = true,
            aliasName = "Geometry",
            columnName = "Geometry",
            defaultValue = "1",
            description = null,
            editable = true,
            formdefinition = formdefinitionId,
            id = id,
            length = 0,
            mandatory = false,
            sortOrder = sortOrder,
            type = FieldType.FieldTypePositionMetaData.name,
            version = 1L,
            visibility = true,
        )
    }

    /**
     * Layer info comes from the caller's getMapLayerInfo lambda, looked up by feature id.
     */
    suspend fun hasRelatedFeatures(
        featureId: String,
        description: String,
        getMapLayerInfo: (featureId: String) -> MapLayerInfo
    ): Boolean
    suspend fun queryFeatureAttachments(
        featureId: String,
        featureLayerUrl: String,
        layerNames: List<String>
    ): ListResult<FeatureAttachment>
    /**
     * Attribute values may be null, geometry may be null, and the created feature comes back
     * inside a DataResult.
     */
    suspend fun createFeatureWithAttributes(
        attributes: Map<String, Any?>,
        geometry: PositionMetaData?,
        featureLayerInfo: FeatureLayerInfo
    ): DataResult<FeatureItem>

    suspend fun updateFeatureAttributes(
        featureId: String,
        attributes: Map<String, Any?>,
        geometry: PositionMetaData?
    ): UnitResult

    /**
     * Returns values keyed by their attribute definitions, whereas queryFeatureAttributes below
     * keys them by plain field names; featureId and entityUidField are both optional.
     */
    suspend fun queryFeatureDetails(
        aliasNames: List<String>,
        featureLayerUrl: String,
        featureId: String?,
        entityUidField: String?,
    ): Map<AttributeDefinitionData, Any>

    /**
     * The result is nullable, so callers must handle null as well as true and false, here and in
     * canEditGeometry.
     */
    fun canUpdate(featureId: String?): Boolean?

    fun canEditGeometry(featureId: String?): Boolean?

    suspend fun queryFeatureAttributes(
        aliasNames: List<String>,
        featureLayerUrl: String,
        featureId: String?,
        entityUidField: String?
    ): Map<String, Any>

    /**
     * The attachment content is passed whole as a byte array; on success the DataResult carries a
     * String.
     */
    suspend fun addFeatureAttachment(
        featureId: String,
        featureLayerUrl: String,
        attachmentName: String,
        contentType: String,
        content: ByteArray,
    ): DataResult<String>

    /**
     * Attachments are addressed by a Long id here but by a String id in
     * updateFeatureAttachmentName.
     */
    suspend fun deleteFeatureAttachment(
        featureId: String,
        featureLayerUrl: String,
        attachmentId: Long,
    ): DataResult<String>

    suspend fun updateFeatureAttachmentName(
        featureId: String,
        featureLayerUrl: String,
        attachmentId: String,
        attachmentName: String,
        contentType: String,
    ): DataResult<String>

    suspend fun attachmentsEnabled(featureLayerUrl: String): Boolean

    /**
     * Definitions are looked up by layer key, feature type and template name; isCreate defaults to
     * false and geometryType may be null.
     */
    suspend fun getFeatureAttributeDefinitions(
        featureLayerKey: String,
        selectedFeatureType: String,
        selectedTemplateName: String,
        entityUidField: String?,
        geometryType: Geometry.Type?,
        isCreate: Boolean = false,
    ): Map<AttributeDefinitionData, Any>

    fun getCenterForGeometry(geometry: MapGeometry?): Point?
    fun getRendererFieldNames(rendererJson: String?, fallBackRendererJson: String): Set<String>

    fun convertDateFieldValuesToNativeFormat(attributes: Map<String, Pair<FieldType, Any?>>): Map<String, Any?>

    fun reset()
    /**
     * scope is nullable, and getEntityUidFieldForFeature must return a non-null String here,
     * unlike the where-clause queries below.
     */
    suspend fun queryRelatedFeatures(
        featureItems: List<FeatureItem>,
        scope: CoroutineScope?,
        getMapLayerInfo: (id: String) -> MapLayerInfo,
        getEntityUidFieldForFeature: (
            layerName: Any,
            tableType: Any,
            mapLayer: MapLayer
        ) -> String
    ): Boolean
    fun getNativeValueForNativeObject(nativeObject: Map<String, Any?>?, entityUidField: String): Any?

    suspend fun cancelDownloadOfflineMapArea(portalItemId: String): UnitResult
    /**
     * Progress is reported as Int values through updateProgress; this call yields one
     * OfflineMapAreaData, the web map variant a list of them.
     */
    suspend fun downloadOfflineMapArea(webMapId: String, portItemId: String, updateProgress: (Int) -> Unit): DataResult<OfflineMapAreaData>
    suspend fun downloadOfflineMapsForWebMap(
        autoDownloadFirstOfflineMap: Boolean,
        webMapId: String,
        syncState: SyncState,
        updateProgress: (Int) -> Unit
    ): ListResult<OfflineMapAreaData>
    fun deleteOfflineMapArea(webMapId: String, portalItemId: String)
    suspend fun applyArcGISLicense()
    /**
     * Unlike the other attachment calls, this one takes the feature id as a Long.
     */
    suspend fun downloadFeatureAttachment(
        featureId: Long,
        attachmentId: Long,
        featureLayerUrl: String,
        layerNames: List<String>,
    ): DataResult<ByteArray>

    fun areOfflineMapsAvailableForWebMap(webMapId: String): Boolean

    fun getOfflineMapAreaSize(webMapId: String, portalItemId: String): Long

    fun project(mapGeometry: MapGeometry?, spatialReference: SpatialReference?): MapGeometry?

    suspend fun isGeodatabaseFeatureTable(
        aliasNames: List<String>,
        featureLayerUrl: String,
        featureId: String?
    ): Boolean

    suspend fun syncGeodatabase(webmapId: String, syncState: SyncState, scope: CoroutineScope?)

    suspend fun hasFeatureById(featureId: String, featureLayerUrl: String, aliasNames: List<String>): Boolean

    suspend fun createTempMapForRelatedFeatureSearch(webMapId: String?, portalUrl: String?)

    suspend fun getLayerIdsOrTableNames(): List<String?>

    fun getGeodatabasePath(): String?

    suspend fun queryOfflineFeatureByWhereClause(
        queryParametersByTableName: Map<String, String>,
        layerToMapLayer: Map<String, MapLayer>,
        getEntityUidFieldForFeature: (
            layerName: Any?,
            tableType: Any?,
            mapLayer: MapLayer
        ) -> String?,
        limitQuery: Boolean = true
    ): List<FeatureItem>

    suspend fun getWebMapTitleAndThumbnailFromPortalItem(webMapId: String, portalUrl: String? = null): WebMapTitleAndThumbnail?
    suspend fun getLayerNamesForFeatureCreation(): List<FeatureLayerItem>

    suspend fun getFeatureTypesForLayer(layerKey: String): List<FeatureTypeItem>

    fun removeFeatureFromCache(featureId: String)

    /**
     * Mirrors the offline where-clause query, but the clauses are keyed by layer URL instead of
     * table name; limitQuery defaults to true in both.
     */
    suspend fun queryOnlineLayersByWhereClause(
        queryParametersByUrl: Map<String, String>,
        layerToMapLayer: Map<String, MapLayer>,
        getEntityUidFieldForFeature: (
            layerName: Any?,
            tableType: Any?,
            mapLayer: MapLayer
        ) -> String?,
        limitQuery: Boolean = true
    ): List<FeatureItem>

    suspend fun queryFeaturesAtGeometry(
        geometry: MapGeometry,
        layerUrlsOrNames: Map<String, String>,
        getMapLayerInfo: (id: String) -> MapLayerInfo
    ): Map<String, List<FeatureItem>>

    /**
     * Nested result holder in which either the title or the thumbnail name may be null.
     */
    data class WebMapTitleAndThumbnail(
        val title: String?,
        val thumbnailName: String?
    )
}
