/*
 * Holds one custom-field definition as an immutable value; every property is nullable, so a
 * missing value stays null instead of getting a default.
 */
package tables.pelnetix

/**
 * Generated equals, hashCode and copy use all sixteen properties.
 */
data class CWCustomField(
    val categoryId: Long?,
    val codeType: String?,
    val custFieldId: Long?,
    val custFieldName: String?,
    val custFieldType: Long?,
    val defaultValue: String?,
    val forceSortByCode: Long?,
    val isRequired: Long?,
    val isVisible: Long?,
    val linkFieldName: String?,
    val maxValue: Double?,
    val minValue: Double?,
    val sequenceId: Long?,
    val useCodeDesc: String?,
    val useCodeForDisplay: Long?,
    val applyToTable: String?
)
