/*
 * Defines the fixed strings the Pelnetix sync code shares: domain lookup keys, preference element
 * names, code-description types, attribute and custom-field prefixes, intent extras, query result
 * field names and relative web app paths. Most values are compile-time constants. The
 * "Classification:" related-item types are plain vals because they are built from ShortCodes when
 * this file is first used. Two functions add to that: one builds a labor rate list from shared
 * string resources, and one tests a column name against four fixed attribute names.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

const val PELNETIX_APP_SHORT_CODE = "CWM"
const val PELNETIX_BUSINESS_CASE_LABEL_DOMAIN_KEY = "pelnetix_business_case_label"
const val PELNETIX_CASE_CHILD_STATUS_DOMAIN_KEY = "pelnetix_case_child_status"
const val PELNETIX_CASE_CORR_STATUS_DOMAIN_KEY = "pelnetix_case_corr_status"
/**
 * The three case status codes are uppercase literals, and String equality on them is
 * case-sensitive.
 */
const val PELNETIX_CASE_STATUS_CODE_CANCELLED = "CANCELLED"
const val PELNETIX_CASE_STATUS_CODE_CLOSED = "CLOSED"
const val PELNETIX_CASE_STATUS_CODE_COMPLETED = "COMPLETED"
const val PELNETIX_CASE_STATUS_DOMAIN_KEY = "pelnetix_case_status"
/**
 * Domain keys use both the "pelnetix_" and "city_works_" spellings. Copy each literal as written
 * rather than building it from a shared prefix.
 */
const val PELNETIX_CASE_TASK_RESULTS_DOMAIN_KEY = "city_works_case_task_results"
const val PELNETIX_CASE_TASK_TYPE_DOMAIN_KEY = "pelnetix_case_task_type"
const val PELNETIX_CASE_TYPE_DOMAIN_KEY = "pelnetix_case_type"
const val PELNETIX_CASE_USER_DOMAIN_KEY = "pelnetix_case_user"
const val PELNETIX_CASE_VIOLATION_TYPE_DOMAIN_KEY = "pelnetix_case_violation_type"
/**
 * The key is this value as written, not PELNETIX_CASE_VIOLATION_TYPE_DOMAIN_KEY with a suffix
 * added at runtime.
 */
const val PELNETIX_CASE_VIOLATION_TYPE_DESCRIPTION_DOMAIN_KEY = "pelnetix_case_violation_type_description"

/**
 * This is a literal ISO-style date-time text with no zone or fraction, so only a string equal to
 * it character for character matches.
 */
const val PELNETIX_EMPTY_DATE = "0001-01-01T00:00:00"
const val PELNETIX_WORKORDER_TEMPLATE_DOMAIN_KEY = "city_works_workorder_template"
const val PELNETIX_WORKORDER_STATUS_DOMAIN_KEY = "city_works_workorder_status"
const val PELNETIX_WORKORDER_PRIORITY_DOMAIN_KEY = "city_works_workorder_priority"
const val PELNETIX_WORKORDER_CONTRACT_DOMAIN_KEY = "city_works_workorder_contract"
const val PELNETIX_CONTRACTOR_DOMAIN_KEY = "city_works_contractor"

const val PELNETIX_INSPECTION_TEMPLATE_DOMAIN_KEY = "city_works_inspection_template"
const val PELNETIX_INSPECTION_STATUS_DOMAIN_KEY = "city_works_inspection_status"
const val PELNETIX_INSPECTION_DISTRICT_DOMAIN_KEY = "city_works_inspection_district"
const val PELNETIX_INSPECTION_CHILD_STATUS_DOMAIN_KEY = "city_works_child_inspection_status"
/**
 * The child status keys put "child" after "city_works_", unlike the parent keys, so they cannot be
 * built by adding a suffix to PELNETIX_INSPECTION_STATUS_DOMAIN_KEY or
 * PELNETIX_SERVICE_REQUEST_STATUS_DOMAIN_KEY.
 */
const val PELNETIX_SERVICE_REQUEST_CHILD_STATUS_DOMAIN_KEY =
    "city_works_child_service_request_status"

const val PELNETIX_SERVICE_REQUEST_CALLER_TYPE_DOMAIN_KEY =
    "city_works_service_request_caller_type"
const val PELNETIX_SERVICE_REQUEST_CALLER_TITLE_DOMAIN_KEY =
    "city_works_service_request_caller_title"

const val PELNETIX_INSPECTION_PRIORITY_DOMAIN_KEY = "city_works_inspection_priority"
const val PELNETIX_PROJECT_DOMAIN_KEY = "pelnetix_project"

const val PELNETIX_SERVICE_REQUEST_TEMPLATE_DOMAIN_KEY =
    "city_works_service_request_template"
