/*
 * Lists the four service request attributes treated as editable.
 */
package com.welvavex.data.sync.cityworkssync

enum class ServiceRequestEditableAttributes {
    cw_comments_json,
    dispatchToSid,
    work_order_status,
    cw_labor_json,
}
