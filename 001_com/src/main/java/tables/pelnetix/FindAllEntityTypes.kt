/*
 * Holds the one nullable entityType value from a query result row.
 */
package tables.pelnetix

data class FindAllEntityTypes(
    val entityType: String?
)
