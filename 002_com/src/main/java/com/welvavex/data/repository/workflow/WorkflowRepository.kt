/*
 * Maps a stored Action into an ActionDisplayItem, renaming fields for display.
 */
package com.welvavex.data.repository.workflow

import tables.action.Action

fun convertToActionDisplayItem(action: Action) = ActionDisplayItem(
    id = action._id,
    type = action.actiontype ?: "",
    description = action.description,
    sortOrder = action.sortorder.toInt(),
    isSupported = action.actiontype != "Unsupported",
    skipValidation = action.skipValidation,
    requiresConnection = action.requiresInternet,
    requiresSignature = action.requiresSignature
)
