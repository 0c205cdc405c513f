/*
 * Holds one row of the OfflineMapArea table, one property per column.
 */
package tables.map

data class OfflineMapArea(
    val `_id`: String,
    val dateUpdated: Long?,
    val displayName: String?,
    val portalItemId: String?,
    val size: Long?,
    val webMapId: String?,
    val downloaded: Boolean,
    val thumbnail: String?
)
