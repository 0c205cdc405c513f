/*
 * Fetches project statuses for a user and account through the given API's project endpoint.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface

internal suspend fun fetchProjectStatuses(api: EbuilderApiInterface, userId: String, accountId: String) =
    api.project.getProjectStatuses(userId, accountId)
