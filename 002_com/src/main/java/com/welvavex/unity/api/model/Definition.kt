/*
 * Serializable model holding five optional config values, each stored as a String but encoded and
 * decoded through JsonAsStringSerializer rather than the default string serializer.
 */
package com.welvavex.unity.api.model

import com.welvavex.unity.api.JsonAsStringSerializer
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a config key missing from the input decodes as null instead
 * of failing.
 */
@Serializable
data class Definition (
    @Serializable(with = JsonAsStringSerializer::class)
    var cardConfig: String? = null,
    @Serializable(with = JsonAsStringSerializer::class)
    var sortConfig: String? = null,
    @Serializable(with = JsonAsStringSerializer::class)
    var filterConfig: String? = null,
    @Serializable(with = JsonAsStringSerializer::class)
    var tableConfig: String? = null,
    @Serializable(with = JsonAsStringSerializer::class)
    var panelDetailConfig: String? = null
)
