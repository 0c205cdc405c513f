/*
 * Serializable wrapper whose viewing key is optional and decodes to null when absent.
 */
package com.welvavex.data.repository.map.esri

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationProperties(
    @SerialName("viewing")
    val viewing: Viewing? = null
)
