/*
 * Serializable holder that pairs a model and view with their object details, each field defaulting
 * to null.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.Serializable

/**
 * Null defaults make each property optional, so decoding still succeeds when a key is missing from
 * the input.
 */
@Serializable
data class ModelObjectDetails(
    val modelId:        String?             = null,
    val viewId:         String?             = null,
    val viewName:       String?             = null,
    val objectDetails:  List<ObjectDetail>? = null
)
