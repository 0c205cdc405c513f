/*
 * Builds a GisAssetModel from a DomainItemData by reading six identifier values out of its JSON
 * values map and copying geometry and display fields unchanged.
 */
@file:JvmName("NavDomainItemModelKt")

package com.welvavex.presenter.domainitem

import com.welvavex.data.repository.domainitem.DomainItemData
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

fun DomainItemData.toGisAssetModel(): GisAssetModel {
    // A missing values_json, map or key gives null; jsonPrimitive throws on a non-primitive
    // element, and longOrNull gives null for text such as "abc".
    val entityUid = values_json?.valuesMap?.get("entityUid")?.jsonPrimitive?.contentOrNull
    val entitySid = values_json?.valuesMap?.get("entitySid")?.jsonPrimitive?.longOrNull
    val entityType = values_json?.valuesMap?.get("entityType")?.jsonPrimitive?.contentOrNull
    val featureUid = values_json?.valuesMap?.get("featureUid")?.jsonPrimitive?.contentOrNull
    val featureId = values_json?.valuesMap?.get("featureId")?.jsonPrimitive?.longOrNull
    val featureType = values_json?.valuesMap?.get("featureType")?.jsonPrimitive?.contentOrNull
    // Arguments are positional, so they must follow the constructor's order.
    return GisAssetModel(
        entitySid,
        entityType,
        entityUid,
        featureId,
        featureType,
        featureUid,
        geometry,
        displayname,
        displaytype
    )
}
