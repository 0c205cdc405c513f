package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.ActivityLink

/**
 * Uses the same split as ActivityIds, but holds ActivityLink objects.
 */
data class ActivityLinks(val inspectionActivityLinks: MutableList<ActivityLink>,
                         val workorderActivityLinks: MutableList<ActivityLink>,
                         val serviceRequestActivityLinks: MutableList<ActivityLink>,
                         val caseActivityLinks: MutableList<ActivityLink> = mutableListOf())
