/*
 * Fixed groups of sync tasks for configuration, work orders, geodatabases and smart forms
 * definitions, each kept as a list of SyncTask values.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.data.sync.common.SyncTask

/**
 * listOf keeps the order as written, so iterating the list reaches PREPARE_CONFIG_DB first.
 */
val CONFIG_SYNC_TASKS: List<SyncTask> = listOf(
    SyncTask.PREPARE_CONFIG_DB,
    SyncTask.GLOBAL_PARAMETERS,
    SyncTask.DOWNLOAD_USERS,
    SyncTask.DOWNLOAD_USER_GROUPS,
    SyncTask.ORGANISATIONAL_UNITS,
    SyncTask.APPLICATIONS,
    SyncTask.DOMAIN_ITEM_CLASSIFICATIONS,
    SyncTask.WORK_ORDER_FORM_DEFINITION,
    SyncTask.ESRI_AUTH_TOKEN,
    SyncTask.ESRI_BASE_LAYER_DEF,
    SyncTask.ESRI_FEATURE_LAYER_DEFS,
    SyncTask.WORK_ORDER_FORM_DEFINITION
)

val WORK_SYNC_TASKS = listOf(
    SyncTask.WORK_ORDER_PULL,
)

val GEODATABASE_SYNC_TASKS = listOf(
    SyncTask.GEODATABASES,
)

/**
 * Holds only the form definition task, which also appears in CONFIG_SYNC_TASKS.
 */
val SMART_FORMS_SYNC_TASKS_SET = listOf(SyncTask.WORK_ORDER_FORM_DEFINITION)
