/*
 * Wraps a sync task with an untyped parameter payload that starts as null.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.data.sync.common.SyncTask

class SyncTaskParams(var syncTask: SyncTask) {
    var params: Any? = null
}
