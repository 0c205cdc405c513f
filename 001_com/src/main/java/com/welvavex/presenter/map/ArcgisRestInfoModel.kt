/*
 * Serializable model; null defaults let decoding succeed when either key is missing.
 */
package com.welvavex.presenter.map

import kotlinx.serialization.Serializable

@Serializable
data class ArcgisRestInfoModel(
    val currentVersion: Double? = null,
    val authInfo: AuthInfo? = null
)
