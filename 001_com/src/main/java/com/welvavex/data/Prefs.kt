package com.welvavex.data

/**
 * Enum name() returns each constant's spelling exactly, so renaming an entry changes any string
 * taken from it. Inserting or moving entries shifts the ordinals of later ones.
 */
enum class Prefs {

    pk_login_organisation, // Bering org name
    pk_data_server_url,// Bering url
    pk_update_sync_timestamp,
    pk_login_tenant,            // Bering tenant
    pk_login_username,          // Bering username
    pk_login_subtenant,         // Bering subtenant
    pk_app_storage_type,         //storage type
    pk_maps_folder, // storage
    pk_geodatabases_folder, // storage
    pk_replicas_folder, // storage
    pk_directory_server_url,
    pk_auto_sync_enable, //Auto Sync - Setting that will turn off/on auto sync.(true or false)
    pk_app_version,//keeping track of the current application version
    pk_units_metric,//Yes or No - True or False
    pk_on_screen_keyboard,//ROVA Specific
    pk_welvavex_mobile_manager,//TMM Only
    pk_welvavex_photo_timestamp,//TMMONly
    pk_auto_sync_wifi_only,//AutoSync - If only want to autosync with wifi.
    pk_auto_sync_download_interval_seconds,// AutoSync - How often to perform an upload and download
    pk_auto_sync_max_upload_frequency_seconds,//AutoSync - How often to perform an upload
    pk_sync_regular_interval_secconds,//Manual Sync - How often to perform a manual sync
    /**
     * VERSION has no pk_ prefix, so a name-based prefix match on "pk_" skips it.
     */
    VERSION,//Current App Version name
    pk_copy_database,// use to copy database on next application start
    pk_debug_logging,// Enable local debug logs
    pk_dev_attachment_auto_download,// Enable auto downloading of attachments when they come in via the queue
    pk_distance_measurement_unit,//Measurement distance unit for Connect and Pelnetix (Mile,Kilometer)
    pk_prefs_version,//tracking version of prefs wipes
    pk_server_version,//selected server version
    pk_is_support_org,//tracking for support orgs
    pk_support_user_id,//store user guid we are logging into
    pk_ago_encryption_secret_below_marshmello,
    pk_ago_credentials,
    pk_ags_license_key,
    pk_login_type,
    pk_pelnetix_spatial_reference_id,
    pk_login_sso_provider_name,
    pk_pelnetix_current_username,
    pk_pelnetix_current_employee_sid,
    pk_zenbemex_wkid,
    pk_empower_barcodescanner_default_scanner,
    pk_empower_barcodescanner_enablebeeps,
    pk_empower_barcodescanner_timeout,
    pk_zenbemex_temperature_unit,
    pk_zenbemex_flowmeter_unit,
    pk_zenbemex_readings_format,
    pk_zenbemex_switch_open,
    pk_zenbemex_switch_closed,
    pk_zenbemex_invert_event_data_chart,
    pk_antenna_height,
    pk_theme,
    /**
     * The four modified or syncing entries are grouped together; they keep no stated value format
     * here.
     */
    pk_modified_work_orders,
    pk_modified_related_work_orders,
    pk_modified_forms,
    pk_syncing_work_orders,
    pk_last_update_global_parameters,
    pk_last_update_users,
    pk_last_update_positioning_config,
    pk_user_role_changed,
    pk_positioning_configuration,
    pk_zenbemex_show_diagnostic_measurements,
    pk_last_update_check_for_webmap,
    pk_pelnetix_insp_start_status,
    pk_pelnetix_insp_end_status,
    pk_pelnetix_wo_start_status,
    pk_pelnetix_wo_end_status,
    pk_pelnetix_service_request_start_status,
    pk_pelnetix_service_request_complete_status,
    pk_last_update_check_for_pelnetix_map_cache,
    pk_pelnetix_modified_domain_items,
    pk_cache_cleared,
    /**
     * Read together with pk_first_login_attempt_time, which marks when counting began.
     */
    pk_login_attempt_count,
    pk_first_login_attempt_time,
    pk_storeroom_enabled,
    pk_negative_stock_storeroom_enabled,
    pk_secured_webmap_prompt_on_initial_login,
    pk_dev_enable_welvavex_connect,
    pk_selected_basemap,
    pk_selected_webmap,
    pk_selected_offline_map_area,
}
