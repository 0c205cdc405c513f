/*
 * Serializable holder for an optional map token, null when absent.
 */
package com.welvavex.presenter.map

import kotlinx.serialization.Serializable

@Serializable
data class MapToken(val token: String? = null)
