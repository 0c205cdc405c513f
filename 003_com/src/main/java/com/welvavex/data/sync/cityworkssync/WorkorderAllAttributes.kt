/*
 * Lists the attribute keys of a work order record, each able to give the field name the API uses.
 * Only work_order_status overrides its name, to "status", and all other entries use their enum
 * name verbatim. Because of that, facilityId and levelId are sent in this casing, unlike the
 * facility_Id and level_Id used by the inspection and service request lists. Labor, equipment and
 * material cost fields share prefixes, and here the task fields also appear alongside
 * cw_tasks_json.
 */
package com.welvavex.data.sync.cityworkssync

/*
"_maintainApiName" overrides the field name used by the API; when unset, the entry name is used
 */
enum class WorkorderAllAttributes(private val _maintainApiName: String? = null) {
    workOrderType,
    work_order_status("status"),
    geometry,
    applyToEntity,
    priority,
    submitToSid,
    supervisorSid,
    instruction,
    projStartDate,
    projFinishDate,
    actualStartDate,
    actualFinishDate,
    cw_comments_json,
    unitsAccomplished,
    unitsAccompDesc,
    projectSid,
    resolution,
    primaryContractId,
    contractorSid,
    contrBillable,
    __distance,
    comments_comment,
    workOrderId,
    woAddress,
    facilityId,
    levelId,
    metadata,
    assetToInspect,
    associatedForms,
    cwAttachments,
    cw_labor_json,
    cw_equipment_json,
    cw_material_json,
    default_crew,
    labor_cost_id,
    labor_crew,
    labor_employee,
    labor_job_codes,
    labor_hours,
    labor_rates,
    labor_tasks,
    labor_account,
    labor_start_date,
    labor_finish_date,
    labor_description,
    labor_cost_asset,
    equipment_cost_id,
    equipment_crew,
    equipment_equipment,
    equipment_operator,
    equipment_hours,
    equipment_units,
    equipment_account,
    equipment_tasks,
    equipment_start_date,
    equipment_finish_date,
    equipment_cost_asset,
    material_crew,
    material_cost_id,
    material_storeroom,
    material_storeroom_stock,
    material_material,
    material_storeroom_invisible,
    material_date,
    material_units,
    material_account,
    material_cost_asset,
    material_cost_task,
    /**
     * Has no override, so it maps to "_status", separate from work_order_status's "status".
     */
    _status,
    cw_tasks_json,
    task_description,
    task_assigned_to_name,
    task_actual_start_date,
    task_actual_finish_date,
    task_response,
    task_comments,
    task_status,
    wo_task_id,
    task_sid,
    cw_cases,
    cw_inspections,
    cw_servicerequests,
    cw_workorders,
    woCustFieldCatId,
    cw_elm_url;

    /**
     * Falls back to the enum name when no override exists; for example, task_sid yields
     * "task_sid".
     */
    val maintainApiName: String get() = _maintainApiName ?: name
}
