/*
 * Holds one view record decoded by kotlinx.serialization, with lists of model and file strings and
 * an optional thumbnail.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name, projectId and createdOn are required; every other field defaults to null when its
 * key is absent.
 */
@Serializable
data class ViewsResponse(
    val id: String,
    val name: String,
    val description: String? = null,
    val projectId: String,
    val thumbnail: String? = null,
    @SerialName("createdOn")
    val createdOn: String,
    val modifiedOn: String? = null,
    val createdBy: User? = null,
    val modifiedBy: User? = null,
    val models: List<String>? = null,
    val files: List<String>? = null,
    val thumbnailByteArray: ByteArray? = null
)
