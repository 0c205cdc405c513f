/*
 * Turns a server inspection template (panels, questions and answers) into local form metadata:
 * display groups, attribute definitions, domain values and template-question link rows. It also
 * writes inspection answers, explanations and instructions into domain items in the work database.
 * The display group ids built from panels match the attributeDisplayGroup values given to each
 * question's definitions, so the two conversions must stay in step. Template conversion returns
 * most results but inserts child relationships into the config database directly. The answer and
 * question converters find definitions through the stored link rows and the template's domain item
 * type, so those rows must be stored first.
 */
package com.welvavex.data.sync.cityworkssync.inspections.observations

import pelnetix.PelnetixInspectionAnswers
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId
import com.welvavex.data.ConfigDatabaseUtil.findAllCwInspectionTemplates
import com.welvavex.data.ConfigDatabaseUtil.findByTemplateIdAndQuestionId
import com.welvavex.data.ConfigDatabaseUtil.insertRelationShip
import com.welvavex.data.Sequence
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.getSubWeatherType
import com.welvavex.data.repository.attributedefinition.isWeatherField
import com.welvavex.data.repository.attributedefinition.setupWeatherConstraints
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.toDomainItem
import com.welvavex.data.repository.domainitem.toKeyType
import com.welvavex.data.repository.util.json
import com.welvavex.unity.pelnetix.scripts.WachsExerciseScript
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import com.welvavex.kmp.pelnetix.api.models.form.template.InspQuestAnswer
import com.welvavex.kmp.pelnetix.api.models.form.template.InspQuestionPanelBase
import com.welvavex.kmp.pelnetix.api.models.form.template.InspQuestionType
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTempQuestion
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA
import com.welvavex.kmp.pelnetix.api.models.form.template.InspectionQuestionDescription
import com.welvavex.kmp.pelnetix.api.models.form.template.QuestionAnswerFormat
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.getColumnName
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.invertSign
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.doubleOrNull
import org.koin.core.qualifier.named
import tables.pelnetix.PelnetixTemplateQuestions
import tables.domain.Relationship
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue

/**
 * Keeps only database handles as fields; every caches and result lists live inside a single call,
 * so one instance can be reused across conversions.
 */
internal class ObservationDefinitions : ObservationDefinitionsInterface, DbClient {

