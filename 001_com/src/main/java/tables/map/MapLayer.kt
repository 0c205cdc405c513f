/*
 * Holds one map layer row as plain values. Only _id and sortorder are non-null, and
 * searchdefinitionjson and popupinfojson are stored as plain strings.
 */
package tables.map

data class MapLayer (
 val _id: String,
 val mapservice: String?,
 val gisLayerName: String?,
 val featuretype: String?,
 val layerindex: Long?,
 val layertype: String?,
 val viewable: Long?,
 val entitytype: String?,
 val workorderasset: Long?,
 val identitycolumn: String?,
 val sortorder: Long,
 val searchdefinitionjson: String?,
 val opacity: Double?,
 val popupinfojson: String?,
 val spatialreference: String?,
 val online: Long?,
 val webmapitemid: String?,
 val webmapid: String?,
 val webmaptitle: String?
 )
