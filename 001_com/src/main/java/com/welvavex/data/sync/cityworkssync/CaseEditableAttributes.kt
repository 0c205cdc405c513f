/*
 * A separate list of case attributes. It includes createdBy, which CaseAllAttributes lacks, so it
 * is not a subset of that enum.
 */
package com.welvavex.data.sync.cityworkssync

enum class CaseEditableAttributes
{
    acceptedBy,
    caObjectId,
    caseAssignedTo,
    caseTypeDesc,
    caseNumber,
    caseName,
    caseStatusId,
    createdBy,
    dateCreated,
    description,
    statusCode,
    cw_comments_json,
    comments_comment,
    _status,
    location,
    metadata,
    cwAttachments
}
