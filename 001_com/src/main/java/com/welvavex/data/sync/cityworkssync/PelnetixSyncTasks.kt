/*
 * Groups SyncTask values into fixed, ordered lists, one for each kind of sync run: initialisation,
 * the ArcGIS login, the token payload fetch, the config sync, the work sync and a
 * stock-values-only download. Some tasks appear in more than one list.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.common.SyncTask

/**
 * Lists the licence check first, and the map config pull before the offline maps download.
 */
val PELNETIX_CONFIG_SYNC_TASKS = listOf(
    SyncTask.PELNETIX_LICENCE_CHECK,
    SyncTask.PELNETIX_MAP_CONFIG_PULL,
    SyncTask.PELNETIX_DOWNLOAD_OFFLINE_MAPS,
    SyncTask.PELNETIX_GLOBAL_PREFERENCE_PULL,
    SyncTask.PELNETIX_CONFIG_PULL,
    SyncTask.PELNETIX_STOREROOM_DOMAINS_DOWNLOAD,
    SyncTask.PELNETIX_STOCK_VALUES_FOR_STOREROOM_DOWNLOAD,
    SyncTask.PELNETIX_BUSINESS_CASE_PULL,
    SyncTask.PELNETIX_TEMPLATES_PULL,
    SyncTask.PELNETIX_FINISH_CONFIG_SYNC,
)

/**
 * Uploads and attachment pushes are listed before every pull; like the config list, it ends with
 * PELNETIX_FINISH_CONFIG_SYNC.
 */
val PELNETIX_WORK_SYNC_TASKS = listOf(
    SyncTask.PELNETIX_WORK_ACTIVITIES_UPLOAD,
    SyncTask.PELNETIX_ATTACHMENT_PUSH,
    SyncTask.PELNETIX_SAVEDQUERIES_PULL,
    SyncTask.PELNETIX_CASES_PULL,
    SyncTask.PELNETIX_INSPECTIONS_PULL,
    SyncTask.PELNETIX_WORKORDER_PULL,
    SyncTask.PELNETIX_SERVICEREQUEST_PULL,
    SyncTask.PELNETIX_RELATED_ACTIVITIES_PULL,
    SyncTask.PELNETIX_SYNC_COMPLETE,
    SyncTask.PELNETIX_FINISH_CONFIG_SYNC
)

/**
 * Repeats one task from PELNETIX_CONFIG_SYNC_TASKS, so the storeroom stock values download can be
 * listed on its own without the rest of the config sync.
 */
val PELNETIX_STOCK_VALUES_DOWNLOAD_TASKS = listOf(
    SyncTask.PELNETIX_STOCK_VALUES_FOR_STOREROOM_DOWNLOAD
)

/**
 * Also clears expired ESRI attachments, a task without the PELNETIX prefix.
 */
val PELNETIX_INIT_TASK = listOf(
    SyncTask.PELNETIX_INITIALISE_SYNC,
    SyncTask.PELNETIX_CHECK_OFFLINE_MAP_AREAS,
    SyncTask.ESRI_ATTACHMENT_DELETE_EXPIRED
)

/**
 * Wraps a single task in a list, in the same form as the other groups.
 */
val PELNETIX_TID_ARCGIS_LOGIN_TASK = listOf(
    SyncTask.PELNETIX_TID_ARCGIS_LOGIN
)

/**
 * Also a single-task list, holding only the token payload fetch.
 */
val PELNETIX_GET_TOKEN_PAYLOAD_TASK = listOf(
    SyncTask.PELNETIX_GET_TOKEN_PAYLOAD
)
