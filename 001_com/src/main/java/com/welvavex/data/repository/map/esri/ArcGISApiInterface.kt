/*
 * Exposes the webmap and ArcGIS REST clients that ArcGISApiImpl builds lazily.
 */
package com.welvavex.data.repository.map.esri

interface ArcGISApiInterface {
    val webmap: WebmapApi
    val arcgisRestApi: ArcgisRestApi
}
