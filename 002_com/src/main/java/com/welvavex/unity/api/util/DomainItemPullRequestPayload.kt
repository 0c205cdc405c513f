/*
 * Serializable request body listing work orders; the list defaults to empty when omitted.
 */
package com.welvavex.unity.api.util

import kotlinx.serialization.Serializable

@Serializable
data class DomainItemPullRequestPayload(val workOrders: List<DomainItemPullRequestItem> = emptyList())