    // Databases are resolved from the session scope
    private val configDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }
    private val configTempDatabase: ConfigDatabase by Computed {
        // The "temp" qualifier selects a second ConfigDatabase, which the value converters use in
        // place of the main one when their tempDb flag is true.
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(named("temp"))
    }
    private val workDatabase: WorkDatabase by Computed {
        // Receives the upserted domain items from both value converters, whichever config database
        // was used for the lookups.
        getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>()
    }

    /**
     * Used both as the default display group id and as the attributeDisplayGroup of questions with
     * panelId 0, so the two uses must keep the same value.
     */
    private val PELNETIX_DEFAULT_PANEL_ID: String = "${Long.MIN_VALUE}"
    /**
     * The Wachs constants are compared with the id parsed from a question's description, not with
     * question text.
     */
    private val PELNETIX_WACHS_EXERCISE_BUTTON = "wachs_exercise_button"
    private val PELNETIX_WACHS_DATETIME_START_OF_OPERATION = "wachs_datetime_start_of_operation"
    private val PELNETIX_WACHS_DATETIME_END_OF_OPERATION = "wachs_datetime_end_of_operation"
    private val PELNETIX_WACHS_MAIN_VALVE_NUMBER_OF_TURNS = "wachs_main_valve_number_of_turns"
    private val PELNETIX_WACHS_MAIN_VALVE_MAX_TORQUE = "wachs_main_valve_max_torque"
    private val PELNETIX_WACHS_MAIN_VALVE_FINAL_TORQUE = "wachs_main_valve_final_torque"

    /**
     * Builds one display group per panel, plus one extra group for questions not placed on any
     * panel; a null panel list yields only that extra group, or an empty result.
     */
    override fun convertPanelsToAttributeDisplayGroup(
        panelList: List<InspQuestionPanelBase>?,
        inspTemplateQA: InspTemplateQA,
        templateFormDefinitionId: String
    ): List<AttributeDisplayGroup> {
        info("Converting panelList into AttributeDisplayGroups Total PanelList size - ${panelList?.size}")
        val attributeDisplayGroups = mutableListOf<AttributeDisplayGroup>()

        panelList.orEmpty().forEach { panel ->
            val groupSortOrder = panel.sequence + 10
            // The id uses invertSign on the panel id string, the same form that question
            // definitions use for attributeDisplayGroup, which is how definitions land in this
            // group.
            val displayGroupData = newAttributeDisplayGroup(
                _id = invertSign(panel.panelId.toString()),
                description = panel.title.orEmpty(),
                sortorder = groupSortOrder.toLong(),
                formdefinition = templateFormDefinitionId,
            )
            attributeDisplayGroups.add(displayGroupData)
        }

        // A panelId of 0 marks a question with no panel; those questions are gathered into the
        // default group.
        val defaultPanelQuestionList = inspTemplateQA.questions?.filter { question ->
            question.panelId == 0
        }
        // The default group is added only when at least one question has panelId 0, so templates
        // where every question has a panel get no empty group.
        if (!defaultPanelQuestionList.isNullOrEmpty()) {
            val name = text(SharedRes.strings.observations)
            info("Inserting Default DisplayGroup - \$$name")
            // Sort order is the panel count plus 10, e.g. 4 panels give 14; with a null panel list
            // the count falls back to 1, giving 11.
            val displayGroupData = newAttributeDisplayGroup(
                _id = PELNETIX_DEFAULT_PANEL_ID,
                description = name,
                sortorder = (panelList?.size ?: 1) + 10L,
                formdefinition = templateFormDefinitionId
            )
            attributeDisplayGroups.add(displayGroupData)
        }
        return attributeDisplayGroups
    }

    /**
     * Produces, for each answered question, a parent attribute definition, its domain values when
     * multi-choice, and a link row tying the template and question id to the definition.
     * Instruction and explanation text become extra child definitions, whose relationships are
     * written straight to the config database. Returns definitions, domain values and link rows as
     * a Triple.
     */
    override fun convertQAToDomainValueMapByAttributeDefinition(
        inspTemplateQA: InspTemplateQA,
        templateFormDefinitionId: String,
        codes: Map<String, List<CodeDesc>>
    ): Triple<List<AttributeDefinitionData>, List<DomainValue>, List<PelnetixTemplateQuestions>> {
        info("Converting Question and Answers to AttributeDefinition and DomainValues Total Questions size - ${inspTemplateQA.questions?.size}")
        // Pairs each question with the answers that carry its questionId; a null answer list gives
        // every question an empty list.
        val answersMap = mutableMapOf<InspTempQuestion, List<InspQuestAnswer>>()
        val attributeDefinitionList = mutableListOf<AttributeDefinitionData>()
        val domainValueList = mutableListOf<DomainValue>()
        val templateQuestionsList = mutableListOf<PelnetixTemplateQuestions>()

        inspTemplateQA.questions?.forEach { question ->
            val answers = inspTemplateQA.answers?.filter { answer ->
                answer.questionId == question.questionId
            } ?: emptyList()
            answersMap[question] = answers
        }
        // Questions with no answers are skipped entirely, so they get no definition, no link row
        // and no children.
        answersMap.forEach { (inspQuestion, inspQuestAnswers) ->
            if (inspQuestAnswers.isNullOrEmpty()) {
                info("Inspection Template ${inspTemplateQA.inspTemplateId} question ${inspQuestion.questionId} ${inspQuestion.description} doesn't have any answers, skipping.")
                return@forEach
            }

            /*
                If answers has more than one answer, then we have a multiple choice question.
                If answers has only one answer, but it is a tagged YES/NO, but we treat that as multiple choice with reference data table.
                If answers has only one answer, then we have a free text question.
            */
            val inspQuestAnswer = inspQuestAnswers[0]
            // Sequence times 10 leaves room for the instructions (+1) and explanation (+2)
            // children; e.g. sequence 4 gives 40, 41 and 42.
            val questionSequence = inspQuestion.questionSequence * 10L
            // The server question id is stored in the config; the COUNTTOTAL branch below may
            // replace this whole config.
            var config = AttributeDefinitionData.Config(
                serverId = inspQuestion.questionId.toString()
            )
            // Weather detection works on the description text, not the question wording, and adds
            // weather constraints to the config.
            val isWeatherField = isWeatherField(inspQuestion.description.orEmpty())
            if (isWeatherField) {
                config = config.setupWeatherConstraints(getSubWeatherType(inspQuestion.description.orEmpty()))
            }

            // The column name is checked against the names already in attributeDefinitionList,
            // which includes earlier parents and their instruction and explanation children.
            // Editable and editableInEditMode share one rule, and the field type comes from
            // getFieldType using only the first answer.
            val attributeDefinitionTemp = AttributeDefinitionData(
                id = Sequence.nextValStr,
                aliasName = inspQuestion.question.orEmpty(),
                allowMultiSelect = inspQuestion.questionType == InspQuestionType.Multiple,
                attributeDisplayGroup = if (inspQuestion.panelId == 0) PELNETIX_DEFAULT_PANEL_ID else invertSign(inspQuestion.panelId.toString()),
                collapsible = false,
                columnName = getObservationColumnName(
                    inspQuestion,
                    attributeDefinitionList.map { it.columnName }),
                config = config,
                referenceDataTable = null,
                visibility = true,
                editable = isEditableField(inspQuestion, inspQuestAnswer),
                editableInEditMode = isEditableField(inspQuestion, inspQuestAnswer),
                length = getFieldAnswerLength(inspQuestAnswer),
                formdefinition = templateFormDefinitionId,
                mandatory = inspQuestion.required == true,
                defaultValue = null,
                sortOrder = questionSequence,
                type = getFieldType(inspQuestion, inspQuestAnswer),
                active = true,
                description = null,
            )

            // Null when the description is empty or cannot be parsed, in which case the Wachs
            // handling below is skipped.
            val inspectionQuestionDescription = processInspectionQuestionDescription(inspQuestion)

            // Wachs exercise button
            if (inspectionQuestionDescription != null && inspectionQuestionDescription.id.isNotEmpty()) {
                // The exercise button becomes a JavaScript field, and its script is carried in
                // parseValueRegex.
                if (inspectionQuestionDescription.id == PELNETIX_WACHS_EXERCISE_BUTTON) {
                    attributeDefinitionTemp.type = "FieldTypeJavaScript"
                    attributeDefinitionTemp.parseValueRegex = WachsExerciseScript.script
                }

                // Rename Wachs fields.
                attributeDefinitionTemp.columnName = when (inspectionQuestionDescription.id) {
                    // These fixed names are set after getObservationColumnName has run, so its
                    // duplicate-suffix check does not cover them.
                    PELNETIX_WACHS_DATETIME_START_OF_OPERATION -> "ob_datetime_start_of_operation"
                    PELNETIX_WACHS_DATETIME_END_OF_OPERATION -> "ob_datetime_end_of_operation"
                    PELNETIX_WACHS_MAIN_VALVE_NUMBER_OF_TURNS -> "ob_main_valve__number_of_turns"
                    PELNETIX_WACHS_MAIN_VALVE_MAX_TORQUE -> "ob_main_valve_max_torque_lbft"
                    PELNETIX_WACHS_MAIN_VALVE_FINAL_TORQUE -> "ob_main_valve_final_torque_lbft"
                    else -> attributeDefinitionTemp.columnName
                }
            }

            // The link row takes the column name after any Wachs rename and stores the question id
            // negated; e.g. question 57 is stored as -57, and the value converters query with the
            // negated id to find it.
            templateQuestionsList.add(
                PelnetixTemplateQuestions(
                    templateId = inspTemplateQA.inspTemplateId?.toLong(),
                    attributeDefinitionId = attributeDefinitionTemp.id,
                    attributeColumnName = attributeDefinitionTemp.columnName,
                    questionId = -inspQuestion.questionId.toLong()
                )
            )

            val domainValues = mutableListOf<DomainValue>()
            // Multi-choice means either more than one answer, or a single answer whose format is
            // UNKNOWN, NO, YES or THISTEXT; everything else is treated as one free-entry field.
            if (inspQuestAnswers.size > 1 || (inspQuestAnswers.size == 1 && isMultiChoiceQuestion(
                    inspQuestAnswer
                ))
            ) {
                /*
                Multi-choice questions
                */
                val domainValueTableName = "${inspQuestion.questionId}_${attributeDefinitionTemp.columnName}"
                // The reference table name joins the question id and column name, e.g. question 57
                // with column ob_leak gives "57_ob_leak".
                attributeDefinitionTemp.referenceDataTable = domainValueTableName

                inspQuestAnswers.forEach { answer ->
                    if (answer.answerFormat == QuestionAnswerFormat.NUMERIC) {
                        // Each numeric answer rebuilds the config from the base config, so with
                        // several numeric answers the last one wins.
                        attributeDefinitionTemp.config = setupNumericConfig(config, answer.config)
                    }

                    // Retrieve code description from codes map
                    val codeValue = codes[answer.codeType]?.find { code ->
                        code.code == answer.answer
                    }

                    // The code is invertSign(answerId), an underscore, then the answer text.
                    // convertInspectionAnswersToValuesJson builds the same form when writing
                    // stored values, so both must agree. The description falls back to the raw
                    // answer when the codes map has no match, and a null sequenceId sorts as 0.
                    val domainValue = ConfigDatabaseUtil.getDomainValue(
                        domainName = domainValueTableName,
                        code = "${invertSign(answer.answerId)}_${answer.answer}",
                        description = codeValue?.description ?: answer.answer,
                        sortOrder = answer.sequenceId?.toLong() ?: 0L,
                        keytype = attributeDefinitionTemp.type.toKeyType()
                    )
                    domainValues.add(domainValue)

                    // Instructions
                    getExplanationInstructionsAttributeAndRelationship(
                        aliasName = text(SharedRes.strings.instructions),
                        columName = attributeDefinitionTemp.columnName + "_instructions",
                        question = inspQuestion,
                        templateFormDefinitionId = templateFormDefinitionId,
                        parentAttributeDefinition = attributeDefinitionTemp,
                        parentValue = "${invertSign(answer.answerId)}_${answer.answer}",
                        sortOrder = questionSequence + 1,
                        value = answer.instruction.orEmpty()
                    )?.let {
                        // Each answer can add its own instruction child, shown when the parent
                        // holds that answer's code. The child is added to the list ahead of its
                        // parent.
                        attributeDefinitionList.add(it.first)
                        // The relationship is written to the config database at once rather than
                        // returned, so it is stored even if the caller discards the Triple.
                        configDatabase.insertRelationShip(listOf(it.second))
                    }

                    // Explanation
                    getExplanationInstructionsAttributeAndRelationship(
                        aliasName = text(SharedRes.strings.explanation),
                        columName = attributeDefinitionTemp.columnName + "_explanation",
                        question = inspQuestion,
                        templateFormDefinitionId = templateFormDefinitionId,
                        parentAttributeDefinition = attributeDefinitionTemp,
                        parentValue = "${invertSign(answer.answerId)}_${answer.answer}",
                        sortOrder = questionSequence + 2,
                        value = answer.explanation.orEmpty()
                    )?.let {
                        attributeDefinitionList.add(it.first)
                        configDatabase.insertRelationShip(listOf(it.second))
                    }
                }
            } else {

                // With a single free-entry answer, the children use the fixed PARENT_VALUE_VISIBLE
                // parent value instead of an answer code.
                getExplanationInstructionsAttributeAndRelationship(
                    aliasName = text(SharedRes.strings.instructions),
                    columName = attributeDefinitionTemp.columnName + "_instructions",
                    question = inspQuestion,
                    templateFormDefinitionId = templateFormDefinitionId,
                    parentAttributeDefinition = attributeDefinitionTemp,
                    parentValue = "PARENT_VALUE_VISIBLE", //ALWAYS VISIBLE
                    sortOrder = questionSequence + 1,
                    value = inspQuestAnswer.instruction.orEmpty(),
                )?.let {
                    attributeDefinitionList.add(it.first)
                    configDatabase.insertRelationShip(listOf(it.second))
                }

                // Explanation
                getExplanationInstructionsAttributeAndRelationship(
                    aliasName = text(SharedRes.strings.explanation),
                    columName = attributeDefinitionTemp.columnName + "_explanation",
                    question = inspQuestion,
                    templateFormDefinitionId = templateFormDefinitionId,
                    parentAttributeDefinition = attributeDefinitionTemp,
                    parentValue = "PARENT_VALUE_VISIBLE",
                    sortOrder = questionSequence + 2,
                    value = inspQuestAnswer.explanation.orEmpty(),
                )?.let {
                    attributeDefinitionList.add(it.first)
                    configDatabase.insertRelationShip(listOf(it.second))
                }

                // Only the first answer's format is used here to set up numeric bounds or a
                // default value.
                when (inspQuestAnswer.answerFormat) {
                    QuestionAnswerFormat.NUMERIC -> attributeDefinitionTemp.config = setupNumericConfig(config, inspQuestAnswer.config)
                    // CHECKED and UNCHECK set the default to the text "true" or "false", matching
                    // the FieldTypeBoolean type that getFieldType gives these formats.
                    QuestionAnswerFormat.CHECKED -> attributeDefinitionTemp.defaultValue = "true"
                    QuestionAnswerFormat.UNCHECK -> attributeDefinitionTemp.defaultValue = "false"
                    QuestionAnswerFormat.COUNTTOTAL ->  {
                        // The answer config is decoded as a whole Config; if decoding fails the
                        // definition's config becomes null, dropping the serverId and any weather
                        // constraints set above.
                        attributeDefinitionTemp.config = runCatching {
                            json.decodeFromString<AttributeDefinitionData.Config>(
                                inspQuestAnswer.config
                            )
                        }.getOrNull()
                        // For COUNTTOTAL the answer text itself becomes the default value.
                        attributeDefinitionTemp.defaultValue = inspQuestAnswer.answer
                    }
                    else -> {
                        // Free text and other formats need no extra setup.
                    }
                }
            }

            // The parent is appended after any children added for it, so in the returned list
            // children come before their parent.
            attributeDefinitionList.add(attributeDefinitionTemp)
            domainValueList.addAll(domainValues)
        }

        return Triple(attributeDefinitionList, domainValueList, templateQuestionsList)
    }

    /**
     * Builds the column name "ob_" plus getColumnName of the question text. If that name is
     * already taken, it appends the question id, e.g. a second question with the same text and id
     * 12 becomes "ob_<name>_12". The name is checked only once, with no further suffix.
     */
    private fun getObservationColumnName(
        question: InspTempQuestion,
        attributeDefinitionList: List<String>
    ): String {
        var columnName = "ob_${getColumnName(question.question.orEmpty())}"
        //If there is a existing observation with the same attribute column name, append, the questionId at the end.
        if (attributeDefinitionList.contains(columnName)) {
            columnName = "${columnName}_${question.questionId}"
        }
        return columnName
    }

    /**
     * Formats for which a lone answer still counts as a choice list with a reference table.
     */
    private fun isMultiChoiceQuestion(inspQuestAnswer: InspQuestAnswer): Boolean {
        return when (inspQuestAnswer.answerFormat) {
            QuestionAnswerFormat.UNKNOWN, QuestionAnswerFormat.NO, QuestionAnswerFormat.YES, QuestionAnswerFormat.THISTEXT -> true
            else -> false
        }
    }

    /**
     * A field is read-only when the question type is Assets or the answer is CALCULATED; any other
     * combination can be edited.
     */
    private fun isEditableField(
        question: InspTempQuestion,
        inspQuestAnswer: InspQuestAnswer
    ): Boolean {
        return !(question.questionType == InspQuestionType.Assets || inspQuestAnswer.answerFormat == QuestionAnswerFormat.CALCULATED)
    }

    private   fun getFieldAnswerLength(inspQuestAnswer: InspQuestAnswer): Long {
        // Free text gets 250 characters; every other format gets 50.
        return if (inspQuestAnswer.answerFormat == QuestionAnswerFormat.FREETEXT) 250L else 50L
    }

    /**
     * Returns null when the description is null or empty, or when building
     * InspectionQuestionDescription throws. The exception is logged and not rethrown, so one bad
     * description does not stop template conversion.
     */
    private  fun processInspectionQuestionDescription(inspQuestion: InspTempQuestion): InspectionQuestionDescription? {
        var inspectionQuestionDescription: InspectionQuestionDescription? = null
        if (!inspQuestion.description.isNullOrEmpty()) {
            try {
                inspectionQuestionDescription = InspectionQuestionDescription(
                    description = inspQuestion.description
                )
            } catch (e: Exception) {
                errorLog(
                    "Error deserializing InspectionQuestionDescription ${inspQuestion.description}",
                    e
                )
            }
        }
        return inspectionQuestionDescription
    }

    /**
     * Writes each inspection's answers into the matching domain item's attribute columns and
     * upserts the item into the work database. Returns one answer row per answer, with negated
     * question and answer ids. Definitions are found in two steps: the link row for the template
     * and negated question id gives a column name, then the definition is looked up by that column
     * name and the template's domain item type.
     */
    override fun convertInspectionAnswersToValuesJson(
        inspectionAnswers: List<InspectionAnswer>,
        inspectionDomainItems: List<DomainItemData>,
        tempDb: Boolean
    ): List<PelnetixInspectionAnswers> {
        // choose temp db or config db
        val tempDatabase = if (tempDb) configTempDatabase else configDatabase
        // Maps each template id to its domainItemTypeId, which serves as the form definition id in
        // the definition lookup.
        val pelnetixInspectionTemplateList =
            tempDatabase.findAllCwInspectionTemplates()
        val pelnetixInspectionTemplateDomainItemMap =
            pelnetixInspectionTemplateList.associate { workOrder ->
                Pair(workOrder.inspTemplateId, workOrder.domainItemTypeId)
            }

        // Answers with answerId 0 are dropped before grouping, so they are neither written nor
        // returned.
        val inspectionAnswersList =
            inspectionAnswers.filter { inspectionAnswer -> inspectionAnswer.answerId != 0 }
        // A null inspectionId groups under 0.
        val inspectionAnswerMap = inspectionAnswersList.groupBy { it.inspectionId ?: 0 }
        // The cache is keyed by question id alone, so it is shared by every inspection and
        // template in this call. Only definitions that were found are stored, so a miss is queried
        // again next time.
        val inspectionAttributeDefinitionCache = mutableMapOf<Int, AttributeDefinition?>()
        val pelnetixInspectionAnswersList = mutableListOf<PelnetixInspectionAnswers>()

        inspectionAnswerMap.forEach { (inspectionId, currentAnswerList) ->

            val livingDomainItemTemp =
                inspectionDomainItems.find { it.externaldomainitemid == inspectionId.toString() }
            // Inspections without a domain item whose externaldomainitemid equals the id text are
            // skipped, and none of their answers are returned.
            if (livingDomainItemTemp != null) {
                val validInspectionDomainItem = livingDomainItemTemp
                // The template id is taken from the item's "inspectionTemplate" value as text;
                // toLong() below throws if that text is not a number.
                var inspectionTemplateId =
                    livingDomainItemTemp["inspectionTemplate"].toString()
                // A null questionId groups under 0.
                val groupedByQuestionId = currentAnswerList.groupBy { it.questionId ?: 0 }

                groupedByQuestionId.forEach { (questionId, answers) ->
                    if(answers.size == 1) { // single answers
                        // On a cache miss the two-step lookup runs; a null result leaves the cache
                        // untouched.
                        val attributeDefinition = if(inspectionAttributeDefinitionCache[questionId] == null) {
                            tempDatabase.findByTemplateIdAndQuestionId(
                                templateId = inspectionTemplateId,
                                questionId = (-questionId).toString()
                            ).firstOrNull()?.let {
                                val attributeColumnName = it.attributeColumnName
                                val domainItemId = pelnetixInspectionTemplateDomainItemMap[inspectionTemplateId.toLong()]
                                // searching for attributeDefinition by form definition and columnName
                                (if (!attributeColumnName.isNullOrEmpty() && !domainItemId.isNullOrEmpty())
                                    tempDatabase.findByColumnNameAndFormDefinitionId(
                                    columnName = attributeColumnName,
                                    formdefinition = domainItemId,
                                ) else null)?.also {
                                    inspectionAttributeDefinitionCache[questionId] = it
                                }
                            }
                        } else {
                            debug("Retrieved from Cache QuestionId- $questionId")
                            inspectionAttributeDefinitionCache[questionId]
                        }
                        // The raw answer value is kept when no definition is found or when the
                        // field is not a choice, boolean or date field.
                        var answerValue: Any? = answers.firstOrNull()?.answerValue
                        if (attributeDefinition != null) {
                            // Multi-choice questions
                            answerValue = if (attributeDefinition.referenceDataTable != null) {
                                // Multi-select values are written as a bracketed list of quoted
                                // codes in the same invertSign(answerId)_value form as the domain
                                // value codes; with one answer this is a single-element list.
                                if (attributeDefinition.allowMultiSelect) {
                                    answers.joinToString(prefix = "[", postfix = "]", separator = ",") { answer ->
                                        "\"${invertSign(answer.answerId ?: 0)}_${answer.answerValue}\""
                                    }
                                } else {
                                    // Individual answer
                                    "${answers.firstOrNull()?.answerId?.let { invertSign(it) }}_${answers.firstOrNull()?.answerValue}"
                                }
                            } else if (attributeDefinition.type == "FieldTypeBoolean") {
                                // Boolean fields turn CHECKED and UNCHECK into "true" and "false";
                                // any other text is kept as it is.
                                when (answers.firstOrNull()?.answerValue) {
                                    "CHECKED" -> "true"
                                    "UNCHECK" -> "false"
                                    else -> answerValue
                                }
                            } else if (attributeDefinition.type == "FieldTypeDate") {
                                // Date fields take dateAnswerValue, not answerValue.
                                answers.firstOrNull()?.dateAnswerValue
                            }else {
                                answerValue
                            }
                        }
                        // The domain item is changed only when a definition was found, but the
                        // answer row below is recorded either way.
                        attributeDefinition?.let {
                            validInspectionDomainItem.set(
                                it.columnName,
                                answerValue
                            )
                        }

                        // Ids are negated, e.g. question 57 with answer 9 gives -57 and -9.
                        pelnetixInspectionAnswersList.add(
                            element = PelnetixInspectionAnswers(
                                inspectionId = inspectionId.toLong(),
                                questionId = -questionId.toLong(),
                                answerId = answers.firstOrNull()?.answerId?.let { -it.toLong() }
                            )
                        )
                    }

                    // With several answers to one question, the value is always the bracketed code
                    // list, whatever the field type, and the cache is neither read nor filled.
                    if(answers.size > 1) { // multi-answers
                        val answerIds =
                            answers.joinToString(prefix = "[", postfix = "]", separator = ",") { answer ->
                                "\"${invertSign(answer.answerId ?: 0)}_${answer.answerValue}\""
                            }
                        // The plain let still runs on a null column name, which the isNullOrEmpty
                        // check then turns into a null definition.
                        val attributeDefinitionMulti = tempDatabase.findByTemplateIdAndQuestionId(
                            inspectionTemplateId,
                            (-questionId).toString()
                        ).firstOrNull()?.attributeColumnName.let { attributeColumnName ->
                            val domainItemId = pelnetixInspectionTemplateDomainItemMap[inspectionTemplateId.toLong()]
                            // searching for attributeDefinition by form definition and columnName
                            if (!attributeColumnName.isNullOrEmpty() && !domainItemId.isNullOrEmpty())
                                tempDatabase.findByColumnNameAndFormDefinitionId(
                                    columnName = attributeColumnName,
                                    formdefinition = domainItemId,
                                ) else null
                        }

                        attributeDefinitionMulti?.let { validInspectionDomainItem.set(it.columnName, answerIds) }

                        // Each of the answers gets its own returned row.
                        answers.forEach { answer ->
                            pelnetixInspectionAnswersList.add(
                                element = PelnetixInspectionAnswers(
                                    inspectionId = inspectionId.toLong(),
                                    questionId = -questionId.toLong(),
                                    answerId = answer.answerId?.let { -it.toLong() }
                                )
                            )
                        }
                    }
                }
                // Each inspection's domain item is upserted once, after all of its questions have
                // been applied.
                workDatabase.domainItemQueries.updateOrInsert(validInspectionDomainItem.toDomainItem())
            }
        }
        return pelnetixInspectionAnswersList
    }

    /**
     * Copies each question's explanation and instruction onto the domain item's columns named
     * after the question's definition with the suffix "_explanation" or "_instructions". These are
     * the column names of the child definitions created during template conversion. Uses the same
     * two-step definition lookup as the answer converter, without a cache.
     */
    override fun convertInspectionQuestionsToValuesJson(
        inspectionQuestions: List<InspQuestion>,
        inspectionDomainItems: List<DomainItemData>,
        tempDb: Boolean
    ) {
        // choose temp db or config db
        val tempDatabase = if (tempDb) configTempDatabase else configDatabase

        val pelnetixInspectionTemplateList =
            tempDatabase.findAllCwInspectionTemplates()
        val pelnetixInspectionTemplateDomainItemMap =
            pelnetixInspectionTemplateList.associate { workOrder ->
                Pair(workOrder.inspTemplateId, workOrder.domainItemTypeId)
            }

        // Questions with questionId 0 are dropped, and inspections are matched to domain items by
        // externaldomainitemid as text.
        val inspectionQuestionsList =
            inspectionQuestions.filter { inspectionQuestion -> inspectionQuestion.questionId != 0 }
        val inspectionAnswerMap = inspectionQuestionsList.groupBy { it.inspectionId }
        inspectionAnswerMap.forEach { (inspectionId, inspQuestions) ->
            val answersPerDomainItem = inspectionDomainItems.find { it.externaldomainitemid == inspectionId.toString() }
            if (answersPerDomainItem != null) {
                val validInspectionDomainItem = answersPerDomainItem
                val inspectionTemplateId = answersPerDomainItem["inspectionTemplate"].toString()

                inspQuestions.forEach { inspQuestion ->
                    val attributeColumnName = tempDatabase.findByTemplateIdAndQuestionId(
                        templateId = inspectionTemplateId,
                        questionId = "${invertSign(inspQuestion.questionId ?: 0)}"
                    ).firstOrNull()?.attributeColumnName

                    //Finding attribute Definition by domainItemId & columnName
                    val domainItemId = pelnetixInspectionTemplateDomainItemMap[inspectionTemplateId.toLong()]

                    // searching for attributeDefinition by form definition and columnName
                    val attributeDefinition = if (!attributeColumnName.isNullOrEmpty() && !domainItemId.isNullOrEmpty()) {
                        tempDatabase.findByColumnNameAndFormDefinitionId(
                            columnName = attributeColumnName,
                            formdefinition = domainItemId,
                        )
                    } else null
                    if (attributeDefinition != null) {
                        // Both columns are set even when the question's text is null, so a null
                        // value can be written over an existing one.
                        validInspectionDomainItem.set(
                            "${attributeDefinition.columnName}_explanation",
                            inspQuestion.explanation
                        )
                        validInspectionDomainItem.set(
                            "${attributeDefinition.columnName}_instructions",
                            inspQuestion.instruction
                        )
                    }
                }
                // Upserted once per inspection, after every question has been applied.
                workDatabase.domainItemQueries.updateOrInsert(validInspectionDomainItem.toDomainItem())
            }
        }
    }

    /**
     * Maps a question type and its first answer's format to a field type name. Single questions
     * depend on the format, e.g. NUMERIC gives FieldTypeDouble and CHECKED gives FieldTypeBoolean.
     * Multiple questions are string arrays for CODEDESC, NO, YES and THISTEXT and integer arrays
     * otherwise. Every other question type is a plain string.
     */
    fun getFieldType(tempQuestion: InspTempQuestion, questAnswer: InspQuestAnswer): String {
        return when (tempQuestion.questionType) {
            InspQuestionType.Single -> {
                when (questAnswer.answerFormat) {
                    QuestionAnswerFormat.NUMERIC -> "FieldTypeDouble"
                    QuestionAnswerFormat.CHECKED -> "FieldTypeBoolean"
                    QuestionAnswerFormat.UNCHECK -> "FieldTypeBoolean"
                    QuestionAnswerFormat.COUNTTOTAL -> "FieldTypeCountAndTotal"
                    QuestionAnswerFormat.DATE -> "FieldTypeDate"
                    QuestionAnswerFormat.UNKNOWN -> "FieldTypeInteger"
                    else -> "FieldTypeString"
                }
            }
            InspQuestionType.Multiple -> {
                when (questAnswer.answerFormat) {
                    QuestionAnswerFormat.CODEDESC , QuestionAnswerFormat.NO, QuestionAnswerFormat.YES, QuestionAnswerFormat.THISTEXT -> "FieldTypeStringArray"
                    else -> "FieldTypeIntegerArray"
                }
            }
            else -> "FieldTypeString"
        }
    }

    /**
     * Merges numeric bounds from an answer's JSON config into the base config; a blank config
     * returns the base unchanged.
     */
    private fun setupNumericConfig(
        base: AttributeDefinitionData.Config, config: String
    ) : AttributeDefinitionData.Config {
        if (config.isBlank()) {
            return base
        }

        // Unlike the COUNTTOTAL branch, this decoding is not wrapped, so invalid JSON throws out
        // of the whole template conversion.
        val numeric = json.decodeFromString<MinMaxConfig>(config)

        // If min and max config properties is set to default value (-9999) then skip the additional config
        if (numeric.Min?.doubleOrNull == -9999.0 && numeric.Max?.doubleOrNull == -9999.0) {
            return base
        }

        // Example: min 0 and max 100 become "0.0" and "100.0", because the Double values are
        // turned into strings. A bound left at -9999 stays unset.
        return base.copy(
            Type = numeric.Type,
            minValue = numeric.Min?.doubleOrNull?.takeIf { it != -9999.0 }?.toString(),
            maxValue = numeric.Max?.doubleOrNull?.takeIf { it != -9999.0 }?.toString()
        )
    }

    /**
     * Returns null when the text is blank, so no child definition or relationship is made.
     * Otherwise it builds a string child definition with length 2147483647, in the same display
     * group as its question, and a relationship from the parent to the child. The relationship
     * carries the parent value that shows the child and holds the text as the child's default.
     */
    private fun getExplanationInstructionsAttributeAndRelationship(
        aliasName: String,
        columName: String,
        question: InspTempQuestion,
        parentAttributeDefinition: AttributeDefinitionData,
        parentValue: String,
        sortOrder: Long,
        templateFormDefinitionId: String,
        value: String
    ): Pair<AttributeDefinitionData, Relationship>? {
        var pair: Pair<AttributeDefinitionData, Relationship>? = null
        if (value.isNotBlank()) {
            val config = AttributeDefinitionData.Config()
            // The child gets its own id from Sequence, separate from its parent's, and an empty
            // config.
            val attributeDefinitionData = AttributeDefinitionData(
                id = Sequence.nextValStr,
                visibility = true,
                aliasName = aliasName,
                attributeDisplayGroup = if (question.panelId == 0) PELNETIX_DEFAULT_PANEL_ID else invertSign(question.panelId.toString()),
                columnName = columName,
                config = config,
                referenceDataTable = null,
                formdefinition = templateFormDefinitionId,
                length = 2147483647L,
                mandatory = false,
                sortOrder = sortOrder,
                type = "FieldTypeString",
                active = true,
                description = null,
            )
            // The relationship links the two definitions by id, so the parent must already have
            // its final id when this runs.
            val relationship = Relationship(
                _id = Sequence.nextValStr,
                parent_attributedefinition_id = parentAttributeDefinition.id,
                parentvalue = parentValue,
                child_attributedefinition_id = attributeDefinitionData.id,
                defaultvalue = value,
                childvalue = null
            )
            pair = Pair(attributeDefinitionData, relationship)
        }
        return pair
    }

}
