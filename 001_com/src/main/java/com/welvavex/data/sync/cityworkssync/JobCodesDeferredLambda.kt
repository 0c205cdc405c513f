/*
 * Fetches job codes through the pelnetix service held by the shared CommonConfigSync, with no
 * request filter.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.costs.inspection.JobCode
import kotlinx.coroutines.CoroutineScope

private class JobCodesDeferredLambda(
    private val commonConfigSync: CommonConfigSync,
) {
    /**
     * The CoroutineScope receiver goes unused, but callers need a scope in hand to invoke this.
     */
    suspend operator fun CoroutineScope.invoke(): List<JobCode> =
        commonConfigSync.pelnetixService.fetchJobCodes()
}
