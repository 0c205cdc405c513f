/*
 * Serializable holder for a version and AuthInfo; both default to null when absent.
 */
package com.welvavex.presenter.map

import kotlinx.serialization.Serializable

@Serializable
data class ArcgisRestInfoModel(
    val currentVersion: Double? = null,
    val authInfo: AuthInfo? = null
)
