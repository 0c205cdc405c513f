/*
 * Holds one AttributeDisplayGroup row, built column by column by AttributeDisplayGroupQueries.
 */
package tables.forms

data class AttributeDisplayGroup (
    val _id: String,
    val description: String,
    val sortorder: Long,
    val formdefinition: String,
    val displayAsTab: Boolean,
)
