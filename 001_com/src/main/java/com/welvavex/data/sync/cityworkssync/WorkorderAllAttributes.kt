/*
 * Lists work-order attribute names as bare constants, sectioned by comments into general, labor,
 * equipment, material, task, related-record and custom-field groups. Each constant's name string
 * is its exact spelling, and declaration order fixes ordinals and entry order, so inserting a
 * constant mid-list shifts later ordinals.
 */
package com.welvavex.data.sync.cityworkssync

enum class WorkorderAllAttributes {
    workOrderType,
    status,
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
    comments_comment,
    workOrderId,
    woAddress,
    /**
     * Spelled facilityId and levelId here, unlike facility_Id and level_Id in the service-request
     * and inspection enums, so their name strings differ.
     */
    facilityId,
    levelId,
    metadata,
    assetToInspect,
    cwAttachments,
    // Labor fields
    cw_labor_json,
    cw_equipment_json,
    cw_material_json,
    default_crew,
    labor_cost_id,
    labor_crew,
    labor_employee,
    labor_hours,
    labor_rates,
    labor_account,
    labor_start_date,
    labor_finish_date,
    labor_description,
    labor_cost_asset,
    // Equipment fields
    equipment_cost_id,
    equipment_crew,
    equipment_equipment,
    equipment_hours,
    equipment_units,
    equipment_account,
    equipment_start_date,
    equipment_finish_date,
    equipment_cost_asset,
    // Material fields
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
    /**
     * The leading underscore belongs to the name string, and the same spelling appears in
     * ServiceRequestAllAttributes.
     */
    _status,

    // Tasks fields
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

    // Related inspections, work orders and service request fields
    cw_inspections,
    cw_workorders,
    cw_servicerequests,
    // Custom Fields
    woCustFieldCatId,
    // Elm Item Url
    cw_elm_url
}
