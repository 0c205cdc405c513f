// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// inspection answer and question models.

package com.welvavex.kmp.pelnetix.api.models.form

import kotlinx.serialization.Serializable

@Serializable
class InspQuestion

@Serializable
data class InspectionAnswer(
    val answerId: Int? = null,
    val value: String? = null,
    val objectId: Int? = null,
    val questionId: Int? = null,
)

@Serializable
data class InspectionQuestionDetails(
    val explanation: String? = null,
    val instructions: String? = null,
    val questionId: Int? = null,
)
