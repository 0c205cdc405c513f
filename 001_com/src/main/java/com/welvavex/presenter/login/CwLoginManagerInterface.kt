package com.welvavex.presenter.login

import com.welvavex.data.sync.common.SyncTaskSet
import com.welvavex.data.sync.unitysync.PendingSyncTasks
import tables.user.UserAccount

/**
 * Responsible for the orchestration of tasks for logging in or out of CW
 */
interface CwLoginManagerInterface {
    /**
     * Returns null when login fails. The cause is only logged.
     */
    suspend fun login(username: String, orgName: String): UserAccount?

    fun logout()

    /**
     * set defaults to null.
     */
    suspend fun getSyncTaskSet(userId: String, set: SyncTaskSet? = null): PendingSyncTasks
}
