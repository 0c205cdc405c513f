/*
 * Names each case violation attribute as an enum constant, ending with cw_case_violations and
 * cw_cases.
 */
package com.welvavex.data.sync.cityworkssync

enum class CaseViolationAllAttributes {
    completedBy,
    dateCompleted,
    dateIssued,
    issuedBy,
    remedialText,
    status,
    violationDesc,
    violationId,
    violationText,
    violationType,
    caObjectId,
    caseNumber,
    caseTypeDesc,
    caseTypeId,
    cw_case_violations,
    cw_cases
}
