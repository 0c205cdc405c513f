/*
 * Declares inspection attribute names as plain constants with no values or behaviour, and each
 * name string matches the spelling exactly, mixed case included.
 */
package com.welvavex.data.sync.cityworkssync

enum class InspectionEditableAttributes() {
    status,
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
    cw_labor_json,
    cw_equipment_json,
    cw_comments_json,
}
