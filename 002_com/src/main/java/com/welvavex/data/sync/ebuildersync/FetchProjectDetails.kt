/*
 * Fetches project details from the API's project endpoint.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.project.ProjectDetails

suspend fun EbuilderApiInterface.fetchProjectDetails(appId: String, userId: String): ProjectDetails {
    // The argument order flips here: the endpoint takes userId before appId.
    return project.getProjectDetails(userId, appId)
}
