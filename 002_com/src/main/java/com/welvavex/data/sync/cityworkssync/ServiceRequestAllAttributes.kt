/*
 * Enumerates service request and work order attribute names: top-level and caller fields, the keys
 * of the material, labor and equipment payloads, the related work item tables and the custom field
 * category id. maintainApiName returns apiName when one was given, otherwise the enum name.
 */
package com.welvavex.data.sync.cityworkssync

//Contains parent attributes and payload json attributes of the workOrder & service request parent attribute
enum class ServiceRequestAllAttributes(private val apiName: String? = null) {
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
    //Material json attributes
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
    cw_material_json,
    //adhoc comments
    comments_comment,
    cwAttachments,
    cwSignature,
    //labor and equipment costs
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
    /**
     * This has no apiName, so it resolves to "_status", while work_order_status resolves to
     * "status".
     */
    _status,

    //work item tables
    cw_inspections,
    cw_workorders,
    cw_servicerequests,
    //custom field table
    reqCustFieldCatId,

    cw_elm_url;

    /**
     * Only work_order_status supplies an apiName, so every other entry maps to its own enum name.
     */
    val maintainApiName: String
        get() = apiName ?: name
}
