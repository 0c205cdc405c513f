/*
 * Names a place by country and name; state may be absent when decoding, becoming null.
 */
package com.welvavex.data.repository.weather

import kotlinx.serialization.Serializable

@Serializable
data class XWPlace(val name: String, val state: String? = null, val country: String)
