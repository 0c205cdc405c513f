/*
 * Maps one case correction entry, including its nested comments, between snake_case JSON keys and
 * Kotlin properties.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the id and description keys are required; absent optional keys decode to null, and
 * syncStatus is the only property that can be reassigned.
 */
@Serializable
class CaseCorrectionItemJson(
    @SerialName("ca_corrections_id")
    val caCorrectionsId: Long,
    @SerialName("corr_desc")
    val corrDesc: String,
    @SerialName("corr_status_id")
    val corrStatusId: Long? = null,
    @SerialName("corr_text")
    val corrText: String? = null,
    @SerialName("cw_checklist_comments_json")
    val comments: List<CommentsJson>? = null,
    @SerialName("_status")
    var syncStatus: String? = null
)
