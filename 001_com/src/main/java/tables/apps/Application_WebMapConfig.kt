/*
 * Holds one row of the Application_WebMapConfig table, with every column except applicationid
 * nullable.
 */
package tables.apps

data class Application_WebMapConfig(
        val applicationid: String,
        val lastmodified: Long?,
        val webmapdefaultextent: String?,
        val webmapenabled: Long?,
        val webmapid: String?,
        val portalurl: String?,
        val clientId: String?,
        val title: String?,
        val thumbnail: String?)