const val PELNETIX_SERVICE_REQUEST_STATUS_DOMAIN_KEY = "city_works_service_request_status"
/**
 * Equals CUSTOM_FIELD_CODE_TYPE_PREFIX followed by PELNETIX_CODE_DESC_TYPES_APRIORIT in lower
 * case: "cw_ct_" + "apriorit".
 */
const val PELNETIX_SERVICE_REQUEST_PRIORITY_DOMAIN_KEY = "cw_ct_apriorit"
const val PELNETIX_PRIORITY_CATEGORY_DESCRIPTION = "cw_priority"


const val PELNETIX_SERVICE_REQUEST_WORK_ORDER_TYPE_KEY = "sr_work_order_type"

const val PELNETIX_STOREROOM_DOMAIN_KEY = "cw_storeroom"
const val PELNETIX_CREW_STOREROOM_DOMAIN_KEY = "cw_crew_storeroom"
/**
 * The separator is the three-character string "-=-", so any split or join must use the whole
 * string, not a single character.
 */
const val PELNETIX_CREW_STOREROOM_DOMAIN_KEY_SEPARATOR = "-=-"
/**
 * This is declared as a Long so it compares directly with Long crew ids without conversion.
 */
const val PELNETIX_CREW_STOREROOM_CREW_ID_ALL = -1L

/**
 * The element names come in start and complete pairs for inspections, service requests and work
 * orders, and each complete name begins with "MOBILECOMPLETE".
 */
const val PELNETIX_SPATIAL_REFERENCE_ELEMENT = "CWWKID"
const val PELNETIX_INSPECTION_START_STATUS_ELEMENT = "INSPSTATUS"
const val PELNETIX_INSPECTION_COMPLETE_STATUS_ELEMENT = "MOBILECOMPLETEINSPSTATUS"
const val PELNETIX_SERVICE_REQUEST_START_STATUS_ELEMENT = "REQUESTSTATUS"
const val PELNETIX_SERVICE_REQUEST_COMPLETE_STATUS_ELEMENT = "MOBILECOMPLETESRSTATUS"
const val PELNETIX_GLOBAL_PREFERENCE_ENABLE_STOREROOM_ELEMENT = "ENABLESTOREROOM"
const val PELNETIX_GLOBAL_PREFERENCE_ENABLE_NEGATIVE_STOCK_STOREROOM_ELEMENT =
    "ENABLENEGATIVESTOCKSTOREROOM"
const val PELNETIX_WORKORDER_START_STATUS_ELEMENT = "WORKORDERSTATUS"
const val PELNETIX_WORKORDER_COMPLETE_STATUS_ELEMENT = "MOBILECOMPLETEWOSTATUS"

const val PELNETIX_ASSET_SYNC_STATUS = "ASSET_SYNC_STATUS"
const val CW_INSPECTED_BY_SID = "inspectedBySid"
const val PELNETIX_DELETED_ASSETS = "deleted_assets"
const val PELNETIX_PARENT_DOMAIN_ITEM_TYPE = "parentDomainItemTypeId"
const val PELNETIX_URL = "cw_url"
const val PELNETIX_WORKORDER_CHILD_STATUS_DOMAIN_KEY = "city_works_child_workorder_status"
const val PELNETIX_WORKORDER_MATERIAL_DOMAIN_KEY = "cw_material"
const val PELNETIX_WORKORDER_SUBMIT_TO_DOMAIN_KEY = "cw_employee_workorder_submit_to"
const val PELNETIX_INSPECTION_SUBMIT_TO_DOMAIN_KEY = "cw_employee_inspection_submit_to"
const val PELNETIX_SERVICE_REQUEST_SUBMIT_TO_DOMAIN_KEY =
    "cw_employee_service_request_submit_to"
const val PELNETIX_SERVICE_REQUEST_INITIATED_BY_DOMAIN_KEY =
    "cw_employee_service_request_initiated_by"
const val PELNETIX_SERVICE_REQUEST_DISPATCH_TO_DOMAIN_KEY =
    "cw_employee_service_request_dispatch_to"
const val PELNETIX_WORKORDER_SUPERVISOR_DOMAIN_KEY = "cw_employee_workorder_supervisor"

const val DOMAIN_ITEM_CHILD_ASSETS_DOMAIN_KEY = "domain_item_child_assets"

/**
 * These code types relate to the "cw_ct_" domain keys: CUSTOM_FIELD_CODE_TYPE_PREFIX plus the
 * lowercased type gives the key, for example "cw_ct_" + "woreso" equals
 * PELNETIX_WORKORDER_RESOLUTION_DOMAIN_KEY.
 */
