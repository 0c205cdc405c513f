/*
 * Lists attribute names as enum constants whose names keep the exact spelling and case, such as
 * facility_Id and _status, grouped into general inspection fields, labor and equipment cost
 * fields, and related-record fields.
 */
package com.welvavex.data.sync.cityworkssync

/**
 * InspectionAllAttributes, Pelnetix inspection attribute names, including the cw_labor_json
 * and cw_equipment_json cost fields, cw_inspections, cw_workorders, cw_servicerequests and
 * cw_elm_url.
 *
 */
enum class InspectionAllAttributes {
    workOrderType,
    status,
    geometry,
    description,
    inspectionTemplate,
    initiatedBySid,
    priority,
    submitToEmployeeSid,

    inspectionId,
    inspectedBy,
    inspDate,
    prjStartDate,
    prjFinishDate,
    actFinishDate,
    observationSum,
    repairsMade,
    foremanRecomnd,
    resolution,
    cw_comments_json,
    comments_comment,
    location,
    facility_Id,
    level_Id,
    metadata,
    assetToInspect,
    cwAttachments,
    cwSignature,

    /**
     * The labor_ prefix keeps these apart from equipment entries with the same suffix, such as
     * hours or account.
     */
    cw_labor_json,
    cw_equipment_json,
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

    /**
     * Mirrors the labor fields, adding equipment_units.
     */
    equipment_cost_id,
    equipment_crew,
    equipment_equipment,
    equipment_hours,
    equipment_units,
    equipment_account,
    equipment_start_date,
    equipment_finish_date,
    equipment_cost_asset, _status,

    /**
     * Inserting constants above here shifts every later ordinal.
     */
    cw_inspections,
    cw_workorders,
    cw_servicerequests,
    cw_elm_url
}
