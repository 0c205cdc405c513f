/*
 * Serializable shape of a web map JSON document: its operational layers, spatial reference,
 * optional tables and optional application properties.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Webmap(
    @SerialName("operationalLayers")
    val operationalLayers: List<OperationalLayer>,
    @SerialName("spatialReference")
    val spatialReference: SpatialReference,
    @SerialName("tables")
    val tables: List<Table>?,
    @SerialName("applicationProperties")
    val applicationProperties: ApplicationProperties? = null
)
