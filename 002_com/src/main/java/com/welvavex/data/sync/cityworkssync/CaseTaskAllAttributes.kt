/*
 * Names each case task attribute as an enum constant, mixing camelCase names with snake_case ones
 * such as cw_cases and _status, so any lookup by name must match the exact spelling.
 */
package com.welvavex.data.sync.cityworkssync

enum class CaseTaskAllAttributes {
    caTaskId,
    locationNotes,
    result,
    status,
    targetEndDate,
    targetStartDate,
    taskCode,
    taskDesc,
    taskId,
    unit,
    caObjectId,
    caseNumber,
    caseTypeDesc,
    caseTypeId,
    cw_comments_json,
    comments_comment,
    _status,
    location,
    inspectionRequest,
    requestedBy,
    dateAndTime,
    phone,
    cw_checklist_json,
    cw_checklist_comments_json,
    ca_corrections_id,
    corr_desc,
    corr_status_id,
    corr_text,
    cwAttachments,
    cw_case_tasks,
    cw_cases,
}
