/*
 * Lists the attribute keys of a service request record and maps each key to the field name the API
 * expects. The constructor argument is optional, and only work_order_status supplies one, so every
 * other entry is sent under its own name. The entries include caller contact details, material,
 * labor and equipment cost fields grouped by matching prefixes, and several cw_ keys.
 */
package com.welvavex.data.sync.cityworkssync

/*
"_maintainApiName" overrides the field name used by the API; when unset, the entry name is used
 */
enum class ServiceRequestAllAttributes(private val _maintainApiName: String? = null) {
    workOrderType,
    work_order_status("status"),
    applyToEntity,
    initiatedBySid,
    priority,
    submitToSid,
    dispatchToSid,
    dispatchToDate,
    investigation,
    investigationDate,
    project,
    prjCompleteDate,
    requestId,
    cw_comments_json,
    resolution,
    probAddress,
    details,
    facility_Id,
    level_Id,
    geometry,
    metadata,
    assetToInspect,
    associatedForms,
    callerTime,
    callerType,
    callerTitle,
    account,
    firstName,
    lastName,
    address,
    apartment_num,
    city,
    state,
    zipcode,
    district,
    dayPhone,
    workPhone,
    cellPhone,
    otherPhone,
    email,
    fax,
    callerInfo,
    owner,
    followUpCall,
    problemDetails,
    incidentNum,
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
    cw_material_json,
    comments_comment,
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
    /**
     * Has no override, so its API name is "_status", which differs from the "status" that
     * work_order_status maps to.
     */
    _status,
    cw_cases,
    cw_inspections,
    cw_servicerequests,
    cw_workorders,
    reqCustFieldCatId,
    cw_elm_url;

    /**
     * The override when present, else the entry name; for example, cellPhone yields "cellPhone"
     * and work_order_status yields "status".
     */
    val maintainApiName: String get() = _maintainApiName ?: name
}
