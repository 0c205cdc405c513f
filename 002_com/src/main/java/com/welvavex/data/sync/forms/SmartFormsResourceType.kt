/*
 * Names the three smart forms resource kinds: inspection, work order and service request.
 */
package com.welvavex.data.sync.forms

enum class SmartFormsResourceType {
    INSPECTION, WORK_ORDER, SERVICE_REQUEST
}