const val PELNETIX_CODE_DESC_TYPES_APRIORIT = "APRIORIT"
const val PELNETIX_CODE_DESC_TYPES_GLACCOUNT = "GLACCOUNT"
const val PELNETIX_CODE_DESC_TYPES_INSPRESO = "INSPRESO"
const val PELNETIX_CODE_DESC_TYPES_INSPSTAT = "INSPSTAT"
const val PELNETIX_CODE_DESC_TYPES_SRRESO = "SRRESO"
const val PELNETIX_CODE_DESC_TYPES_SRSTATUS = "SRSTATUS"
const val PELNETIX_CODE_DESC_TYPES_STORERM = "STORERM"
const val PELNETIX_CODE_DESC_TYPES_WORESO = "WORESO"
const val PELNETIX_CODE_DESC_TYPES_WOSTATUS = "WOSTATUS"

/**
 * The observation keys further down follow this prefix, for example
 * "ob_datetime_start_of_operation".
 */
const val OBSERVATION_ATTRIBUTE_PREFIX = "ob_"
const val OBSERVATION_ATTRIBUTE_EXPLANATION_POSTFIX = "_explanation"
const val OBSERVATION_ATTRIBUTE_INSTRUCTIONS_POSTFIX = "_instructions"

/**
 * Custom field names ("cf_") and code-type domain keys ("cw_ct_") use different prefixes, so a
 * startsWith test on one never matches the other.
 */
const val CUSTOM_FIELD_PREFIX = "cf_"
const val CUSTOM_FIELD_CODE_TYPE_PREFIX = "cw_ct_"
/**
 * The prefix ends in an underscore, so a value appended directly, such as "42", gives
 * "cw_wot_task_response_42".
 */
const val WORKORDER_TASK_RESPONSE_PREFIX = "cw_wot_task_response_"

/**
 * The two signature prefixes differ in form: "InspectionSignature" has no separator, while "sig_"
 * ends in an underscore.
 */
const val PELNETIX_SIGNATURE_PREFIX = "InspectionSignature"
const val SIGNATURE_PREFIX = "sig_"

const val PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID = 102100

// PelneTix Sync App Configurations
const val PELNETIX_APPLICATION_ID = "-1000"

/**
 * Each value is the same text as its constant name.
 */
const val PELNETIX_API_URL = "PELNETIX_API_URL"
const val SMARTFORMS_URL = "SMARTFORMS_URL"
/**
 * The "no status" marker is the string "-1", so it only equals another String, never the number
 * -1.
 */
const val PELNETIX_NO_STATUS = "-1"

const val OB_DATETIME_START_OF_OPERATION = "ob_datetime_start_of_operation"
const val OB_DATETIME_END_OF_OPERATION = "ob_datetime_end_of_operation"
const val OB_MAIN_VALVE_NUMBER_OF_TURNS = "ob_main_valve__number_of_turns"
const val OB_MAIN_VALVE_MAX_TORQUE_LBFT = "ob_main_valve_max_torque_lbft"
const val OB_MAIN_VALVE_FINAL_TORQUE_LBFT = "ob_main_valve_final_torque_lbft"

/**
 * The action name and the three extra keys are plain strings, and "type" carries a process type
 * such as EXTRA_TYPE_WACHS_CONTROLLER.
 */
const val ACTION_LAUNCH_EXTERNAL_PROCESS = "LAUNCH_EXTERNAL_PROCESS"
const val EXTRA_COMMAND = "command"
const val EXTRA_PROCESS_TYPE = "type"
const val EXTRA_TYPE_WACHS_CONTROLLER = "WACHS_CONTROLLER"

const val PELNETIX_UNITS_ACCOMPLISHED_DESC_DOMAIN_KEY = "pelnetix_units_accomplished_desc"
/**
 * Each of these resolution keys equals "cw_ct_" plus the lowercased WORESO, INSPRESO or SRRESO
 * code type.
 */
const val PELNETIX_WORKORDER_RESOLUTION_DOMAIN_KEY = "cw_ct_woreso"
const val PELNETIX_INSPECTION_RESOLUTION_DOMAIN_KEY = "cw_ct_inspreso"
const val PELNETIX_SERVICE_REQUEST_RESOLUTION_DOMAIN_KEY = "cw_ct_srreso"
const val LAST_UPDATE_DATE_COLUMN = "last_update_date"

const val PROJECTED_START_DATE = "projectedStartDate"
const val PROJECTED_END_DATE = "projectedEndDate"
const val CHILD_WORK_ORDERS_SUMMARY = "summary"
const val CHILD_WORK_ORDERS_LIST = "list"

