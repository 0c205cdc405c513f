/*
 * Lists four Case Task display group names; ordinals run from General (0) to Attachments (3).
 */
package com.welvavex.data.sync.cityworkssync.cases

enum class CaseTaskDisplayGroupSortOrder {
    General,
    InspectionRequest,
    Checklist,
    Attachments,
}
