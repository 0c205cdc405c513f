/*
 * Holds one agreement as an immutable id, title and body text.
 */
package com.welvavex.data.model

data class Agreement(
    val id: String,
    val title: String,
    val text: String
)
