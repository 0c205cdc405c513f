/*
 * Holds the one nullable aliasName value from a query result row.
 */
package tables.pelnetix

data class FindAliasNamesByAssetName(
    val aliasName: String?
)
