/*
 * Lists the case display groups; declaration order fixes each constant's ordinal.
 */
package com.welvavex.data.sync.cityworkssync.cases

enum class CaseDisplayGroupSortOrder{
    General,
    Location,
    Assets,
    Tasks,
    Violations,
    Attachments,
    RelatedCases,
    RelatedInspections,
    RelatedServiceRequest,
    RelatedWorkOrders,
    Comments
}
