/*
 * Carries version, device, receiver, sign-in and port details as a serializable data class.
 */
package com.welvavex.location.tmmv2

import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default Json settings every key, nullable ones included,
 * must be present when decoding.
 */
@Serializable
data class InfoResponse(
    val version: String,
    val tpsdkVersion: String?,
    val supportedApiVersions: List<String>?,
    val deviceName: String?,
    val isIntegratedGnssReceiver: Boolean,
    val receiverBluetoothNameRegex: String,
    val isSignedIn: Boolean,
    val locationPort: Int,
    val locationSecurePort: Int,
    val locationV2Port: Int,
)
