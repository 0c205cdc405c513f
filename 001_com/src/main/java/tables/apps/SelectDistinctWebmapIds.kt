/*
 * Nullable webmap id, portal URL and client id for one row.
 */
package tables.apps

data class SelectDistinctWebmapIds(
    val webmapid: String?,
    val portalurl: String?,
    val clientId: String?
)
