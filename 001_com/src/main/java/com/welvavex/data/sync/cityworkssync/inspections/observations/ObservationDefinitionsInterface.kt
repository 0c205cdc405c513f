/*
 * Declares how inspection template and answer models are converted into config and observation
 * rows. Panels become display groups, question sets become attribute definitions with domain
 * values and template questions, and answers or questions become value records. ObservationConfig
 * calls the two template conversions and matches their outputs by attribute column name.
 */
package com.welvavex.data.sync.cityworkssync.inspections.observations

import pelnetix.PelnetixInspectionAnswers
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import com.welvavex.kmp.pelnetix.api.models.form.template.InspQuestionPanelBase
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA
import tables.pelnetix.PelnetixTemplateQuestions
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue

interface ObservationDefinitionsInterface {
    fun convertPanelsToAttributeDisplayGroup(
        panelList: List<InspQuestionPanelBase>?,
        inspTemplateQA: InspTemplateQA,
        templateFormDefinitionId: String
    ): List<AttributeDisplayGroup>

    /**
     * The Triple is read as definitions, domain values, then template questions. Callers link a
     * template question to its definition through attributeColumnName.
     */
    fun convertQAToDomainValueMapByAttributeDefinition(
        inspTemplateQA: InspTemplateQA,
        templateFormDefinitionId: String,
        codes: Map<String, List<CodeDesc>>
    ): Triple<List<AttributeDefinitionData>, List<DomainValue>, List<PelnetixTemplateQuestions>>

    /**
     * tempDb defaults to false when the caller omits it.
     */
    fun convertInspectionAnswersToValuesJson(
        inspectionAnswers: List<InspectionAnswer>,
        inspectionDomainItems: List<DomainItemData>,
        tempDb: Boolean = false
    ): List<PelnetixInspectionAnswers>

    /**
     * Returns nothing, so callers get no rows back, and tempDb again defaults to false.
     */
    fun convertInspectionQuestionsToValuesJson(
        inspectionQuestions: List<InspQuestion>,
        inspectionDomainItems: List<DomainItemData>,
        tempDb: Boolean = false
    )
}
