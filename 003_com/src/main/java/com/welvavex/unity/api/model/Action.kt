/*
 * Serializable action record: a required id, optional metadata, a target status, form definitions
 * and groups kept as raw JSON maps.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id has no default, so decoding requires it; a missing singleFormOnly becomes false, not
 * null.
 */
@Serializable
data class Action(
	var id: String,
	var type: String? = null,
	var description: String? = null,
	var classification: Long? = null,
	var active: Boolean? = null,
	var sortOrder: Int? = null,
	var toStatus: String? = null,
	var singleFormOnly: Boolean? = false,
	var formDefinitions: List<FormDefinition>? = null,
	var groups: List<Map<String, JsonElement>>? = null
)
