/*
 * Pairs an optional task set with a flag that defaults to foreground.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.data.sync.common.SyncTaskSet

class PendingSyncTasks(val syncTaskSet: SyncTaskSet?, val foreground: Boolean = true)
