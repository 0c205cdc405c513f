/*
 * Enumerates case task attribute names, including inspection request, checklist, correction and
 * comment fields, keeping each constant's mixed camelCase, snake_case or underscore-prefixed
 * spelling exactly as written.
 */
package com.welvavex.data.sync.cityworkssync

// Do not rename these values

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
    author_name,
    comments_comment,
    comment_id,
    date_created,
    parent_comment_id,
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
    cw_cases
}
