/*
 * Lists the attribute keys of an inspection record, and each key can report the field name the API
 * uses for it. Only work_order_status passes an override, so its API name is "status". Every other
 * entry is sent under its own entry name, with its underscores and casing kept as written.
 */
package com.welvavex.data.sync.cityworkssync

/*
"_maintainApiName" overrides the field name used by the API; when unset, the entry name is used
 */
enum class InspectionAllAttributes(private val _maintainApiName: String? = null) {
    workOrderType,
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
    __distance,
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
    cw_labor_json,
    cw_equipment_json,
    labor_cost_id,
    labor_crew,
    labor_employee,
    labor_job_codes,
    labor_hours,
    labor_rates,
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
    equipment_start_date,
    equipment_finish_date,
    equipment_cost_asset,
    cw_cases,
    cw_inspections,
    cw_servicerequests,
    cw_workorders,
    cw_elm_url;

    /**
     * Computed on each read: the override if one was given, otherwise the enum name. For example,
     * geometry yields "geometry" and work_order_status yields "status".
     */
    val maintainApiName: String get() = _maintainApiName ?: name
}
