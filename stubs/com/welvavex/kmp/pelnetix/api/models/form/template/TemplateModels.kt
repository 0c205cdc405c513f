// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// inspection template question models.

package com.welvavex.kmp.pelnetix.api.models.form.template

import kotlinx.serialization.Serializable

@Serializable
data class ConditionalQuestion(
    var conditionQuestionId: Int = 0,
    var answers: List<ConditionalQuestionAnswer>? = null,
)

/** An answer of the parent question that shows the conditional question. */
@Serializable
data class ConditionalQuestionAnswer(
    var answerId: Int = 0,
    var condition: String? = null,
)

@Serializable
data class InspQuestAnswer(
    var answerId: Int = 0,
    var questionId: Int = 0,
    var answer: String? = null,
    var answerFormat: QuestionAnswerFormat? = null,
    var codeType: String? = null,
    var sequenceId: Int? = null,
    var instruction: String? = null,
    var explanation: String? = null,
    var config: String = "",
)

@Serializable
data class InspQuestionPanelBase(
    var panelId: Int = 0,
    var sequence: Int = 0,
    var title: String? = null,
)

@Serializable
enum class InspQuestionType { Assets, Multiple, Single }

@Serializable
data class InspTempQuestion(
    var questionId: Int = 0,
    var panelId: Int = 0,
    var questionSequence: Int = 0,
    var question: String? = null,
    var description: String? = null,
    var questionType: InspQuestionType? = null,
    var required: Boolean? = null,
)

@Serializable
data class InspTemplateQA(
    var inspTemplateId: Int? = null,
    var questions: List<InspTempQuestion>? = null,
    var answers: List<InspQuestAnswer>? = null,
    var panels: List<InspQuestionPanelBase>? = null,
    var conditionalQuestions: Map<String, ConditionalQuestion>? = null,
)

@Serializable
data class InspectionQuestionDescription(
    val description: String? = null,
    var id: String = "",
)

@Serializable
enum class QuestionAnswerFormat { CALCULATED, CHECKED, CODEDESC, COUNTTOTAL, DATE, FREETEXT, NO, NUMERIC, THISTEXT, UNCHECK, UNKNOWN, YES }
