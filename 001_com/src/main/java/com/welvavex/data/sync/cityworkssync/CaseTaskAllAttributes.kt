/*
 * Case task attribute constants, covering the task, its case, comments, inspection request,
 * checklist and correction fields. Each name string matches the constant's exact spelling.
 */
package com.welvavex.data.sync.cityworkssync

enum class CaseTaskAllAttributes
{
    caTaskId,
    locationNotes,
    result,
    status,
    targetEndDate,
    targetStartDate,
    taskCode,
    taskDesc,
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
    ca_corrections_id,
    corr_desc,
    corr_status_id,
    corr_text,
    cwAttachments,
    cw_case_tasks,
}
