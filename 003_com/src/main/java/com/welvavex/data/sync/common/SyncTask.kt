/*
 * Enumerates the steps a sync run reports, in common, Pelnetix and EBuilder groups, and marks each
 * as optional or required with its display text. Each label is resolved from the shared string
 * resources once, when the enum is first initialised, not on every getLabel call. The groups exist
 * only as comments, so code that needs a group must name its constants. Declaration order fixes
 * ordinal() and the order of entries.
 */
package com.welvavex.data.sync.common

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Identifiers for the task descriptions to display to the user.
 */
enum class SyncTask(
    val isOptional: Boolean = false,
    private val label: String? = null
) {

    // --- Common Sync Tasks ---
    PREPARE_CONFIG_DB(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_prepare_config_db)
    ),

    /**
     * Every constant passes isOptional explicitly, so its default of false never decides a value;
     * only the null label default is used, by PELNETIX_ATTACHMENT_PUSH.
     */
    GLOBAL_PARAMETERS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_global_parameters)
    ),
    REFRESH_UNITY_TOKEN(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_refresh_unity_token)
    ),

    /**
     * Declaration order sets ordinals: PREPARE_CONFIG_DB is 0, so this is 3, and inserting a
     * constant above it shifts this and every later ordinal by one.
     */
    DOWNLOAD_USERS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_download_users)
    ),
    DOWNLOAD_USER_GROUPS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_download_user_groups)
    ),

    APPLICATIONS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_applications)
    ),
    DOMAIN_ITEM_CLASSIFICATIONS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_domain_item_classifications)
    ),
    /**
     * These three ESRI_ constants are required although they sit beside
     * ESRI_ATTACHMENT_DELETE_EXPIRED, which is optional; the prefix says nothing about isOptional.
     */
    ESRI_AUTH_TOKEN(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_esri_auth_token)
    ),
    ESRI_BASE_LAYER_DEF(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_esri_base_layer_def)
    ),
    ESRI_FEATURE_LAYER_DEFS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_esri_feature_layer_defs)
    ),
    WORK_ORDER_FORM_DEFINITION(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_work_order_form_definition)
    ),
    ORGANISATIONAL_UNITS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_organisational_units)
    ),

    /**
     * This is required, whereas PELNETIX_WORKORDER_PULL further down is optional.
     */
    WORK_ORDER_PULL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_work_order_pull)
    ),

    /**
     * This is the first optional constant: the thirteen common tasks above are required, and only
     * this one and GEODATABASES in the common group are optional.
     */
    ESRI_ATTACHMENT_DELETE_EXPIRED(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_esri_attachment_delete_expired)
    ),

    /**
     * Last common constant, at ordinal 14; PELNETIX_INITIALISE_SYNC follows at 15, and only the
     * comment below separates the groups.
     */
    GEODATABASES(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_geodatabases),
    ),

    // --- Pelnetix Tasks --- //
    PELNETIX_INITIALISE_SYNC(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_initialise_sync)
    ),
    /**
     * Every Pelnetix task from PELNETIX_INITIALISE_SYNC down to PELNETIX_FINISH_CONFIG_SYNC is
     * required except PELNETIX_SMART_FORMS_PUSH.
     */
    PELNETIX_TID_ARCGIS_LOGIN(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_tid_arcgis_login)
    ),
    PELNETIX_CHECK_OFFLINE_MAP_AREAS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_check_offline_map_areas)
    ),

    /**
     * getLabel returns the stored label when it is non-null, so for this constant it gives the
     * resolved resource text, never the string PELNETIX_GET_TOKEN_PAYLOAD.
     */
    PELNETIX_GET_TOKEN_PAYLOAD(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_get_token_payload)
    ),

    /**
     * This is a separate constant from PELNETIX_GET_TOKEN_PAYLOAD, with its own string resource
     * and the next ordinal, so each can be shown and tracked on its own.
     */
    PELNETIX_GET_TOKEN_PAYLOAD_TID(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_get_token_payload_tid)
    ),

    PELNETIX_LICENCE_CHECK(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_licence_check)
    ),

    PELNETIX_MAP_CONFIG_PULL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_map_config_pull)
    ),

    PELNETIX_DOWNLOAD_OFFLINE_MAPS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_download_offline_maps)
    ),

    PELNETIX_GLOBAL_PREFERENCE_PULL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_global_preference_pull)
    ),

    PELNETIX_CONFIG_PULL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_config_pull)
    ),

    PELNETIX_STOREROOM_DOMAINS_DOWNLOAD(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_storeroom_domains_download)
    ),

    PELNETIX_STOCK_VALUES_FOR_STOREROOM_DOWNLOAD(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_stock_values_download)
    ),

    PELNETIX_TEMPLATES_PULL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_templates_pull)
    ),

    PELNETIX_WORKFLOW_PULL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_workflow_pull)
    ),

    PELNETIX_SMART_FORMS_PUSH(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_smart_forms_push)
    ),

    PELNETIX_FINISH_CONFIG_SYNC(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_finish_config_sync)
    ),

    /**
     * From here through PELNETIX_SMART_FORMS_DELETE every task is optional, and required tasks
     * resume at PELNETIX_SMART_FORMS_CHECK_FOR_CONFIG_CHANGES.
     */
    PELNETIX_WORK_ACTIVITIES_UPLOAD(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_work_activities_push)
    ),

    /**
     * Constant names and resource keys differ here: this DELETE uses the work_activities_remove
     * string and the UPLOAD above uses work_activities_push, so look up text by resource key.
     */
    PELNETIX_WORK_ACTIVITIES_DELETE(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_work_activities_remove)
    ),

    /**
     * This is the only constant without a label, so getLabel() returns its name,
     * PELNETIX_ATTACHMENT_PUSH, rather than resource text.
     */
    PELNETIX_ATTACHMENT_PUSH(
        isOptional = true
    ),

    /**
     * Its label is the sync_task_name_saved_filters string, which PELNETIX_FIELD_VALIDATION_PULL
     * also uses, so editing that resource changes the text of both constants.
     */
    PELNETIX_SAVEDQUERIES_PULL(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_saved_filters)
    ),

    PELNETIX_CASES_PULL(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_cases_pull)
    ),

    PELNETIX_INSPECTIONS_PULL(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_inspections_pull)
    ),

    /**
     * Optional, while the similarly named WORK_ORDER_PULL in the common group is required; the two
     * are distinct constants with ordinals 37 and 12.
     */
    PELNETIX_WORKORDER_PULL(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_work_orders_pull)
    ),

    PELNETIX_SERVICEREQUEST_PULL(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_service_requests_pull)
    ),

    PELNETIX_RELATED_ACTIVITIES_PULL(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_related_activities_pull)
    ),

    /**
     * Last optional constant: every constant after it, through the end of the EBuilder group, is
     * required.
     */
    PELNETIX_SMART_FORMS_DELETE(
        isOptional = true,
        label = text(SharedRes.strings.sync_task_name_smart_forms_delete)
    ),

    PELNETIX_SMART_FORMS_CHECK_FOR_CONFIG_CHANGES(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_smart_forms_check_config_changes)
    ),

    PELNETIX_SMART_FORMS_DEFINITIONS_PULL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_smart_forms_definitions_pull)
    ),

    PELNETIX_SMART_FORMS_PULL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_smart_forms_pull)
    ),

    /**
     * Required, unlike the optional PELNETIX_ATTACHMENT_PUSH; the two are separate constants with
     * separate flags.
     */
    PELNETIX_SMART_FORMS_ATTACHMENT_PUSH(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_smart_forms_attachment_push)
    ),

    PELNETIX_FETCH_SMARTFORMS_URL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_fetch_smartforms_url)
    ),

    /**
     * This is required, like every task from PELNETIX_SMART_FORMS_CHECK_FOR_CONFIG_CHANGES to the
     * end of the Pelnetix group.
     */
    PELNETIX_SYNC_COMPLETE(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_sync_complete)
    ),
    /**
     * Declared after PELNETIX_SYNC_COMPLETE, so it takes ordinal 47 and comes last among the
     * Pelnetix constants in entries order.
     */
    PELNETIX_FIELD_VALIDATION_PULL(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_saved_filters)
    ),

    // --- EBuilder Tasks --- //
    EBUILDER_SYNC_PROJECTS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_ebuilder_sync_projects)
    ),
    /**
     * All nine EBuilder constants, from EBUILDER_SYNC_PROJECTS at ordinal 48 to
     * EBUILDER_FINISH_CONFIG_SYNC at 56, are required.
     */
    EBUILDER_SYNC_PROJECT_STATUSES(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_ebuilder_sync_project_statuses)
    ),
    EBUILDER_SYNC_WORKFLOWS_IN_MY_COURT(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_ebuilder_sync_workflows_in_my_court)
    ),
    /**
     * This is a separate constant from EBUILDER_SYNC_WORKFLOWS_IN_MY_COURT, with its own string
     * resource and isOptional flag.
     */
    EBUILDER_SYNC_WORKFLOWS_IN_MY_COURT_AND_DETAILS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_ebuilder_sync_workflows_in_my_court_and_details)
    ),
    EBUILDER_SYNC_PENDING_OPERATIONS(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_ebuilder_sync_pending_operations)
    ),
    EBUILDER_SYNC_CONFIG(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_ebuilder_sync_config)
    ),
    EBUILDER_SYNC_MAP_CONFIG(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_ebuilder_sync_map_config)
    ),
    EBUILDER_SYNC_MAP_DATA(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_ebuilder_sync_map_data)
    ),
    /**
     * The semicolon after this last constant is required because the enum body goes on to declare
     * getLabel.
     */
    EBUILDER_FINISH_CONFIG_SYNC(
        isOptional = false,
        label = text(SharedRes.strings.sync_task_name_ebuilder_finish_config_sync)
    );

    // Falls back to the enum constant's name when no label was given
    fun getLabel(): String = if(label != null) label else name

}
