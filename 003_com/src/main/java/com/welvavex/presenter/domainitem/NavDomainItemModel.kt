/*
 * Converts the domain item records from the repository into GIS asset models, and those models
 * into map feature items. The asset fields come from the record's JSON value map and the rest from
 * the record itself. Geometry is carried through unchanged until the feature item is built, when
 * it is parsed.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.data.FeatureItem
import com.welvavex.data.FeatureType
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.map.MapGeometry
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Null description and display name become empty strings, and the geometry is turned into text
 * before MapGeometry parses it.
 */
fun GisAssetModel.toFeatureItem(): FeatureItem {
    return FeatureItem(
        featureId = this.featureId,
        layerName = this.featureLayerName,
        description = this.featureDescription ?: "",
        displayValue = this.displayName ?: "",
        mapGeometry = MapGeometry.parseJsonGeometry(this.geometry.toString())
    )
}

fun DomainItemData.toGisAssetModel(): GisAssetModel {
    // A null relateditemtype fails the check, so it gives DOMAINITEM; for example,
    // "GeoServicesLayer" gives CHILDDOMAINITEM.
    val featureType = if (this.relateditemtype?.startsWith("GeoServices") == true) FeatureType.CHILDDOMAINITEM else FeatureType.DOMAINITEM
    // A missing key or JSON null gives null, and entitySid is null unless the value parses as a
    // long.
    val entityUid = this.values_json?.valuesMap?.get("entityUid")?.jsonPrimitive?.contentOrNull
    val entitySid = this.values_json?.valuesMap?.get("entitySid")?.jsonPrimitive?.longOrNull
    val entityType = this.values_json?.valuesMap?.get("entityType")?.jsonPrimitive?.contentOrNull
    val featureUid = this.values_json?.valuesMap?.get("featureUid")?.jsonPrimitive?.contentOrNull
    val featureId = this.values_json?.valuesMap?.get("featureId")?.jsonPrimitive?.contentOrNull
    // The arguments are positional, so their order must follow GisAssetModel's constructor.
    return GisAssetModel(
        entitySid,
        entityType,
        entityUid,
        featureId,
        featureType,
        featureUid,
        this.geometry,
        this.displayname,
        this.displaytype
    )
}