const val RELATED_ITEM_CHILD_ACTION_FILTER = "RelatedDomainItemType"
const val ALL_LAYERS_SUPPORTED = "All"
const val OPTION_ID_EACH_ASSET = "EACH ASSET"
const val OPTION_ID_ALL_ASSET = "ALL ASSET"
const val SOFT_DOMAIN_ITEM_TYPE_FILTER = "SOFT"
const val ASSET_TYPE = "ASSET_TYPE"
const val CATEGORY_TYPE = "CATEGORY_TYPE"

const val PELNETIX_WORKORDER_CUSTOM_FIELD_CATEGORY = "woCustFieldCatId"
const val PELNETIX_SERVICE_REQUEST_CUSTOM_FIELD_CATEGORY = "reqCustFieldCatId"

const val PELNETIX_APPLY_TO_TABLE_WORKORDER = "WORKORDER"
/**
 * The service request table name is "REQUEST", not "SERVICEREQUEST", so it cannot be taken from
 * the other constant names.
 */
const val PELNETIX_APPLY_TO_TABLE_SERVICEREQUEST = "REQUEST"

// Pelnetix Web App URL Paths
const val PELNETIX_WEB_APP_URL = "apps/respond/"
/**
 * These paths are relative, with no leading slash. The edit paths end in "/", so an id appended
 * directly gives a path such as "apps/respond/work-order/edit/" + id. The asset path has no
 * trailing slash.
 */
const val PELNETIX_WEB_APP_ASSET_URL = "apps/respond/gis/asset-details"
const val PELNETIX_WEB_APP_CASE_URL = "apps/respond/case/edit/"
const val PELNETIX_WEB_APP_INSPECTION_URL = "apps/respond/inspection/edit/"
const val PELNETIX_WEB_APP_SERVICE_REQUEST_URL = "apps/respond/service-request/edit/"
const val PELNETIX_WEB_APP_WORK_ORDER_URL = "apps/respond/work-order/edit/"


const val PELNETIX_ENTITY = "Entity"
/**
 * These query result field names are case-sensitive literals beginning with "Ca".
 */
const val PELNETIX_QUERY_RESULT_FIELD_CASE_CA_OBJECT_ID = "CaObjectId"
const val PELNETIX_QUERY_RESULT_FIELD_CASE_CA_TASK_ID = "CaTaskId"
const val PELNETIX_QUERY_RESULT_FIELD_CASE_CA_VIOLATION_ID = "CaViolationId"

/**
 * The status prefixes are short uppercase codes, and "INSP" is also the start of the INSPSTAT and
 * INSPRESO code types.
 */
const val PELNETIX_INSPECTION_STATUS_PREFIX = "INSP"
const val PELNETIX_WORK_ORDER_STATUS_PREFIX = "WO"
const val PELNETIX_SERVICE_REQUEST_STATUS_PREFIX = "SR"

/**
 * These are vals rather than const vals because a property read from ShortCodes is not a
 * compile-time constant. For a given ShortCodes entry, each value is "Classification:" followed by
 * its shortCode.
 */
val CASE_RELATED_ITEM_TYPE = "Classification:" + ShortCodes.CWC.shortCode
val CASE_TASK_RELATED_ITEM_TYPE = "Classification:" + ShortCodes.CWCT.shortCode
val CASE_VIOLATION_RELATED_ITEM_TYPE = "Classification:" + ShortCodes.CWCV.shortCode
val WORKORDER_RELATED_ITEM_TYPE = "Classification:" + ShortCodes.CWW
val SERVICEREQUEST_RELATED_ITEM_TYPE = "Classification:" + ShortCodes.CWSR.shortCode
val INSPECTION_RELATED_ITEM_TYPE = "Classification:" + ShortCodes.CWI.shortCode

val FORMS_RELATED_ITEM_TYPE = "Classification:" + ShortCodes.FORMS.shortCode
/**
 * Each call builds a new list and resolves all eight labels through text(). The list always holds
 * eight entries in this fixed order, from regular to other.
 */
fun getLaborRatesList(): List<String> =
    listOf(
        text(SharedRes.strings.labor_rate_regular),
        text(SharedRes.strings.labor_rate_benefit),
        text(SharedRes.strings.labor_rate_holiday),
        text(SharedRes.strings.labor_rate_overhead),
        text(SharedRes.strings.labor_rate_overtime),
        text(SharedRes.strings.labor_rate_shift_drift),
        text(SharedRes.strings.labor_rate_standby),
        text(SharedRes.strings.labor_rate_other)
    )

// True for the attribute columns that hold related Pelnetix items.
fun String.isPelnetixRelatedAttributeColumnName(): Boolean {
    // Matching is exact and case-sensitive, so a name such as "CW_CASES" or one with surrounding
    // spaces returns false.
    return this == "cw_cases"
            || this == "cw_inspections"
            || this == "cw_workorders"
            || this == "cw_servicerequests"
}
