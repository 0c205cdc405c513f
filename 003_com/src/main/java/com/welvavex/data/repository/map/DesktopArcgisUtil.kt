package com.welvavex.data.repository.map

import com.esri.arcgisruntime.arcgisservices.ArcGISFeatureLayerInfo
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.CodedValueDomain
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureType
import com.welvavex.data.FeatureItem

/**
 * Convert an ArcGIS `Feature` to the shared-domain `FeatureItem`.
 * - `objectIdFieldValue` is the provided `objectIdValue`, or else read from the feature attributes
 *   using the table's ObjectID field.
 * - `entityUid` comes from the provided `entityUidFieldValue`, or defaults to an empty string.
 * - `typeName` prefers FeatureType name when the displayFieldName refers to the type id field.
 * - `assetType` is the description of the `ASSETTYPE` attribute.
 */
fun Feature.convertToFeatureItem(
    table: ArcGISFeatureTable,
    objectIdValue: String? = null,
    entityUidFieldValue: String? = null,
    selectedFacilityId: String? = null,
    selectedLevelId: String? = null
): FeatureItem {
    val info: ArcGISFeatureLayerInfo? = table.layerInfo
    val displayFieldName = info?.displayFieldName
    val layerName = info?.serviceLayerName
    val objectIdFieldName = info?.objectIdFieldName
    // An explicit objectIdValue wins; without layer info or an ObjectID field this stays null.
    val objectIdFieldValue = objectIdValue ?: objectIdFieldName?.let { getRawAttributeValue(it) }?.toString()
    val mapGeometry = geometry?.let { DesktopMapGeometry(it) }
    val featureTypeIdField: String = table.getTypeIdField()
    // If the table has no type-id field, the lookup is skipped and featureType stays null.
    val featureType: FeatureType? = takeIf { featureTypeIdField.isNotEmpty() }?.let {
        table.featureTypes.firstOrNull { featureType ->
            featureType.id == it.attributes[featureTypeIdField]
        }
    }

    // A null displayFieldName compares unequal, so the else branch runs and also yields null.
    val typeName = if (displayFieldName.equals(featureTypeIdField, ignoreCase = true)) {
        featureType?.name
    } else {
        displayFieldName?.let { getRawAttributeValue(it)?.toString() }
    }
    
    // layerName falls back to the service layer name when the table has no layer.
    return FeatureItem(
        featureId = objectIdFieldValue,
        layerName = table.layer?.name ?: layerName,
        description = layerName,
        displayValue = typeName ?: "",
        mapGeometry = mapGeometry,
        attributes = attributes, // Store all ArcGIS feature attributes
    )
}

fun Feature.getRawAttributeValue(key: String): Any? {
    return attributes[key]
}

fun Feature.getAssetTypeAttributeValue(): Any? {
    // Search attribute keys case-insensitively for "ASSETTYPE"
    val matchingKey = attributes?.entries?.firstOrNull {
        // The first key matching case-insensitively wins if several differ only in case.
        it.key.equals("ASSETTYPE", ignoreCase = true)
    }
    return matchingKey?.value
}

/**
 * Get the description of the attribute [key].
 *
 * If the matching field or the feature's type has a coded value domain for [key], the name of the
 * coded value matching the attribute value is returned; otherwise the attribute value as a string.
 *
 * @param key The attribute name
 * @return The coded value name or the attribute value as a string, or null if none found
 */
fun Feature.getAttributeDescription(key: String): String? {
    val featureTable = featureTable
    // Tables other than ArcGISFeatureTable skip domain lookup and return the raw value as text.
    if(featureTable is ArcGISFeatureTable) {
        val featureType = featureTable.featureTypes.firstOrNull { featureType ->
            featureType.id == attributes[featureTable.typeIdField]
        }
        val field = featureTable.fields.firstOrNull { field ->
            field.name.equals(key,ignoreCase = true)
        }
        // The field's domain takes precedence over the feature type's domain
        val domain = if (field?.domain is CodedValueDomain) {
            // The field test is null-safe, so field is non-null on this branch.
            field.domain as CodedValueDomain
        } else if (featureType?.domains?.get(key) is CodedValueDomain) {
            featureType.domains[key] as CodedValueDomain
        } else {
            null
        }
        // Once a coded domain is found, an unmatched code returns null rather than the raw value.
        domain?.let { codedValueDomain ->
            // Find the CodedValue whose code matches the attribute value
            val codeValue = codedValueDomain.codedValues.find { codedValue ->
                codedValue.code == attributes[key]
            }
            return codeValue?.name
        }
    }
    return attributes[key]?.toString()
}
