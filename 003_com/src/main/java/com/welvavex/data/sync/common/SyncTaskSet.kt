/*
 * Gathers imported task lists into named sets that a sync run can take in one go. Each set is
 * built with the list + operator, which keeps order and duplicates, so tasks appear in the order
 * their lists are joined.
 */
package com.welvavex.data.sync.common

import com.welvavex.data.sync.cityworkssync.PELNETIX_CONFIG_SYNC_TASKS
import com.welvavex.data.sync.cityworkssync.PELNETIX_INIT_TASK
import com.welvavex.data.sync.cityworkssync.PELNETIX_WORK_SYNC_TASKS
import com.welvavex.data.sync.cityworkssync.SMART_FORMS_CONFIG_SYNC_TASKS
import com.welvavex.data.sync.ebuildersync.EBUILDER_ALL_TASKS
import com.welvavex.data.sync.ebuildersync.EBUILDER_MANUAL_SYNC_TASKS
import com.welvavex.data.sync.unitysync.CONFIG_SYNC_TASKS
import com.welvavex.data.sync.unitysync.GEODATABASE_SYNC_TASKS
import com.welvavex.data.sync.unitysync.WORK_SYNC_TASKS

/**
 * Named sets of sync tasks that can be queued as one sync run. BaseSyncManager splits the tasks by
 * name prefix between the Pelnetix, eBuilder, geodatabase and Unity runners.
 */
enum class SyncTaskSet(val tasks: List<SyncTask>?) {
    // Unity config and work, used for the first sync after a Unity login
    FULL(CONFIG_SYNC_TASKS + GEODATABASE_SYNC_TASKS + WORK_SYNC_TASKS),
    // Manual and automatic work sync
    WORK(GEODATABASE_SYNC_TASKS + PELNETIX_WORK_SYNC_TASKS),
    PELNETIX_INIT(PELNETIX_INIT_TASK),
    PELNETIX_CONFIG(PELNETIX_CONFIG_SYNC_TASKS),
    /**
     * Runs init, then config, then work tasks; a task in more than one of these lists would appear
     * twice.
     */
    PELNETIX_ALL_SYNC_TASKS(PELNETIX_INIT_TASK + PELNETIX_CONFIG_SYNC_TASKS + PELNETIX_WORK_SYNC_TASKS),
    SMART_FORMS_CONFIG(SMART_FORMS_CONFIG_SYNC_TASKS),
    /**
     * Fixed two-task set: pulls field validation, then finishes config sync.
     */
    FIELD_VALIDATION_MAINTAIN(listOf(SyncTask.PELNETIX_FIELD_VALIDATION_PULL, SyncTask.PELNETIX_FINISH_CONFIG_SYNC)),
    EBUILDER(EBUILDER_ALL_TASKS),
    EBUILDER_MANUAL_SYNC(EBUILDER_MANUAL_SYNC_TASKS),
}
