/*
 * Enumerates preference names, all beginning with pk_; each entry's name and ordinal follow from
 * its spelling and position, so renaming or reordering entries changes both.
 */
package com.welvavex.data

enum class Prefs {
    pk_login_organisation,
    pk_cw_org_id, //pelnetix org id
    pk_cw_user_id, //pelnetix user id
    pk_cw_employee_sid,
    pk_cw_employee_login_name,
    pk_login_tenant,
    pk_directory_server_url,
    pk_auto_sync_enable,
    pk_units_metric,
    pk_on_screen_keyboard,
    pk_welvavex_mobile_manager,
    pk_welvavex_photo_timestamp,
    pk_welvavex_copy_photos_to_device,
    pk_auto_sync_wifi_only,
    /**
     * This name and the next end in seconds, the same unit as the MIN_ constants in PrefUtils.
     */
    pk_auto_sync_download_interval_seconds,
    pk_auto_sync_max_upload_frequency_seconds,
    pk_sync_regular_interval_secconds,
    pk_dev_attachment_auto_download,
    pk_pelnetix_spatial_reference_id,
    pk_dynamic_cost_code_enabled,
    pk_antenna_height,
    pk_theme,
    /**
     * The start and end status pairs for inspections, work orders and service requests all share
     * the pk_pelnetix_ prefix.
     */
    pk_pelnetix_insp_start_status,
    pk_pelnetix_insp_end_status ,
    pk_pelnetix_wo_start_status,
    pk_pelnetix_wo_end_status,
    pk_pelnetix_service_request_start_status,
    pk_pelnetix_service_request_complete_status,
    pk_cache_cleared,
    pk_login_attempt_count,
    pk_first_login_attempt_time,
    pk_storeroom_enabled,
    pk_negative_stock_storeroom_enabled,
    pk_secured_webmap_prompt_on_initial_login,
    pk_show_split_screen_on_tablet,
    /**
     * This and the following pk_dev_ entries, together with pk_dev_attachment_auto_download, make
     * eight names sharing one prefix, so a prefix-based removal with pk_dev_ would match all of
     * them if they are stored as keys.
     */
    pk_dev_enable_welvavex_connect,
    pk_dev_enable_config_sync,
    pk_dev_enable_field_validation,
    pk_dev_enable_field_validation_sync,
    pk_dev_enable_smart_forms_sync,
    pk_dev_auto_download_offline_maps,
    pk_dev_download_offline_maps_sync_mode,
    pk_selected_basemap,
    pk_selected_webmap,
    pk_selected_offline_map_area,
    pk_force_username_password_login,
    pk_is_gov_sec
}
