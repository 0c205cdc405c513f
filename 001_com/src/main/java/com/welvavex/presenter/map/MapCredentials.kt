package com.welvavex.presenter.map

/**
 * Data class to hold map credentials
 */
data class MapCredentials(
    val username: String? = null,
    val password: String? = null
)
