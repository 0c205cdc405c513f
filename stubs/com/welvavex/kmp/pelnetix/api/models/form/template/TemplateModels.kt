// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// inspection template question models.

package com.welvavex.kmp.pelnetix.api.models.form.template

import kotlinx.serialization.Serializable

@Serializable
class InspQuestAnswer

@Serializable
class InspQuestionPanelBase

@Serializable
enum class InspQuestionType { Assets, Multiple, Single }

@Serializable
class InspTempQuestion

@Serializable
class InspTemplateQA

@Serializable
data class InspectionQuestionDescription(
    val description: String? = null,
)

@Serializable
enum class QuestionAnswerFormat { CALCULATED, CHECKED, CODEDESC, COUNTTOTAL, DATE, FREETEXT, NO, NUMERIC, THISTEXT, UNCHECK, UNKNOWN, YES }
