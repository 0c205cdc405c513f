/*
 * Holds the one nullable categoryId value from a query result row.
 */
package tables.pelnetix

data class FindAllCategoryIds(
    val categoryId: Long?
)
