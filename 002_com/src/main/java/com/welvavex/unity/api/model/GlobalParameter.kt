/*
 * A kotlinx-serializable global parameter record in which every field except id may be null or
 * omitted.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Decoding input that lacks id fails, since only id has no default.
 */
@Serializable
data class GlobalParameter(
	var name: String? = null,
	var `val`: String? = null,
	var description: String? = null,
	var id: Long,
	var application: Long? = null,
	var version: Int? = null,
	var externalName: String? = null,
	var globalParameterGroup: Int? = null,
	var userAccount: Long? = null
)
