/*
 * Enumerates case attribute and related table names, including comment fields and cw_ collections,
 * with each constant spelled exactly as written: camelCase, snake_case or a leading underscore.
 */
package com.welvavex.data.sync.cityworkssync

// Do not rename these values
enum class CaseAllAttributes {
    acceptedBy,
    busCaseId,
    caObjectId,
    caseAssignedTo,
    caseName,
    caseNumber,
    caseStatusId,
    caseTypeDesc,
    caseTypeId,
    dateCreated,
    description,
    initiatedBy,
    statusCode,
    subTypeId,
    cw_comments_json,
    author_name,
    comments_comment,
    comment_id,
    date_created,
    is_public,
    parent_comment_id,
    _status,
    location,
    metadata,
    assetToInspect,
    cwAttachments,
    cw_cases,
    cw_case_tasks,
    cw_case_violations,
    cw_inspections,
    cw_servicerequests,
    cw_workorders
}
