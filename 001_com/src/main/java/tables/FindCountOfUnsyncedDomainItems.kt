/*
 * Holds one count row, keyed by a nullable related item type.
 */
package tables

data class FindCountOfUnsyncedDomainItems(
    val relateditemtype: String?,
    val COUNT: Long
)
