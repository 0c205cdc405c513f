/*
 * Holds one row of the OnlineBaseMapDefinition table: a basemap URL with its spatial reference,
 * scale range, full extent and optional metadata.
 */
package tables.map

data class OnlineBaseMapDefinition(val basemapurl: String, val spatialreference: Long, val unit: String?, val minscale: Double, val maxscale: Double, val fullextentxmin: Double, val fullextentymin: Double, val fullextentxmax: Double, val fullextentymax: Double, val title: String?, val author: String?, val copyrighttext: String?, val singlefusedmapcache: Long?, val spatialreference_wkt: String?)
