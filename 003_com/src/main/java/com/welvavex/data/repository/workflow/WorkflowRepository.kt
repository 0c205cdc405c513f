package com.welvavex.data.repository.workflow

import tables.action.Action

/**
 * Only the exact type "Unsupported" marks an action unsupported; a null type becomes an empty
 * string and stays supported.
 */
fun convertToActionDisplayItem(action: Action): ActionDisplayItem =
    ActionDisplayItem(
        id = action._id,
        type = action.actiontype ?: "",
        description = action.description,
        sortOrder = action.sortorder.toInt(),
        isSupported = action.actiontype != "Unsupported",
        skipValidation = action.skipValidation,
        requiresConnection = action.requiresInternet,
        requiresSignature = action.requiresSignature,
        toStatusId = action.tostatus_id
    )
