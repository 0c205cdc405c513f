/*
 * Workflow action kinds, each carrying its own display string value.
 */
package com.welvavex.data.repository.workflow

enum class ActionType(val value: String) {
    EDIT("Edit")
}
