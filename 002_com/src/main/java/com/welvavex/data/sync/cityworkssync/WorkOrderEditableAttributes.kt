/*
 * Enumerates thirty-four work order and task attribute identifiers; the constant names mix
 * camelCase fields with snake_case ones, including the _json entries for comments, labor,
 * equipment, materials and tasks.
 */
package com.welvavex.data.sync.cityworkssync

enum class WorkOrderEditableAttributes {
    work_order_status,
    priority,
    projStartDate,
    projFinishDate,
    actualStartDate,
    actualFinishDate,
    instruction,
    submitToSid,
    supervisorSid,
    cw_comments_json,
    unitsAccomplished,
    unitsAccompDesc,
    projectSid,
    resolution,
    primaryContractId,
    contractorSid,
    contrBillable,
    woAddress,
    facilityId,
    levelId,
    metadata,
    cw_labor_json,
    cw_equipment_json,
    cw_material_json,
    cw_tasks_json,
    task_description,
    task_assigned_to_name,
    task_actual_start_date,
    task_actual_finish_date,
    task_response,
    task_comments,
    task_status,
    wo_task_id,
    task_sid
}
