package com.welvavex.data.repository.domainitem

class DomainItemConstants {
    companion object {
        const val INVALID_ID = 0L
        /**
         * Temporary ids are large negative values, so they never equal INVALID_ID (0).
         */
        const val TEMP_WORK_ORDER_ID = -9223372036854775688L
        /**
         * These two share Long.MIN_VALUE, so the value alone cannot tell them apart.
         */
        const val TEMP_CHILD_WORK_ORDER_TYPE_ID: Long = Long.MIN_VALUE
        const val TEMP_CHILD_WORK_ORDER_TYPE_INITIAL_STATUS_ID: Long = Long.MIN_VALUE
        const val GIS_FORM = "GIS form"
        const val WORK_ORDER_PRIORITY_DEFAULT_COLOUR = "#ffc92600"
        const val VEHICLE_FORM_WORKORDER_ID: Long = -9223372036854775708
        const val DOT = "."
        const val ASSET_COUNT = "assetCount"
        const val SINGLE_FIELD_CLASSIFICATION_LINK_TYPE = "single_field_classification_link_type"
        const val SINGLE_FIELD_CLASSIFICATION_SHORT_CODE = "single_field_classification_short_code"
        const val SINGLE_FIELD_SUBMIT_TO_EMPLOYEE_SID = "single_field_submit_to_employee_sid"
        const val SINGLE_FIELD_IN_MY_COURT = "single_field_in_my_court"
        const val SINGLE_FIELD_DATE_ONLY = "single_field_date_only"
        const val SINGLE_FIELD_DATE = "single_field_date"
        const val INSTALLATION_TIME = "installation_time"
        const val TEMP_LEAK_WORK_ORDER_ID: Long = -9223372036854775583
        const val UNITY_DUMMY_FORM_DEFINITION_DOMAIN_ITEM_TYPE_CLASSIFICATION_ID = "unity_dummy_form_definition_domain_item_type_classification_id"

        /**
         * Splits a preference from its GIS feature part. A create value also starts with
         * GEODATABASE-, so test the longer create prefix first.
         */
        const val GIS_FEATURE_PREFERENCE_SEPARATOR = "--"

        /**
         * Map a value added to a domain item preference to identify a feature id
         * Example: P92001--GEODATABASE-0532OM730CLT
         */
        const val GIS_FEATURE_PREFERENCE_PREFIX = "GEODATABASE-"

        /**
         * Map a value added to a domain item preference to identify a feature type id
         * Example: P92001--GEODATABASE-CREATE-0532OM730CLT
         */
        const val GIS_FEATURE_CREATE_PREFERENCE_PREFIX: String = "GEODATABASE-CREATE-"

        /**
         * Identify where a Domain Item was created from
         */
        enum class DomainItemSource {
            LEAK_ALERT,
            PELNETIX_ACTIVITY,
            UNITY
        }
    }
}
