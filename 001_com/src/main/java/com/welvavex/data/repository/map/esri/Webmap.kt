/*
 * Deserialized web map response; when an error object is present, the derived properties expose
 * its message and classify it.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

@Serializable
data class Webmap(
    val operationalLayers: List<OperationalLayer>?,
    val spatialReference: SpatialReference?,
    val tables: List<Table>?,
    val applicationProperties: ApplicationProperties? = null,
    // From API - holds the error metadata
    val error: WebMapApiError? = null
) {
    val isError get() = error != null

    val errorMessage: String?
        get() = error?.message

    /**
     * Each check needs both the numeric code and the message code to match, and gives false when
     * there is no error.
     */
    val isItemNotFoundError: Boolean get() = error?.run { code == 400 && messageCode == "CONT_0001" } ?: false
    val isInsufficientPermissionsError: Boolean get() = error?.run { code == 403 && messageCode == "GWM_0003" } ?: false
}
