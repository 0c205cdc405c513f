/*
 * Lists the case display groups; declaration order sets each ordinal, General first.
 */
package com.welvavex.data.sync.cityworkssync.cases

enum class CaseDisplayGroupSortOrder {
    General,
    Location,
    Assets,
    Tasks,
    Violations,
    Attachments
}
