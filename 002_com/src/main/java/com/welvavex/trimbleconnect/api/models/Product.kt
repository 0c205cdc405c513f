/*
 * Holds one product record as plain immutable values, with a serializer generated by
 * kotlinx.serialization.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.Serializable

/**
 * All nineteen properties are non-nullable and have no defaults, so decoding fails when any field
 * is missing or null; dates and roles stay unparsed strings.
 */
@Serializable
data class Product(
    val name: String,
    val description: String,
    val objectType: String,
    val state: Int,
    val changeAction: Int,
    val creationDate: String,
    val lastModificationDate: String,
    val applicationIdentifier: String,
    val applicationFullName: String,
    val applicationVersion: String,
    val organizationId: String,
    val organizationDescription: String,
    val organizationName: String,
    val organizationRoles: String,
    val personId: String,
    val personFamilyName: String,
    val personGivenName: String,
    val personRoles: String,
    val personMiddleNames: String
)
