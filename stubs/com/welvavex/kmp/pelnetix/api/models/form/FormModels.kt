// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// inspection answer and question models.

package com.welvavex.kmp.pelnetix.api.models.form

import kotlinx.serialization.Serializable

@Serializable
data class InspQuestion(
    var questionId: Int? = null,
    var inspectionId: Int? = null,
    var explanation: String? = null,
    var instruction: String? = null,
)

@Serializable
data class InspectionAnswer(
    var answerId: Int? = null,
    var value: String? = null,
    var objectId: Int? = null,
    var questionId: Int? = null,
    var inspectionId: Int? = null,
    var answerValue: String? = null,
    var dateAnswerValue: String? = null,
)

@Serializable
data class InspectionQuestionDetails(
    val explanation: String? = null,
    val instructions: String? = null,
    val questionId: Int? = null,
)
