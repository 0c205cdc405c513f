/*
 * Violation fields plus case identifiers. Every CaseViolationEditableAttributes constant also
 * appears here.
 */
package com.welvavex.data.sync.cityworkssync

enum class CaseViolationAllAttributes
{
    completedBy,
    dateCompleted,
    dateIssued,
    issuedBy,
    remedialText,
    status,
    violationDesc,
    violationText,
    violationType,
    caObjectId,
    caseNumber,
    caseTypeDesc,
    caseTypeId,
    cw_case_violations,
}
