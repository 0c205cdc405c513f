/*
 * Holds one immutable record linking an application_id to a maplayer_id, with Long-typed settings
 * and optional JSON text.
 */
package tables.map

/**
 * Equality, hashCode and copy use all sixteen fields, so two records with the same id but
 * different version are unequal.
 */
data class MapLayerSelection(
    val id: String,
    val active: Long,
    val version: Long,
    val description: String?,
    val application_id: String,
    val maplayer_id: String,
    val selected: Long,
    val searchable: Long,
    val searchselected: Long,
    val recordertype: String,
    val downloadinterval: Long,
    val childasset: Long,
    val layerdefinitionjson: String?,
    val opacity: Double?,
    val extentjson: String?,
    val popupinfojson: String?
)
