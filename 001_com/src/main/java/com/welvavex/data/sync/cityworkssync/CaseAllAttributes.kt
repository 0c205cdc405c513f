/*
 * Case attribute constants. name and valueOf use the exact spelling, so renaming any entry,
 * including the snake_case and underscore-prefixed ones, changes its string.
 */
package com.welvavex.data.sync.cityworkssync

enum class CaseAllAttributes
{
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
    comments_comment,
    _status,
    location,
    metadata,
    assetToInspect,
    cwAttachments,
    cw_cases,
    cw_case_tasks,
    cw_case_violations,
}
