/*
 * Four constants, each also present in CaseViolationAllAttributes.
 */
package com.welvavex.data.sync.cityworkssync

enum class CaseViolationEditableAttributes
{
    completedBy,
    dateCompleted,
    remedialText,
    violationText
}
