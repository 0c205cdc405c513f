/*
 * Groups sync tasks into lists for scheduling: a full configuration pass, a map data pass kept on
 * its own, and a manual sync.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.sync.common.SyncTask

/**
 * Scheduling syncTasks params
 * */
val EBUILDER_ALL_TASKS = listOf(
    SyncTask.EBUILDER_SYNC_CONFIG,
    SyncTask.EBUILDER_SYNC_PROJECTS,
    SyncTask.EBUILDER_SYNC_PROJECT_STATUSES,
    SyncTask.EBUILDER_SYNC_WORKFLOWS_IN_MY_COURT,
    SyncTask.EBUILDER_SYNC_MAP_CONFIG,
    SyncTask.ESRI_ATTACHMENT_DELETE_EXPIRED,
    SyncTask.EBUILDER_FINISH_CONFIG_SYNC
)

val EBUILDER_MAP_DATA = listOf(SyncTask.EBUILDER_SYNC_MAP_DATA)
/**
 * Ends with the same EBUILDER_FINISH_CONFIG_SYNC step as EBUILDER_ALL_TASKS.
 */
val EBUILDER_MANUAL_SYNC_TASKS = listOf(
    SyncTask.EBUILDER_SYNC_PENDING_OPERATIONS,
    SyncTask.EBUILDER_SYNC_WORKFLOWS_IN_MY_COURT_AND_DETAILS,
    SyncTask.EBUILDER_FINISH_CONFIG_SYNC
)
