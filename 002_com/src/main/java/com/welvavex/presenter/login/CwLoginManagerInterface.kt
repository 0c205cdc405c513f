/*
 * Contract for logging in by username and organisation name, fetching a user's pending sync tasks,
 * and logging out.
 */
package com.welvavex.presenter.login

import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.PendingSyncTasks
import tables.user.UserAccount

interface CwLoginManagerInterface {
    suspend fun login(username: String, orgName: String): UserAccount?
    suspend fun getSyncTaskSet(userId: String, syncTaskSet: SyncTaskSet? = null): PendingSyncTasks?
    fun logout()
}
