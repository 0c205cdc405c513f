/*
 * Orders the case violation form's display groups; each ordinal becomes a sort order.
 */
package com.welvavex.data.sync.cityworkssync.cases

enum class CaseViolationDisplayGroupSortOrder {
    General
}
