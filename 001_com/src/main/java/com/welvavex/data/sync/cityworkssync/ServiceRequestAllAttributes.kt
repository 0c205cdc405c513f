/*
 * Lists service-request attribute names as bare constants, grouped by comments into general,
 * material, labor, related-record and custom-field sections. Each constant's name string is its
 * exact spelling, so renaming one changes that string, and the declaration order sets the ordinals
 * and the order of entries.
 */
package com.welvavex.data.sync.cityworkssync

enum class ServiceRequestAllAttributes(){
    workOrderType,
    status,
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
    /**
     * Written facility_Id and level_Id here, whereas the work-order enum uses facilityId and
     * levelId.
     */
    facility_Id,
    level_Id,
    geometry,
    metadata,
    assetToInspect,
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
    cw_material_json,
    // Comments field
    comments_comment,
    cwAttachments,
    cwSignature,
    // Labor fields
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
     * The leading underscore is part of the constant's name string.
     */
    _status,
    // Related inspections, work orders and service request fields
    cw_inspections,
    cw_workorders,
    cw_servicerequests,
    //Universal Custom Fields
    reqCustFieldCatId,
    cw_elm_url
}
