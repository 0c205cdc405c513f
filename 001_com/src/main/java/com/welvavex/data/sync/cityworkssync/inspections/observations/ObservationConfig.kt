/*
 * Turns downloaded inspection templates into observation configuration rows in the config
 * database, and routes each template to its form definition through templateIdToUnityId. Display
 * groups and attribute data are written by separate public calls, and neither call relies on the
 * other. In the attribute path, the stale observation attributes of each mapped form are deleted
 * first. The definitions, domain values and template questions that
 * ObservationDefinitionsInterface builds are then collected, and the conditional-question
 * relationships are derived from them. Every collected list is inserted in one batch after all
 * templates are processed.
 */
package com.welvavex.data.sync.cityworkssync.inspections.observations

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.sync.cityworkssync.InspectionAllAttributes
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.invertSign
import com.welvavex.work.WorkDatabase
import tables.pelnetix.PelnetixTemplateQuestions
import tables.domain.Relationship
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue

class ObservationConfig(
    private val observationDefinitions: ObservationDefinitionsInterface,
    private val configCache: ConfigCacheInterface
) : ObservationConfigInterface,
    DbClient {

    // Resolved lazily from the session scope
    private val workDatabase: WorkDatabase by Computed {
        // Looks the scope up by its fixed id, so any access needs a Koin session scope that
        // already exists.
        getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>()
    }

    override fun insertAttributeDisplayGroups(
        database: ConfigDatabase,
        inspectionTemplateQAList: List<InspTemplateQA>,
        templateIdToUnityId: Map<Long, String>
    ) {
        val attributeDisplayGroupList =
            mutableListOf<AttributeDisplayGroup>()
        // A template whose inspTemplateId has no entry in templateIdToUnityId is skipped. For
        // example, with the map {5 -> "A"} and templates 5 and 7, only template 5 adds groups, and
        // they are filed under "A".
        inspectionTemplateQAList.forEach { inspectionTemplateQA ->
            templateIdToUnityId[inspectionTemplateQA.inspTemplateId.toLong()]?.let { templateFormDefinitionId ->
                observationDefinitions.convertPanelsToAttributeDisplayGroup(
                    inspectionTemplateQA.panels,
                    inspectionTemplateQA,
                    templateFormDefinitionId
                ).let {
                    attributeDisplayGroupList.addAll(it)
                }
            }
        }
        // Called once after the loop, so it also runs when the list is empty.
        ConfigDatabaseUtil.insertAttributeDisplayGroup(database, attributeDisplayGroupList)
    }

    override fun insertAttributeDefinitionsAndDomainValues(
        configDatabase: ConfigDatabase,
        inspectionTemplateQAList: List<InspTemplateQA>,
        templateIdToUnityId: Map<Long, String>,
        codes: Map<String, List<CodeDesc>>
    ) {
        val attributeDefinitionsList =
            mutableListOf<AttributeDefinitionData>()
        val domainValueList =
            mutableListOf<DomainValue>()
        val templateQuestionsList =
            mutableListOf<PelnetixTemplateQuestions>()
        val relationshipDataList =
            mutableListOf<Relationship>()
        // The deletion for each template happens at once inside the loop, while all inserts wait
        // until the loop ends.
        inspectionTemplateQAList.forEach { inspectionTemplateQA ->
            templateIdToUnityId[inspectionTemplateQA.inspTemplateId.toLong()]?.let { templateFormDefinitionId ->
                validateAndRemoveExistingAttributes(
                    configDatabase,
                    templateFormDefinitionId
                )
                observationDefinitions.convertQAToDomainValueMapByAttributeDefinition(
                    inspectionTemplateQA,
                    templateFormDefinitionId,
                    codes
                ).let {
                    attributeDefinitionsList.addAll(it.first)
                    domainValueList.addAll(it.second)
                    templateQuestionsList.addAll(it.third)
                    // Process conditional questions if available
                    if (!inspectionTemplateQA.conditionalQuestions.isNullOrEmpty()) {
                        relationshipDataList.addAll(
                            processConditionalQuestionRelationships(
                                configDatabase,
                                inspectionTemplateQA,
                                it.first,
                                it.third
                            )
                        )
                    }
                }
            }

        }

        // The batches are inserted in this order: definitions, domain values, template questions,
        // then relationships.
        ConfigDatabaseUtil.insertAttributeDefinitions(configDatabase, attributeDefinitionsList)
        ConfigDatabaseUtil.insertDomainValues(configDatabase, domainValueList)
        ConfigDatabaseUtil.insertPelnetixTemplateQuestions(configDatabase, templateQuestionsList)
        ConfigDatabaseUtil.insertRelationShip(configDatabase, relationshipDataList)
    }

    /**
     * For each conditional question, the child and parent questions are resolved to attribute
     * definition ids by questionId and then by matching attributeColumnName. One Relationship is
     * emitted per answer of the condition. For example, server id 42 matches the template question
     * with questionId -42, and that question's column name then selects the attribute definition
     * whose id is used.
     */
    private fun processConditionalQuestionRelationships(
        configDatabase: ConfigDatabase,
        inspectionTemplateQA: InspTemplateQA,
        attributeDefinitionsList: List<AttributeDefinitionData>,
        templateQuestionsList: List<PelnetixTemplateQuestions>
    ): List<Relationship> {
        val relationshipDataList =
            mutableListOf<Relationship>()
        inspectionTemplateQA.conditionalQuestions?.forEach { (childQuestionServerId, conditionalQuestion) ->
            val childQuestionAttributeId =
                templateQuestionsList.firstOrNull { it.questionId == -childQuestionServerId.toLong() } // Inverting because question ids are stored negated
                    ?.let { templateQuestion ->
                        attributeDefinitionsList.first { it.columnName == templateQuestion.attributeColumnName }

                    }?.id
            // If the child cannot be resolved, the entry is only logged and skipped. If it is
            // resolved, the lookups of the parent question and both column names use first, which
            // throws when nothing matches and aborts the whole insert call.
            if (childQuestionAttributeId != null) {
                templateQuestionsList.first { it.questionId == invertSign(conditionalQuestion.conditionQuestionId) }
                    .let { templateQuestion ->
                        attributeDefinitionsList.first { it.columnName == templateQuestion.attributeColumnName }
                            .let { attributeDefinition ->
                                val parentQuestionAttributeId =
                                    attributeDefinition.id
                                // A null or empty answers list adds no relationship for this
                                // condition.
                                conditionalQuestion.answers?.forEach { answer ->
                                    // need to check if this relationship exists already
                                    val parentValueDomainValueId =
                                        "${invertSign(answer.answerId)}_${answer.condition}"
                                    // Each candidate gets a new id from Sequence.nextValStr, with
                                    // the parent value id built as the inverted answerId, an
                                    // underscore, then the condition.
                                    val relationshipData =
                                        Relationship(
                                            Sequence.nextValStr,
                                            parentQuestionAttributeId,
                                            parentValueDomainValueId,
                                            childQuestionAttributeId,
                                            "SHOW_ALL_RECORDS",
                                            null
                                        )
                                    // The duplicate check only looks at the config database, not
                                    // at relationships already collected in this list or in
                                    // earlier templates.
                                    if (!ConfigDatabaseUtil.isRelationShipAlreadyExist(
                                            configDatabase,
                                            relationshipData
                                        )
                                    ) {
                                        relationshipDataList.add(relationshipData)
                                    }
                                }
                            }
                    }
            } else {
                info("InspectionTemplate ${inspectionTemplateQA.inspTemplateId} failed to find childQuestionServerId: $childQuestionServerId in templateQuestionsList. List size: ${templateQuestionsList.size}. Skipping and continuing with remaining questions. This can happen if the Question has no Answers. Check earlier in the log for this question ID to see if we skipped it.")
            }
        }
        return relationshipDataList
    }

    /**
     * Deletes the stored observation attributes of one form definition, using the definitions
     * cached in configCache keyed by column name. If the form is not cached, the map is empty and
     * every delete receives an empty collection.
     */
    private fun validateAndRemoveExistingAttributes(
        database: ConfigDatabase,
        formDefinitionId: String,
    ) {
        val formAttributeDefinitionMap: Map<String, AttributeDefinitionData> =
            configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId] ?: emptyMap()
        val observationAttributes = getTemplateAttributeColumns(formAttributeDefinitionMap.keys)// returns all columns starting with ob_

        val attributes = formAttributeDefinitionMap
            .filter { observationAttributes.contains(it.key) }
        // The domain values are removed by the attributes' non-null referenceDataTable names.
        // Duplicates collapse in the set.
        val referenceDataTables = attributes
            .mapNotNull { (_, attributeDefinition) -> attributeDefinition.referenceDataTable }
            .toSet()
        // Domain values and relationships whose parent is one of these attributes are deleted
        // before the attribute definitions themselves.
        ConfigDatabaseUtil.deleteDomainValuesByDomainNames(
            database, referenceDataTables
        )
        val attributesIds = attributes.values.map { it.id }
        ConfigDatabaseUtil.deleteRelationshipByParentAttributeDefinitionId(
            database, attributesIds
        )
        debug("Deleting Attributes by ids and FormDefinitionId - $formDefinitionId Id - $attributesIds")
        ConfigDatabaseUtil.deleteAttributeDefinitionsByIdsAndFormDefinitionId(
            database, attributesIds,
            formDefinitionId
        )
    }

    /**
     * Drops every column named like an InspectionAllAttributes constant, then keeps only names
     * starting with "ob_", in input order. For example, ["ob_depth", "comments", "ob_flow"] gives
     * ["ob_depth", "ob_flow"]. An "ob_" column that is also a constant name is dropped.
     */
    override fun getTemplateAttributeColumns(formAttributeColumns: Collection<String>): List<String> {
        val inspectionAttributes =
            InspectionAllAttributes.values().map { it.name }.toSet()
        // filter out inspection specific attributes
        val attributesWithoutCommonAttributes =
            formAttributeColumns.minus(inspectionAttributes)
        return attributesWithoutCommonAttributes
            .filter { columnName ->
                columnName.startsWith("ob_")
            }
    }

}
