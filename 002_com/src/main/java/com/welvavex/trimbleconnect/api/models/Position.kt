/*
 * Serializable 3D point whose x, y and z coordinates are all required doubles.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.Serializable

@Serializable
data class Position(val x: Double, val y: Double, val z: Double)
