/*
 * Serializable person record holding only a numeric id, equal when ids match.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Person(
    val id: Long
)
