/*
 * Enumerates inspection attribute names: the top-level fields, the keys inside the labor and
 * equipment JSON payloads, and the related work item table names. maintainApiName returns the
 * supplied apiName if there is one, otherwise the enum name.
 */
package com.welvavex.data.sync.cityworkssync

//Contains parent attributes and payload json attributes of the parent attribute
enum class InspectionAllAttributes(private val apiName: String? = null) {
    workOrderType,
    /**
     * This is the only entry with an apiName, so its maintainApiName is "status" rather than
     * "work_order_status".
     */
    work_order_status("status"),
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
    associatedForms,
    cwAttachments,
    cwSignature,
    //misc
    cw_labor_json,
    cw_equipment_json,
    //labor json attributes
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
    //equipment json attributes
    equipment_cost_id,
    equipment_crew,
    equipment_equipment,
    equipment_hours,
    equipment_units,
    equipment_account,
    equipment_start_date,
    equipment_finish_date,
    equipment_cost_asset,

    //work item tables
    cw_inspections,
    cw_workorders,
    cw_servicerequests,

    cw_elm_url;

    /**
     * Example: labor_hours has no apiName, so it resolves to "labor_hours".
     */
    val maintainApiName: String
        get() = apiName ?: name
}
