package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request describing a document reference
 */
@Serializable
data class DocumentReferenceRequest(
    @SerialName("url")
    val url: String,
    @SerialName("description")
    val description: String,
    @SerialName("type")
    val type: String
)
