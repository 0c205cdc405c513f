/*
 * Holds one attribute definition as an immutable record with no behaviour of its own; every field
 * is a read-only val set once through the constructor, so changing a value means building a new
 * instance, for example with copy.
 */
package tables.forms

/**
 * As a data class, equals, hashCode, toString and copy cover all 30 constructor properties.
 * Callers must pass every one because none has a default, and only the properties typed String?,
 * Long? or Double? accept null.
 */
data class AttributeDefinition(
    val active: Boolean,
    val aliasName: String?,
    val allowMultiSelect: Boolean,
    val attributeDisplayGroup: String?,
    val cloneable: Boolean,
    val columnName: String,
    val config: String?,
    val defaultValue: String?,
    val dependentChanged: String?,
    val description: String?,
    val editable: Boolean,
    val editableInEditMode: Boolean,
    val formdefinition: String,
    val id: String,
    val length: Long,
    val mandatory: Boolean,
    val mapService: String?,
    val parent: String?,
    val parseValueRegex: String?,
    val referenceDataTable: String?,
    val serverControlled: Boolean,
    val sortOrder: Long,
    val supported: Boolean,
    val type: String,
    val version: Long?,
    val visibility: Boolean,
    val weighting: Double?,
    val instructions: String?,
    val standout: Boolean,
    val script: String?
)
