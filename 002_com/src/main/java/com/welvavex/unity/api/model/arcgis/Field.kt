/*
 * Holds one ArcGIS field definition decoded with kotlinx.serialization, plus constants naming the
 * esriFieldType values that the type property can be matched against.
 */
package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the defaults given here, so absent editable or nullable read as
 * false and absent length as 0; name is the only mutable property.
 */
@Serializable
data class Field(
    var name: String? = null,
    val type: String? = null,
    val alias: String? = null,
    val domain: Domain? = null,

    val editable: Boolean = false,
    val nullable: Boolean = false,
    val length: Long = 0,
) {
    /**
     * Because type is a plain String rather than an enum, type names outside this list still
     * decode, and checks must compare by string value.
     */
    companion object {
        val esriFieldTypeInteger = "esriFieldTypeInteger"
        val esriFieldTypeSmallInteger = "esriFieldTypeSmallInteger"
        val esriFieldTypeDouble = "esriFieldTypeDouble"
        val esriFieldTypeSingle = "esriFieldTypeSingle"
        val esriFieldTypeDate = "esriFieldTypeDate"
        val esriFieldTypeString = "esriFieldTypeString"
        val esriFieldTypeGeometry = "esriFieldTypeGeometry"
        val esriFieldTypeOID = "esriFieldTypeOID"
        val esriFieldTypeBlob = "esriFieldTypeBlob"
        val esriFieldTypeGlobalID = "esriFieldTypeGlobalID"
        val esriFieldTypeGUID = "esriFieldTypeGUID"
        val esriFieldTypeRaster = "esriFieldTypeRaster"
        val esriFieldTypeXML = "esriFieldTypeXML"
    }
}
