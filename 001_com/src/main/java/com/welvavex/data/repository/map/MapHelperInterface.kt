/*
 * Declares the contract for map work: ArcGIS licensing, portal web map lookup, geometry
 * projection, feature editing and querying, offline map area download and sync, attachments and
 * related-feature search. Most results come back as nullable values or nullable result wrappers
 * (UnitResult, DataResult, ListResult), so callers must handle a null outcome as well as the
 * wrapper's own content. Long-running operations are suspend functions, and the download methods
 * report progress through an Int callback. The one default method builds a fixed "Geometry"
 * attribute definition and reads Sequence.nextVal on every call.
 */
package com.welvavex.data.repository.map

import com.esri.core.geometry.SpatialReference
import com.welvavex.data.FeatureAttachment
import com.welvavex.data.FeatureItem
import com.welvavex.data.OfflineMapAreaData
import com.welvavex.data.Sequence
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.attributeType.DEFAULT_FORMAT_FOR_POSITION_METADATA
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

/**
 * Silences the static-analysis function-count rule, because all of these map operations sit on a
 * single type.
 */
@Suppress("TooManyFunctions")
interface MapHelperInterface {
    /**
     * Both fields are nullable, so a returned instance can still lack a title or a thumbnail name;
     * being a data class, it compares by value.
     */
    data class WebMapTitleAndThumbnail(val title: String?, val thumbnailName: String?)

    /**
     * Has no return value, so callers get no result object to check after licensing.
     */
    suspend fun applyArcGISLicense()

    /**
     * The portalUrl parameter defaults to null so callers may omit it; the whole result is
     * nullable as well as its two fields.
     */
    suspend fun getWebMapTitleAndThumbnailFromPortalItem(
        webMapId: String,
        portalUrl: String? = null
    ): WebMapTitleAndThumbnail?

    fun getRendererFieldNames(
        rendererJson: String?,
        fallBackRendererJson: String
    ): Set<String>

    /**
     * Accepts a null geometry or a null spatial reference, and may itself return null, so callers
     * must check the projected result.
     */
    fun project(mapGeometry: MapGeometry?, spatialReference: SpatialReference?): MapGeometry?

    fun convertDateFieldValuesToNativeFormat(attributes: Map<String, Pair<FieldType, Any?>>): Map<String, Any?>

    /**
     * Returns a three-state Boolean, so callers must treat null separately from false;
     * canEditGeometry below follows the same pattern.
     */
    fun canUpdate(featureId: String?): Boolean?

    fun canEditGeometry(featureId: String?): Boolean?

    suspend fun updateFeatureAttributes(
        featureId: String,
        attributes: Map<String, Any?>,
        geometry: PositionMetaData?
    ): UnitResult?

    suspend fun createFeatureWithAttributes(
        attributes: Map<String, Any>,
        geometry: PositionMetaData?,
        featureLayerInfo: FeatureLayerInfo
    ): DataResult<FeatureItem>?

    suspend fun isGeodatabaseFeatureTable(
        aliasNames: List<String>,
        featureLayerUrl: String,
        featureId: String?
    ): Boolean?

    suspend fun queryFeatureDetails(
        aliasNames: List<String>,
        featureLayerUrl: String,
        featureId: String?,
        webmapid: String?,
        entityUidField: String?
    ): Map<AttributeDefinitionData, Any?>?

    suspend fun getFeatureAttributeDefinitions(
        featureLayerKey: String,
        selectedFeatureType: String,
        selectedTemplateName: String,
        entityUidField: String?,
        isCreate: Boolean = false
    ): Map<AttributeDefinitionData, Any?>?

    suspend fun cancelDownloadOfflineMapArea(portalItemId: String): UnitResult?

    suspend fun downloadOfflineMapArea(webMapId: String, portItemId: String, updateProgress: (Int) -> Unit): DataResult<OfflineMapAreaData>?

    suspend fun downloadOfflineMapsForWebMap(
        webMapId: String,
        syncState: SyncState,
        updateProgress: (Int) -> Unit
    ): ListResult<OfflineMapAreaData>?

    fun deleteOfflineMapArea(webMapId: String, portalItemId: String)

    /**
     * Unlike the String feature ids used elsewhere, this method takes the feature and attachment
     * ids as Long, and it returns the attachment as a single ByteArray held entirely in memory.
     */
    suspend fun downloadFeatureAttachment(
        featureId: Long,
        attachmentId: Long,
        featureLayerUrl: String,
        layerNames: List<String>
    ): DataResult<ByteArray>?

    fun areOfflineMapsAvailableForWebMap(webMapId: String): Boolean

    /**
     * Returns a non-null Long for the area identified by the web map id and portal item id pair,
     * unlike most members here, which return nullable values.
     */
    fun getOfflineMapAreaSize(webMapId: String, portalItemId: String): Long

    /**
     * Both identifiers are nullable, and the method returns nothing to the caller.
     */
    suspend fun createTempMapForRelatedFeatureSearch(
        webMapId: String?,
        portalUrl: String?
    )

    /**
     * The caller supplies the layer lookup as a function, so this method needs no reference to the
     * map layers itself; the lookup may return null for an id it does not know.
     */
    suspend fun queryRelatedFeatures(
        featureItems: List<FeatureItem>,
        scope: CoroutineScope?,
        getMapLayerInfo: (layerId: String) -> MapLayerInfo?
    ): Boolean?

    suspend fun hasRelatedFeatures(
        featureId: String,
        description: String,
        getMapLayerInfo: (String) -> MapLayerInfo?
    ): Boolean?

    suspend fun queryFeatureAttachments(
        featureId: String,
        featureLayerUrl: String,
        layerNames: List<String>
    ): ListResult<FeatureAttachment>?

    fun getNativeValueForNativeObject(nativeObject: Map<String, Any>?, entityUidField: String): Any?

    suspend fun syncGeodatabase(webmapId: String, syncState: SyncState, scope: CoroutineScope?)

    /**
     * The list itself is nullable, so null is distinct from an empty list.
     */
    suspend fun getLayerIdsOrTableNames(): List<String>?

    fun getGeodatabasePath(): String?

    suspend fun queryOfflineFeatureByWhereClause(queryParametersByTableName: Map<String, String>): List<FeatureItem>?

    suspend fun getLayerNamesForFeatureCreation(): List<FeatureLayerItem>?

    suspend fun getFeatureTypesForLayer(layerKey: String): List<FeatureTypeItem>?

    suspend fun queryOnlineLayersByWhereClause(queryParametersByUrl: Map<String, String>): List<FeatureItem>?

    fun removeFeatureFromCache(featureId: String)

    /**
     * Has the same signature as MapHolderInterface.reset, so a class implementing both interfaces
     * satisfies both with one override.
     */
    fun reset()

    // Builds the read-only "Geometry" position metadata field definition for a form
    @Suppress("MaxLineLength")
    fun createGeometryAttributeDefinitionForField(formdefinitionId: String, sortOrder: Long = -1L): AttributeDefinitionData =
        AttributeDefinitionData(
            true,
            "Geometry",
            false,
            "1",
            false,
            false,
            "Geometry",
            null,
            null,
            null,
            "Geometry",
            null,
            true,
            true,
            formdefinitionId,
            Sequence.nextVal.toString(),
            0L,
            true,
            null,
            null,
            null,
            null,
            DEFAULT_FORMAT_FOR_POSITION_METADATA,
            null,
            false,
            sortOrder,
            false,
            false,
            "FieldTypePositionMetaData",
            "FieldTypePositionMetaData",
            1L,
            true,
            0.0,
            null
        )
}
