/*
 * Names the case task attributes that are open to editing; metadata appears here but not among
 * CaseTaskAllAttributes.
 */
package com.welvavex.data.sync.cityworkssync

enum class CaseTaskEditableAttributes {
    locationNotes,
    result,
    unit,
    cw_comments_json,
    comments_comment,
    _status,
    location,
    metadata,
    cw_checklist_json,
    cw_checklist_comments_json,
    cwAttachments

}
