/*
 * Holds two strings, a value and a compareColumn, as an immutable kotlinx-serializable data class.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.Serializable

/**
 * Both constructor properties are required, so decoding fails if either key is missing.
 */
@Serializable
data class DropdownItemDateRange(val value: String, val compareColumn: String)
