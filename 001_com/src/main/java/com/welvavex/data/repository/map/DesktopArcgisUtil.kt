/*
 * Builds FeatureItem objects from ArcGIS Runtime features and turns attribute codes into their
 * coded-domain names. convertToFeatureItem takes field names from the table's layer info and finds
 * the feature type through the type-id field. It takes its sub-name from getAttributeDescription
 * for "ASSETTYPE". That function checks the field's own coded domain before the feature type's
 * domain, and otherwise returns the raw value as text.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.CodedValueDomain
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureType
import com.welvavex.data.FeatureItem

fun Feature.convertToFeatureItem(
    table: ArcGISFeatureTable,
    objectIdValue: String? = null,
    entityUidFieldValue: String? = null,
    selectedFacilityId: String? = null,
    selectedLevelId: String? = null
): FeatureItem {
    val mDisplayName = table.layerInfo?.displayFieldName
    val mDescription = table.layerInfo?.serviceLayerName
    val mObjectIDField = table.layerInfo?.objectIdFieldName
    // A passed objectIdValue wins over the attribute read through the layer's object-id field
    // name.
    val mObjectID = objectIdValue ?: attributes[mObjectIDField]?.toString()
    val mGeometry = if (geometry == null) null else DesktopMapGeometry(geometry)
    val mTypeID: String = table.typeIdField

    var mType: FeatureType? = null
    if (!mTypeID.isEmpty()) {
        mType = table.featureTypes.firstOrNull {
            it.id == attributes[mTypeID]
        }
    }
    // When the display field is the type-id field, the stored value is a type code, so the
    // matching feature type's name is shown instead.
    val mName = if (mDisplayName.equals(mTypeID, ignoreCase = true)) {
        mType?.name
    } else {
        attributes[mDisplayName]?.toString()
    }
    val mSubName = getAttributeDescription("ASSETTYPE")
    val mEntityUid = entityUidFieldValue ?: ""
    // The layer name is preferred, with the service layer name as fallback.
    val title = table.layer?.name ?: mDescription
    return FeatureItem(
        mObjectID,
        title,
        null,
        null,
        mDescription,
        mName ?: "",
        mSubName,
        mEntityUid,
        mGeometry,
        attributes,
        null,
        false,
        null,
        selectedFacilityId,
        selectedLevelId
    )
}

fun Feature.getRawAttributeValue(key: String): Any? {
    return attributes[key]
}

fun Feature.getAttributeDescription(key: String): String? {
    (featureTable as? ArcGISFeatureTable)?.let { table ->
        // Find the active feature type
        val mType = table.featureTypes.firstOrNull {
            it.id == attributes[table.typeIdField]
        }
        val fieldDomain = table.fields.firstOrNull {
            // Field matching ignores case, but the type-domain lookup and attribute read use key
            // exactly as given.
            it.name.equals(key, true)
        }

        // If the attribute is a coded value domain, return the description
        ((fieldDomain?.domain as? CodedValueDomain)
            ?: (mType?.domains?.get(key) as? CodedValueDomain))?.let { domain ->
            val code = attributes[key]
            // An unmatched code returns null here rather than the raw value.
            return domain.codedValues.firstOrNull {
                it.code == code
            }?.name
        }
    }

    // Fallback to attribute value
    return attributes[key]?.toString()
}
