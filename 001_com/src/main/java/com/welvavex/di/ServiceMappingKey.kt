/*
 * A key built from base URL, tenant, user and session. Two keys are equal only when all four
 * fields match.
 */
package com.welvavex.di

data class ServiceMappingKey(
    val baseUrl: String,
    val tenant: String,
    val username: String,
    val sessionId: String,
)
