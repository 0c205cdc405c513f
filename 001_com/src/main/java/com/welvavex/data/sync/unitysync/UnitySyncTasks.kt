/*
 * Defines the fixed, ordered lists of SyncTask values that make up each kind of sync run. The
 * order within each list is kept as written. Several lists reuse slices of the full configuration
 * list.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.data.sync.common.SyncTask

/**
 * Full configuration sync: opens with PREPARE_CONFIG_DB and closes with FINISH_CONFIG_DB, with
 * user, positioning and config downloads in between.
 */
val CONFIG_SYNC_TASKS = listOf(
    SyncTask.PREPARE_CONFIG_DB,
    SyncTask.CHECK_SERVER_VERSION,
    SyncTask.GLOBAL_PARAMETERS,
    SyncTask.DOWNLOAD_USERS,
    SyncTask.DOWNLOAD_USER_GROUPS,
    SyncTask.ORGANISATIONAL_UNITS,
    SyncTask.DOWNLOAD_NTRIP_SERVERS,
    SyncTask.DOWNLOAD_POSITIONING_CONFIGURATION,
    SyncTask.APPLICATIONS,
    SyncTask.DOMAIN_ITEM_CLASSIFICATIONS,
    SyncTask.WORK_ORDER_FORM_DEFINITION,
    SyncTask.DOWNLOAD_WEBMAP_CONFIG_TMP,
    SyncTask.WORK_ORDER_TYPES,
    SyncTask.SCRIPTS,
    SyncTask.APPLICATION_ICONS,
    SyncTask.DOMAINS,
    SyncTask.ARTIFACTS,
    SyncTask.DOWNLOAD_GEODATABASE_TMP,
    SyncTask.ARTIFACTS_AUTO_DOWNLOAD,
    SyncTask.ESRI_AUTH_TOKEN,
    SyncTask.ESRI_BASE_LAYER_DEF,
    SyncTask.ESRI_FEATURE_LAYER_DEFS,
    SyncTask.WORK_ORDER_FORM_DEFINITION,
    SyncTask.STATUS_GROUPS,
    SyncTask.VERIFY_CONFIG_DATA,
    SyncTask.FINISH_CONFIG_DB
)

val WORK_SYNC_TASKS = listOf(
    SyncTask.WORK_ORDER_PULL
)

/**
 * Uses DOWNLOAD_GEODATABASE rather than the _TMP variant in the configuration lists, followed by
 * ARCGIS_CREATE_LOCAL_GEODATABASE.
 */
val ARCGIS_SYNC_TASKS = listOf(
    SyncTask.ARTIFACTS,
    SyncTask.DOWNLOAD_GEODATABASE,
    SyncTask.ARCGIS_CREATE_LOCAL_GEODATABASE
)

val GEODATABASE_SYNC_TASKS = listOf(
    SyncTask.GEODATABASES
)

val APP_VERSION_CHECK_TASKS = listOf(
    SyncTask.PREPARE_CONFIG_DB,
    SyncTask.CHECK_LAST_UPDATE_USERS,
    SyncTask.CHECK_APPLICATION_VERSIONS,
    SyncTask.ARTIFACTS,
    SyncTask.ARTIFACTS_AUTO_DOWNLOAD,
    SyncTask.REFRESH_WEBMAP_CONFIG
)

/**
 * Same two downloads as the configuration list, followed by COPY_POSITIONING_CONFIG.
 */
val POSITIONING_CONFIG_TASKS = listOf(
    SyncTask.DOWNLOAD_NTRIP_SERVERS,
    SyncTask.DOWNLOAD_POSITIONING_CONFIGURATION,
    SyncTask.COPY_POSITIONING_CONFIG,
)

val GLOBAL_PARAMETERS_TASKS = listOf(
    SyncTask.GLOBAL_PARAMETERS,
    SyncTask.COPY_GLOBAL_PARAMETERS,
)

/**
 * Same tasks and order as CONFIG_SYNC_TASKS from GLOBAL_PARAMETERS onward, without the user,
 * positioning and ARTIFACTS_AUTO_DOWNLOAD steps. It ends with FINISH_CONFIG_DB but has no
 * PREPARE_CONFIG_DB of its own.
 */
val APP_VERSION_SYNC_TASKS = listOf(
    SyncTask.GLOBAL_PARAMETERS,
    SyncTask.APPLICATIONS,
    SyncTask.DOMAIN_ITEM_CLASSIFICATIONS,
    SyncTask.WORK_ORDER_FORM_DEFINITION,
    SyncTask.DOWNLOAD_WEBMAP_CONFIG_TMP,
    SyncTask.WORK_ORDER_TYPES,
    SyncTask.SCRIPTS,
    SyncTask.APPLICATION_ICONS,
    SyncTask.DOMAINS,
    SyncTask.ARTIFACTS,
    SyncTask.DOWNLOAD_GEODATABASE_TMP,
    SyncTask.ESRI_AUTH_TOKEN,
    SyncTask.ESRI_BASE_LAYER_DEF,
    SyncTask.ESRI_FEATURE_LAYER_DEFS,
    SyncTask.WORK_ORDER_FORM_DEFINITION,
    SyncTask.STATUS_GROUPS,
    SyncTask.VERIFY_CONFIG_DATA,
    SyncTask.FINISH_CONFIG_DB
)

/**
 * Wraps the configuration list's three user downloads with a REFRESH_UNITY_TOKEN step first and
 * VERIFY_ORGUNIT_RELATIONSHIP last.
 */
val USER_DATA_SYNC_TASKS = listOf(
    SyncTask.REFRESH_UNITY_TOKEN,
    SyncTask.DOWNLOAD_USERS,
    SyncTask.DOWNLOAD_USER_GROUPS,
    SyncTask.ORGANISATIONAL_UNITS,
    SyncTask.VERIFY_ORGUNIT_RELATIONSHIP
)
