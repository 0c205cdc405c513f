package com.welvavex.unity.api.model

import com.welvavex.unity.api.JsonAsStringSerializer
import kotlinx.serialization.Serializable

/***
 * Custom configuration of Definitions; each field holds JSON kept as a string
 */
@Serializable
data class DefinitionConfig(@Serializable(with = JsonAsStringSerializer::class) var cardConfig: String? = null,
                            @Serializable(with = JsonAsStringSerializer::class) var sortConfig: String? = null,
                            @Serializable(with = JsonAsStringSerializer::class) var filterConfig: String? = null,
                            @Serializable(with = JsonAsStringSerializer::class) var tableConfig: String? = null,
                            @Serializable(with = JsonAsStringSerializer::class) var panelDetailConfig: String? = null,
                            @Serializable(with = JsonAsStringSerializer::class) var accuracyTolerance: String? = null,
                            @Serializable(with = JsonAsStringSerializer::class) var tiltTolerance: String? = null)
