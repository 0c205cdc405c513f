/*
 * Ten case task attributes; metadata appears here but not in CaseTaskAllAttributes.
 */
package com.welvavex.data.sync.cityworkssync

enum class CaseTaskEditableAttributes
{
    locationNotes,
    result,
    unit,
    cw_comments_json,
    comments_comment,
    _status,
    location,
    metadata,
    cw_checklist_json,
    cwAttachments,

}
