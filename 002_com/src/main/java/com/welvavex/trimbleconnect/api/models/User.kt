/*
 * Holds a user's status, identifiers, email and name as one kotlinx.serialization record.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.Serializable

/**
 * Every property is required and non-null, so decoding fails if any is missing.
 */
@Serializable
data class User(
    val status: String,
    val id: String,
    val tiduuid: String,
    val email: String,
    val firstName: String,
    val lastName: String,
)
