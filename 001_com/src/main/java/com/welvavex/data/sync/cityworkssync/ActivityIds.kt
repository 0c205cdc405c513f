package com.welvavex.data.sync.cityworkssync

/**
 * Holds one list of activity ids per kind: inspection, work order, service request and case.
 */
data class ActivityIds(
    val inspectionActivityIds: MutableList<String>,
    val workorderActivityIds: MutableList<String>,
    val serviceRequestActivityIds: MutableList<String>,
    val caseActivityIds: MutableList<String> = mutableListOf()
)
