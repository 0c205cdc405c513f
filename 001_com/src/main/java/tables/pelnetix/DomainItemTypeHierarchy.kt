/*
 * Holds one row of the DomainItemTypeHierarchy table; all four columns are nullable.
 */
package tables.pelnetix

data class DomainItemTypeHierarchy (
    val domainItemClassificationId: String?,
    val description: String?,
    val id: String?,
    val parentId: String?
)
