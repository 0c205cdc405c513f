/*
 * Lists the sync steps as enum constants, each with a flag saying whether the step is optional and
 * a display label. Each label is built by calling text with a shared string resource when its
 * constant is constructed, so the lookups happen during enum class initialisation. After that,
 * label reads the stored value and falls back to the constant's name when it is null. Constants
 * are grouped by prefix: unprefixed steps first, then PELNETIX_ steps, then EBUILDER_ steps.
 * Declaration order fixes each constant's ordinal and the order that entries and values() return,
 * so moving a line changes both.
 */
package com.welvavex.data.sync.common

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Both parameters have defaults, so an entry that names neither is a required step with no stored
 * label. labelText is private, so callers only see the resolved text through label.
 */
enum class SyncTask(val isOptional: Boolean = false, private val labelText: String? = null) {
    /**
     * Every constant passes isOptional explicitly, even where it equals the default of false, so
     * each line shows whether its step is required or optional.
     */
    PREPARE_CONFIG_DB(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_prepare_config_db)),
    GLOBAL_PARAMETERS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_global_parameters)),
    REFRESH_UNITY_TOKEN(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_refresh_unity_token)),
    DOWNLOAD_USERS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_download_users)),
    DOWNLOAD_USER_GROUPS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_download_user_groups)),
    APPLICATIONS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_applications)),
    DOMAIN_ITEM_CLASSIFICATIONS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_domain_item_classifications)),
    ESRI_AUTH_TOKEN(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_esri_auth_token)),
    ESRI_BASE_LAYER_DEF(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_esri_base_layer_def)),
    ESRI_FEATURE_LAYER_DEFS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_esri_feature_layer_defs)),
    WORK_ORDER_FORM_DEFINITION(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_work_order_form_definition)),
    ORGANISATIONAL_UNITS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_organisational_units)),
    WORK_ORDER_PULL(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_work_order_pull)),
    /**
     * The unprefixed group is required up to WORK_ORDER_PULL. This entry and GEODATABASES are the
     * only optional ones in that group, and both sit at its end.
     */
    ESRI_ATTACHMENT_DELETE_EXPIRED(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_esri_attachment_delete_expired)),
    GEODATABASES(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_geodatabases)),

    /**
     * Entries from here to the next blank line all carry the PELNETIX_ prefix. Optional and
     * required entries are interleaved in this group rather than kept together.
     */
    PELNETIX_INITIALISE_SYNC(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_initialise_sync)),
    PELNETIX_TID_ARCGIS_LOGIN(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_tid_arcgis_login)),
    PELNETIX_CHECK_OFFLINE_MAP_AREAS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_check_offline_map_areas)),
    /**
     * This constant and PELNETIX_GET_TOKEN_PAYLOAD_TID are separate entries with separate
     * resources, so each gets its own label and ordinal.
     */
    PELNETIX_GET_TOKEN_PAYLOAD(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_get_token_payload)),
    PELNETIX_GET_TOKEN_PAYLOAD_TID(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_get_token_payload_tid)),
    PELNETIX_LICENCE_CHECK(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_licence_check)),
    PELNETIX_MAP_CONFIG_PULL(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_map_config_pull)),
    PELNETIX_DOWNLOAD_OFFLINE_MAPS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_download_offline_maps)),
    PELNETIX_GLOBAL_PREFERENCE_PULL(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_global_preference_pull)),
    PELNETIX_CONFIG_PULL(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_config_pull)),
    PELNETIX_STOREROOM_DOMAINS_DOWNLOAD(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_storeroom_domains_download)),
    PELNETIX_STOCK_VALUES_FOR_STOREROOM_DOWNLOAD(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_stock_values_download)),
    PELNETIX_TEMPLATES_PULL(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_templates_pull)),
    PELNETIX_SMART_FORMS_PUSH(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_smart_forms_push)),
    PELNETIX_FINISH_CONFIG_SYNC(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_finish_config_sync)),
    /**
     * From here through PELNETIX_SMART_FORMS_DELETE every entry is optional, including the
     * label-less PELNETIX_ATTACHMENT_PUSH.
     */
    PELNETIX_WORK_ACTIVITIES_UPLOAD(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_work_activities_push)),
    /**
     * This is the only entry without a labelText, so label falls back to the constant name,
     * "PELNETIX_ATTACHMENT_PUSH". Renaming the constant also changes what label returns for it.
     */
    PELNETIX_ATTACHMENT_PUSH(isOptional = true),
    PELNETIX_SAVEDQUERIES_PULL(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_saved_filters)),
    PELNETIX_CASES_PULL(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_cases_pull)),
    PELNETIX_INSPECTIONS_PULL(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_inspections_pull)),
    PELNETIX_WORKORDER_PULL(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_work_orders_pull)),
    PELNETIX_SERVICEREQUEST_PULL(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_service_requests_pull)),
    PELNETIX_RELATED_ACTIVITIES_PULL(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_related_activities_pull)),
    PELNETIX_SMART_FORMS_DELETE(isOptional = true, labelText = text(SharedRes.strings.sync_task_name_smart_forms_delete)),
    /**
     * The last six PELNETIX_ entries, from this one through PELNETIX_FIELD_VALIDATION_PULL, are
     * all required again.
     */
    PELNETIX_SMART_FORMS_CHECK_FOR_CONFIG_CHANGES(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_smart_forms_check_config_changes)),
    PELNETIX_SMART_FORMS_DEFINITIONS_PULL(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_smart_forms_definitions_pull)),
    PELNETIX_SMART_FORMS_PULL(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_smart_forms_pull)),
    PELNETIX_SMART_FORMS_ATTACHMENT_PUSH(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_smart_forms_attachment_push)),
    /**
     * Despite its name, this is not the last PELNETIX_ constant, because
     * PELNETIX_FIELD_VALIDATION_PULL follows it in ordinal order.
     */
    PELNETIX_SYNC_COMPLETE(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_sync_complete)),
    /**
     * This entry passes the saved filters resource, the same one PELNETIX_SAVEDQUERIES_PULL uses.
     * Both tasks therefore resolve to identical label text, and only name and ordinal tell them
     * apart.
     */
    PELNETIX_FIELD_VALIDATION_PULL(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_saved_filters)),

    /**
     * All nine EBUILDER_ entries are required, and each has its own resource, so none of them
     * falls back to its name.
     */
    EBUILDER_SYNC_PROJECTS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_ebuilder_sync_projects)),
    EBUILDER_SYNC_PROJECT_STATUSES(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_ebuilder_sync_project_statuses)),
    EBUILDER_SYNC_WORKFLOWS_IN_MY_COURT(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_ebuilder_sync_workflows_in_my_court)),
    EBUILDER_SYNC_WORKFLOWS_IN_MY_COURT_AND_DETAILS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_ebuilder_sync_workflows_in_my_court_and_details)),
    EBUILDER_SYNC_PENDING_OPERATIONS(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_ebuilder_sync_pending_operations)),
    EBUILDER_SYNC_CONFIG(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_ebuilder_sync_config)),
    EBUILDER_SYNC_MAP_CONFIG(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_ebuilder_sync_map_config)),
    EBUILDER_SYNC_MAP_DATA(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_ebuilder_sync_map_data)),
    EBUILDER_FINISH_CONFIG_SYNC(isOptional = false, labelText = text(SharedRes.strings.sync_task_name_ebuilder_finish_config_sync)),
    /**
     * The semicolon closes the constant list. Kotlin requires it here because the enum body goes
     * on to declare the label property.
     */
    ;

    /**
     * A localised label for the task, or the task name when it has none.
     */
    val label: String
        get() = labelText ?: name
}
