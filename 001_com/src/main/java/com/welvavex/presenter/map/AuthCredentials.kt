/*
 * Pairs a token URL string with a set of MapCredentials.
 */
package com.welvavex.presenter.map

data class AuthCredentials(
    val tokenUrl: String,
    val mapCredentials: MapCredentials
)
