/*
 * Fetches projects for a user and account, passing null for the three remaining arguments.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface

internal suspend fun fetchProjects(api: EbuilderApiInterface, userId: String, accountId: String) =
    api.project.getProjects(userId, accountId, null, null, null)
