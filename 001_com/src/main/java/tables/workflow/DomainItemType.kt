/*
 * Holds one domain item type row; only the id and the classification id are required, and every
 * other column may be null.
 */
package tables.workflow

data class DomainItemType(
    val _id: String,
    val description: String?,
    val initialstatus_id: String?,
    val application_id: String?,
    val child_domain_item_type_id: String?,
    val formdefinition: String?,
    val domain_item_classification_id: String,
    val internal_name: String?,
    val can_create_new: Boolean?,
    val createInfoLastSync: Long?,
    val postLoad: String?,
    val preSave: String?,
    val onAttributeChanged: String?
)
