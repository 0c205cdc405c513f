/*
 * Holds a module id and name with a count that is never null.
 */
package tables.pelnetix

data class FindAllWithCWEnityCount(
    val cwModule: String?,
    val cwModuleName: String?,
    val childCounts: Long
)
