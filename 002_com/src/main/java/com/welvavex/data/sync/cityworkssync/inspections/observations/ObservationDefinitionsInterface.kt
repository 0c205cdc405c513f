/*
 * Declares how inspection template panels, questions and answers become local form records. The
 * interface holds no state and sets no call order.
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

import kotlin.Triple

import tables.pelnetix.PelnetixTemplateQuestions
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue

interface ObservationDefinitionsInterface {
    fun convertPanelsToAttributeDisplayGroup(panelList: List<InspQuestionPanelBase>?, inspTemplateQA: InspTemplateQA, templateFormDefinitionId: String): List<AttributeDisplayGroup>
    /**
     * Returns three lists in one Triple: attribute definitions, domain values and template
     * question rows. They are built from one template and a map of code lists keyed by string.
     */
    fun convertQAToDomainValueMapByAttributeDefinition(inspTemplateQA: InspTemplateQA, templateFormDefinitionId: String, codes: Map<String, List<CodeDesc>>): Triple<List<AttributeDefinitionData>, List<DomainValue>, List<PelnetixTemplateQuestions>>
    /**
     * tempDb defaults to false. Only this value conversion returns its records; the question
     * variant below returns nothing.
     */
    fun convertInspectionAnswersToValuesJson(inspectionAnswers: List<InspectionAnswer>, inspectionDomainItems: List<DomainItemData>, tempDb: Boolean = false): List<PelnetixInspectionAnswers>
    fun convertInspectionQuestionsToValuesJson(inspectionQuestions: List<InspQuestion>, inspectionDomainItems: List<DomainItemData>, tempDb: Boolean = false)
}
