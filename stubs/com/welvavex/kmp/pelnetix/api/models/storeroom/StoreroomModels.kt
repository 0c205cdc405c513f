// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// storeroom requests.

package com.welvavex.kmp.pelnetix.api.models.storeroom

import kotlinx.serialization.Serializable

@Serializable
data class StockApiRequest(
    val storeroom: String? = null,
)

@Serializable
data class StoreroomsApiRequest(
    val activeOnly: Boolean? = null,
    val domainIds: List<Int>? = null,
    val storerooms: List<String>? = null,
    val includeDescription: Boolean? = null,
)
