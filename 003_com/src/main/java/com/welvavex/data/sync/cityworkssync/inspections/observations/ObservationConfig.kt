/*
 * Writes observation form configuration from inspection templates into the config database. Each
 * template is mapped to a form definition id through templateIdToUnityId, and templates with no
 * mapping are skipped. ObservationDefinitionsInterface converts panels, questions and answers into
 * rows. This class collects those rows, clears the form's earlier observation rows and builds
 * show-rules between conditional questions and their parent answers. It then inserts everything in
 * batches. Only columns that start with "ob_" and are not common inspection attributes count as
 * observation columns, and that limits what a re-sync deletes.
 */
package com.welvavex.data.sync.cityworkssync.inspections.observations

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.deleteAttributeDefinitionsByIdsAndFormDefinitionId
import com.welvavex.data.ConfigDatabaseUtil.deleteDomainValuesByDomainNames
import com.welvavex.data.ConfigDatabaseUtil.deleteRelationshipByParentAttributeDefinitionId
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDefinitions
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDisplayGroup
import com.welvavex.data.ConfigDatabaseUtil.insertDomainValues
import com.welvavex.data.ConfigDatabaseUtil.insertPelnetixTemplateQuestions
import com.welvavex.data.ConfigDatabaseUtil.insertRelationShip
import com.welvavex.data.ConfigDatabaseUtil.isRelationShipAlreadyExist
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.sync.cityworkssync.InspectionAllAttributes
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.invertSign
import com.welvavex.work.WorkDatabase
import tables.pelnetix.PelnetixTemplateQuestions
import tables.forms.DomainValue
import tables.domain.Relationship
import tables.forms.AttributeDisplayGroup

