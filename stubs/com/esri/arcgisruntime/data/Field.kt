// Stand-in for the schema classes of the ArcGIS Runtime map engine (com.esri.arcgisruntime.data:
// Field, Domain, CodedValueDomain, CodedValue, FeatureType, FeatureTemplate), which is not served.
package com.esri.arcgisruntime.data

/**
 * Unless passed, isEditable here is false only for OID and GLOBALID fields; the engine takes
 * editability from the service's field definition.
 */
class Field @JvmOverloads constructor(
    val name: String,
    val fieldType: Type,
    val alias: String = name,
    val domain: Domain? = null,
    val isEditable: Boolean = fieldType != Type.OID && fieldType != Type.GLOBALID,
    val isNullable: Boolean = true,
    val length: Int = 0,
) {
    enum class Type { BLOB, DATE, DOUBLE, FLOAT, GEOMETRY, GLOBALID, GUID, INTEGER, OID, RASTER, SHORT, TEXT, XML, UNKNOWN }
}

abstract class Domain internal constructor(val name: String)

class CodedValue(val code: Any?, val name: String)

class CodedValueDomain(name: String, val codedValues: List<CodedValue>) : Domain(name)

class FeatureTemplate @JvmOverloads constructor(
    val name: String,
    val description: String = "",
    val prototypeAttributes: Map<String, Any?> = emptyMap(),
)

class FeatureType @JvmOverloads constructor(
    val id: Any?,
    val name: String,
    val domains: Map<String, Domain> = emptyMap(),
    val templates: List<FeatureTemplate> = emptyList(),
)
