/*
 * Lists the inspection attributes treated as editable. Every name also appears in
 * InspectionAllAttributes.
 */
package com.welvavex.data.sync.cityworkssync

enum class InspectionEditableAttributes {
    work_order_status,
    priority,
    submitToEmployeeSid,
    foremanRecomnd,
    observationSum,
    repairsMade,
    prjStartDate,
    prjFinishDate,
    actFinishDate,
    resolution,
    location,
    facility_Id,
    level_Id,
    metadata,
    //misc
    cw_labor_json,
    cw_equipment_json,
    cw_comments_json;
}
