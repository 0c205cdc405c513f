/*
 * Holds one attribute value of a stored form, keyed by form_id.
 */
package tables

data class CustomFormAttribute(
    val form_id: Long,
    val attributedefinition_id: String,
    val value_: String?,
    val status: String,
)
