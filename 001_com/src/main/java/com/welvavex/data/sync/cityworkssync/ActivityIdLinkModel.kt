/*
 * Pairs the unavailable activity ids with the activity links, each split by kind.
 */
package com.welvavex.data.sync.cityworkssync

data class ActivityIdLinkModel(
    val unavailableActivityIds: ActivityIds,
    val activityLinks: ActivityLinks
)
