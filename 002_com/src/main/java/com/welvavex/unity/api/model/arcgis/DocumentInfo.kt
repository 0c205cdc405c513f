/*
 * Holds a document's descriptive text metadata, decoded by kotlinx.serialization from capitalized
 * keys into string properties.
 */
package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so an input lacking any of these keys still decodes, with that
 * property left empty.
 */
@Serializable
data class DocumentInfo(
    @SerialName("AntialiasingMode")
    val antialiasingMode: String = "",
    @SerialName("Author")
    val author: String = "",
    @SerialName("Category")
    val category: String = "",
    @SerialName("Comments")
    val comments: String = "",
    @SerialName("Keywords")
    val keywords: String = "",
    @SerialName("Subject")
    val subject: String = "",
    @SerialName("TextAntialiasingMode")
    val textAntialiasingMode: String = "",
    @SerialName("Title")
    val title: String = ""
)