class ObservationConfig(
    private val observationDefinitions: ObservationDefinitionsInterface,
    private val configCache: ConfigCacheInterface
) : ObservationConfigInterface, DbClient {

    private val workDatabase: WorkDatabase by injectDB()


    /**
     * Display groups for all mapped templates are gathered first and written in one insert call.
     * Unlike the attribute path below, nothing is deleted beforehand here.
     */
    override fun insertAttributeDisplayGroups(
        database: ConfigDatabase,
        inspectionTemplateQAList: List<InspTemplateQA>,
        templateIdToUnityId: Map<Long, String>
    ) {
        val attributeDisplayGroupList = arrayListOf<AttributeDisplayGroup>()
        inspectionTemplateQAList.forEach { inspectionTemplateQA ->
            val formDefinitionId =
                templateIdToUnityId[inspectionTemplateQA.inspTemplateId?.toLong()]
            // inspTemplateId is nullable, so a template whose id is null or absent from the map
            // contributes no groups and raises no error.
            if (formDefinitionId != null) {
                val attributeDisplayGroups =
                    observationDefinitions.convertPanelsToAttributeDisplayGroup(
                        inspectionTemplateQA.panels,
                        inspectionTemplateQA,
                        formDefinitionId
                    )
                attributeDisplayGroupList.addAll(attributeDisplayGroups)
            }
        }
        // This runs even when the list is empty, for example when no template id was found in the
        // map.
        database.insertAttributeDisplayGroup(attributeDisplayGroupList)
    }

    /**
     * For each mapped template, old observation rows are removed and new ones are converted and
     * collected. Only after the loop are all collected rows inserted.
     */
    override fun insertAttributeDefinitionsAndDomainValues(
        configDatabase: ConfigDatabase,
        inspectionTemplateQAList: List<InspTemplateQA>,
        templateIdToUnityId: Map<Long, String>,
        codes: Map<String, List<CodeDesc>>
    ) {
        val attributeDefinitionsList = arrayListOf<AttributeDefinitionData>()
        val domainValueList = arrayListOf<DomainValue>()
        val templateQuestionsList = arrayListOf<PelnetixTemplateQuestions>()
        val relationshipDataList = arrayListOf<Relationship>()
        // The outer transaction covers both the per-template deletes and the final inserts. The
        // insert transaction below runs inside it, so an exception anywhere undoes the deletes as
        // well.
        configDatabase.transaction {
        inspectionTemplateQAList.forEach { inspectionTemplateQA ->
            val formDefinitionId =
                templateIdToUnityId[inspectionTemplateQA.inspTemplateId?.toLong()]
            if (formDefinitionId != null) {
                // Removes this form's observation attributes, their domain values and their parent
                // relationships before converting again, so a re-sync replaces rows instead of
                // adding to them. This runs per template, inside the same transaction as the
                // inserts below.
                validateAndRemoveExistingAttributes(configDatabase, formDefinitionId)
                // The triple holds this template's attribute definitions, domain values and
                // template questions, in that order.
                val result = observationDefinitions.convertQAToDomainValueMapByAttributeDefinition(
                    inspectionTemplateQA,
                    formDefinitionId,
                    codes
                )
                attributeDefinitionsList.addAll(result.first)
                domainValueList.addAll(result.second)
                templateQuestionsList.addAll(result.third)

                // Relationships are resolved against this template's own conversion result, not
                // the accumulated lists, so a condition can only refer to questions of the same
                // template.
                if (!inspectionTemplateQA.conditionalQuestions.isNullOrEmpty()) {
                    val relationshipData =
                        processConditionalQuestionRelationships(
                            configDatabase,
                            inspectionTemplateQA,
                            result.first,
                            result.third,
                        )
                    relationshipDataList.addAll(relationshipData)
                }
            }
        }

        configDatabase.transaction {
            configDatabase.insertAttributeDefinitions(attributeDefinitionsList)
            configDatabase.insertDomainValues(domainValueList)
            configDatabase.insertPelnetixTemplateQuestions(templateQuestionsList)
            configDatabase.insertRelationShip(relationshipDataList)
        }
        }
    }

    /**
     * Builds one show-rule per parent answer that reveals a child question. A child question that
     * cannot be found is skipped, while a missing parent question or attribute throws.
     */
    private fun processConditionalQuestionRelationships(
        configDatabase: ConfigDatabase,
        inspectionTemplateQA: InspTemplateQA,
        attributeDefinitionsList: List<AttributeDefinitionData>,
        templateQuestionsList: List<PelnetixTemplateQuestions>
    ): List<Relationship> {
        val relationshipDataList = ArrayList<Relationship>()

        inspectionTemplateQA.conditionalQuestions?.forEach conditionalForEach@{ entry ->
            val childQuestionServerId = entry.key.toInt()
            // The child lookup uses the negated server id: map key "42" is matched against
            // questionId -42. A key that is not numeric makes toInt throw NumberFormatException.
            val childQuestionId = (-childQuestionServerId).toLong()
            val childQuestionAttributeId = templateQuestionsList.firstOrNull {
                it.questionId == childQuestionId
            }?.let { maybeQuestion ->
                attributeDefinitionsList.first {
                    it.columnName == maybeQuestion.attributeColumnName
                }.id
            }
            // A missing child question is only logged and skipped, so the remaining conditions
            // still produce rows.
            if (childQuestionAttributeId == null) {
                info(
                    "InspectionTemplate ${inspectionTemplateQA.inspTemplateId}" +
                            " failed to find childQuestionServerId: $childQuestionServerId " +
                            "in templateQuestionsList. List size: ${templateQuestionsList.size}. " +
                            "Skipping and continuing with remaining questions. " +
                            "This can happen if the Question has no Answers. " +
                            "Check earlier in the log for this question ID to see if we skipped it.",
                )
                return@conditionalForEach
            }

            // Get the parent question attribute id
            val parentQuestionId = invertSign(entry.value.conditionQuestionId)
            // Unlike the child, a parent question or parent attribute that cannot be found makes
            // first throw, which aborts the call and the enclosing transaction.
            val maybeQuestion = templateQuestionsList.first {
                it.questionId == parentQuestionId.toLong()
            }
            val parentQuestionAttributeId = attributeDefinitionsList.first {
                it.columnName == maybeQuestion.attributeColumnName
            }.id

            // Each answer yields one relationship, and a null answers list yields none for this
            // child. The parent value joins invertSign(answerId) and the answer's condition with
            // OBSERVATION_ANSWER_CODE_SEPARATOR, giving a string shaped like "<id>_<condition>".
            entry.value.answers?.forEach { answer ->
                val parentValueDomainValueId = invertSign(answer.answerId).toString() +
                        OBSERVATION_ANSWER_CODE_SEPARATOR + answer.condition
                // Each row gets a fresh id from Sequence.nextValStr. It links the parent attribute
                // and answer value to the child attribute under the rule "SHOW_ALL_RECORDS", with
                // the last field left null.
                val relationshipData = Relationship(
                    Sequence.nextValStr,
                    parentQuestionAttributeId,
                    parentValueDomainValueId,
                    childQuestionAttributeId,
                    "SHOW_ALL_RECORDS",
                    null
                )
                // Existence is checked against the database, so a relationship already stored from
                // an earlier sync is not added again.
                if (!configDatabase.isRelationShipAlreadyExist(relationshipData)) {
                    relationshipDataList.add(relationshipData)
                }
            }
        }
        return relationshipDataList
    }

    /**
     * Clears what an earlier sync wrote for this form: domain values of the observation
     * attributes' reference tables, relationships whose parent is one of those attributes, and
     * then the attribute definitions themselves. Columns of the form that are not observation
     * columns are left untouched.
     */
    private fun validateAndRemoveExistingAttributes(
        database: ConfigDatabase,
        formDefinitionId: String
    ) {
        // The map is keyed by column name so that the observation filter below can work on names
        // and still reach each definition's id and reference table.
        val formAttributeDefinitionMap =
            database.attributeDefinitionQueries.findByFormDefinitionId(formDefinitionId).executeAsList()
                .associateBy { it.columnName }
        val observationAttributes = getTemplateAttributeColumns(formAttributeDefinitionMap.keys)
        val attributes = formAttributeDefinitionMap.filterKeys { key ->
            observationAttributes.contains(key)
        }

        // Attributes with no reference table contribute nothing, and the set collapses repeats, so
        // each domain name is passed once.
        val referenceDataTables = attributes.mapNotNull { it.value.referenceDataTable }.toSet()
        database.deleteDomainValuesByDomainNames(referenceDataTables)

        val attributesIds = attributes.map { it.value.id }
        database.deleteRelationshipByParentAttributeDefinitionId(attributesIds)

        debug("Deleting Attributes by ids and FormDefinitionId - $formDefinitionId Id - $attributesIds")
        database.deleteAttributeDefinitionsByIdsAndFormDefinitionId(attributesIds, formDefinitionId
        )
    }

    /**
     * Returns attributes of inspections template without common attributes
     */
    override fun getTemplateAttributeColumns(formAttributeColumns: Collection<String>): List<String> {
        // Exclude common attributes
        val inspectionAttributes =
            InspectionAllAttributes.values().map { it.name }.toMutableSet().toSet()

        // Subtracting a set from a collection keeps order and repeats. For example, if "status" is
        // an InspectionAllAttributes name, ["ob_depth", "status", "notes", "ob_width"] becomes
        // ["ob_depth", "notes", "ob_width"].
        val attributesWithoutCommonAttributes = formAttributeColumns - inspectionAttributes
        // Continuing the example, "notes" lacks the prefix and is dropped, leaving ["ob_depth",
        // "ob_width"].
        return attributesWithoutCommonAttributes.filter { it.startsWith("ob_") }
    }

}
