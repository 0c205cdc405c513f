/*
 * Declares four service-request attribute names as constants, spelled as in
 * ServiceRequestAllAttributes.
 */
package com.welvavex.data.sync.cityworkssync

enum class ServiceRequestEditableAttributes() {
    cw_comments_json,
    dispatchToSid,
    status,
    cw_labor_json,
}
