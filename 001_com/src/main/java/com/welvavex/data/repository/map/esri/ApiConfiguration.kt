package com.welvavex.data.repository.map.esri

/**
 * Base URL of the ArcGIS portal content API, e.g. "https://host/portal/sharing/rest/content/items/".
 */
data class ApiConfiguration(val baseUrl: String)
