package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.ActivityLink

/**
 * Uses the same three-way split as ActivityIds, but holds ActivityLink objects.
 */
data class ActivityLinks(val inspectionActivityLinks: List<ActivityLink>,
                         val workorderActivityLinks: List<ActivityLink>,
                         val serviceRequestActivityLinks: List<ActivityLink>)
