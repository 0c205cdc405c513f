/*
 * Wraps a single nullable String, so an absent value stays null.
 */
package tables.pelnetix

data class FindDomainItemTypeIdByEntityType(
    val workOrderTypeId: String?,
)
