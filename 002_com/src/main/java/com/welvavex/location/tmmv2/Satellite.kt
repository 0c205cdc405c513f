/*
 * Serializable satellite record whose six fields are all required and non-null.
 */
package com.welvavex.location.tmmv2

import kotlinx.serialization.Serializable

@Serializable
data class Satellite(
    val Id: Int,
    val Elv: Int,
    val Azm: Int,
    val Snr: Int,
    val Use: Boolean,
    val Type: Int
)
