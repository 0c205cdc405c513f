// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// activity link requests.

package com.welvavex.kmp.pelnetix.api.models.activitylink

import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import kotlinx.serialization.Serializable

@Serializable
data class ByActivityIdsApiRequest(
    val activityIds: List<String>? = null,
    val activityType: ActivityLinkActivityType? = null,
)

@Serializable
data class ByActivitySidsApiRequest(
    val activitySids: List<Int>? = null,
    val type: ActivityLinkActivityType? = null,
)

@Serializable
data class LinkToRemove(
    val activityLinkId: Long? = null,
)
