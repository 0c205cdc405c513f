package com.welvavex.data.sync.cityworkssync

/**
 * Holds one list of activity ids per kind: inspection, work order and service request.
 */
data class ActivityIds(
    val inspectionActivityIds: List<String>,
    val workorderActivityIds: List<String>,
    val serviceRequestActivityIds: List<String>
)
