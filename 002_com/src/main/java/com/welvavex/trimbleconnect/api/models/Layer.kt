/*
 * Holds a layer's name and visibility flag; neither has a default, so decoding needs both.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Layer(
    val name: String,
    val visible: Boolean
)
