/*
 * Prefix strings, one for each smart forms kind: inspection, work order and service request.
 */
package com.welvavex.data.sync.forms

const val SMART_FORMS_INSPECTION_PREFIX = "in-"
const val SMART_FORMS_WORKORDER_PREFIX = "wo-"
const val SMART_FORMS_SERVICEREQUESTS_PREFIX = "sr-"
