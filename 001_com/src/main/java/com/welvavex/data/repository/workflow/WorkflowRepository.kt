package com.welvavex.data.repository.workflow

import tables.action.Action

/**
 * Converts an [tables.action.Action] to a data class that can be used throughout the app
 */
fun convertToActionDisplayItem(action: Action) = ActionDisplayItem(
    id = action._id,
    type = action.actiontype ?: "",
    description = action.description,
    sortOrder = action.sortorder.toInt(),
    isSupported = action.actiontype != "Unsupported",
    skipValidation = action.skipValidation
)
