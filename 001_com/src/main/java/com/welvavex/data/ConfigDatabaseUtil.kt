/*
 * Reads and writes the configuration tables behind a session: attribute definitions, domain
 * values, relationships, domain item types, templates, entities, custom fields and classification
 * hierarchies. Most helpers are extensions on a ConfigDatabase receiver, and each bulk insert runs
 * its per-row inserts inside that table's query transaction, so one batch is committed as a unit.
 * The helpers that are not extensions (the licence checks and getChildDomainItemTypeIds) read from
 * a ConfigDatabase taken from the Koin session scope, so that scope must exist before they are
 * called. getDomainValue only builds rows for insertDomainValues and never touches the database
 * itself.
 */
package com.welvavex.data

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedFeature
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.util.debug
import tables.action.Action_DomainItemType
import tables.apps.Application
import tables.apps.Application_DomainItemType
import tables.pelnetix.CWBusinessCaseLabel
import tables.pelnetix.CWCustomField
import tables.pelnetix.CWEntity
import tables.pelnetix.CWInspectionTemplate
import tables.pelnetix.CWServiceRequestTemplate
import tables.pelnetix.CW_WOTemplateBase
import tables.pelnetix.PelnetixTemplateQuestions
import tables.pelnetix.DomainItemTypeHierarchy
import tables.domain.DomainItemTypeMapLayer
import tables.domain.Relationship
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.map.MapService
import tables.workflow.DomainItemType
import tables.workflow.FormDefinitionDomainItemStatusType

object ConfigDatabaseUtil : DbClient {
    private const val DOMAIN_NAME_REFERENCE_VALUE_SEPARATOR: String = "_"

    /**
     * The database comes from the Koin scope with id "SESSION_SCOPE" through the Computed
     * delegate, so only the non-extension helpers below depend on that scope being open.
     */
    private val configDatabase: ConfigDatabase by Computed {
        koin.getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    /**
     * Each data object is converted with toAttributeDefinition and then inserted. Because every
     * insert runs in one transaction, an exception on any row rolls back the whole batch.
     */
    fun ConfigDatabase.insertAttributeDefinitions(attributes: Collection<AttributeDefinitionData>) {
        attributeDefinitionQueries.transaction {
            attributes.forEach { attribute ->
                attributeDefinitionQueries.insertInto(
                    attribute.toAttributeDefinition()
                )
            }
        }
    }

    /**
     * Converts the data object to a row before updating it. The overload below takes an
     * AttributeDefinition row and passes it on unchanged.
     */
    fun ConfigDatabase.updateAttributeDefinition(updatedAttribute: AttributeDefinitionData) {
        attributeDefinitionQueries.transaction {
            attributeDefinitionQueries.update(
                updatedAttribute.toAttributeDefinition()
            )
        }
    }

    fun ConfigDatabase.updateAttributeDefinition(updatedAttribute: AttributeDefinition) {
        attributeDefinitionQueries.transaction {
            attributeDefinitionQueries.update(
                updatedAttribute
            )
        }
    }

    /**
     * Only rows whose id is in the list and that also belong to formDefinitionId are removed. The
     * same ids under other form definitions stay.
     */
    fun ConfigDatabase.deleteAttributeDefinitionsByIdsAndFormDefinitionId(
        parentAttributesIds: List<String>,
        formDefinitionId: String
    ) {
        attributeDefinitionQueries.transaction {
            attributeDefinitionQueries.deleteByAttributeIdsAndFormDefinitionId(
                parentAttributesIds,
                formDefinitionId
            )
        }
    }

    /**
     * Returns the first row the query yields, or null when none match. If several rows share the
     * column name within the form, the rest are ignored.
     */
    fun ConfigDatabase.findByColumnNameAndFormDefinitionId(
        columnName: String,
        formdefinition: String
    ): AttributeDefinition? {
        val attributeDefinitions =
            attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                columnName = columnName,
                formdefinition = formdefinition
            ).executeAsList()
        if (attributeDefinitions.isNotEmpty()) {
            return attributeDefinitions.firstOrNull()
        }

        return null
    }

    /**
     * Relationships whose parent is one of the attributes are removed first, and only then the
     * attributes themselves, so no relationship is left pointing at a deleted parent. The
     * relationship delete is not limited to formDefinitionId.
     */
    fun ConfigDatabase.deleteAttributeDefinitionAndRelationshipByIds(
        attributeIds: Collection<String>,
        formDefinitionId: String
    ) {
        relationshipQueries.deleteByParentAttributeDefinitionId(attributeIds)
        debug("Deleting Attributes by ids and FormDefinitionId - $formDefinitionId Id - $attributeIds")
        attributeDefinitionQueries.deleteByAttributeIdsAndFormDefinitionId(
            attributeIds,
            formDefinitionId
        )
    }

    /**
     * Null entries in the list are skipped rather than inserted, so a list made only of nulls
     * writes nothing.
     */
    fun ConfigDatabase.insertDomainValues(domainValues: List<DomainValue?>) {
        domainValueQueries.transaction {
            domainValues.forEach { domainValue ->
                domainValue?.let { domainValueQueries.insertInto(it) }
            }
        }
    }

    /**
     * Issues a single delete for every domain value whose domain name is in the collection.
     */
    fun ConfigDatabase.deleteDomainValuesByDomainNames(domainNames: Collection<String>) {
        debug("Deleting DomainValues by DomainNames(ReferenceDataTable) - $domainNames")
        domainValueQueries.deleteByDomainNames(domainNames)
    }

    fun ConfigDatabase.insertApplicationDomainItemType(applicationDomainItemTypes: Collection<Application_DomainItemType>) {
        application_DomainItemTypeQueries.transaction {
            applicationDomainItemTypes.forEach { applicationDomainItemType ->
                application_DomainItemTypeQueries.insertInto(applicationDomainItemType)
            }
        }
    }

    /**
     * Every inserted domain item type also gets a FormDefinitionDomainItemStatusType row for its
     * form definition, with a null status type and shouldupload set to true. A type whose
     * formdefinition is null makes the !! throw, which ends the transaction.
     */
    fun ConfigDatabase.insertDomainItemTypes(domainItemTypes: Collection<DomainItemType>) {
        domainItemTypeQueries.transaction {
            domainItemTypes.forEach { domainItemType ->
                domainItemTypeQueries.insertInto(domainItemType)
                formDefinitionDomainItemStatusTypeQueries.insertInto(
                    FormDefinitionDomainItemStatusType(
                        formdefinition_id = domainItemType.formdefinition!!,
                        domainitemstatustype_id = null,
                        domainitemtype_id = domainItemType._id,
                        shouldupload = true
                    )
                )
            }
        }
    }

    fun ConfigDatabase.insertRelationShip(relationships: List<Relationship>) {
        relationshipQueries.transaction {
            relationships.forEach { relationship ->
                relationshipQueries.insertInto(relationship)
            }
        }
    }

    /**
     * The transaction block does not return the query result, so the result is carried out through
     * the local var. It is true when at least one stored row matches all four of parent id, parent
     * value, child id and child value.
     */
    fun ConfigDatabase.isRelationShipAlreadyExist(relationship: Relationship): Boolean {
        var isExist = false
        relationshipQueries.transaction {
            isExist = relationshipQueries.isAlreadyExist(
                parent_attributedefinition_id = relationship.parent_attributedefinition_id,
                parentvalue = relationship.parentvalue,
                child_attributedefinition_id = relationship.child_attributedefinition_id,
                childvalue = relationship.childvalue
            ).executeAsList().isNotEmpty()
        }
        return isExist
    }

    fun ConfigDatabase.deleteRelationshipByParentAttributeDefinitionId(parentAttributesIds: List<String>) {
        relationshipQueries.transaction {
            relationshipQueries.deleteByParentAttributeDefinitionId(parentAttributesIds)
        }
    }

    /**
     * Collects the distinct parent ids and then deletes every relationship under those parents,
     * not only the listed ones. For example, (A,x), (A,y) and (B,z) give the parents [A, B], and
     * all relationships of A and B are removed.
     */
    fun ConfigDatabase.deleteCostRelatedRelationships(relationships: List<Relationship>) {
        val parentAttributes =
            relationships.map { it.parent_attributedefinition_id }.distinct()
        relationshipQueries.transaction {
            relationshipQueries.deleteByParentAttributeDefinitionId(parentAttributes)
        }
    }

    fun ConfigDatabase.insertAttributeDisplayGroup(displayGroups: Collection<AttributeDisplayGroup>) {
        attributeDisplayGroupQueries.transaction {
            displayGroups.forEach { displayGroup ->
                attributeDisplayGroupQueries.insertInto(
                    displayGroup
                )
            }
        }
    }

    fun ConfigDatabase.insertFormDefinitions(formDefinitions: Collection<FormDefinition>) {
        formDefinitionQueries.transaction {
            formDefinitions.forEach { formDefinition ->
                formDefinitionQueries.insertInto(
                    formDefinition
                )
            }
        }
    }

    /**
     * Each case label row is inserted as given, with all rows sharing one transaction.
     */
    fun ConfigDatabase.insertPelnetixBusinessLabel(businessCaseLabelItems: Collection<CWBusinessCaseLabel>) {
        cWBusinessCaseLabelQueries.transaction {
            businessCaseLabelItems.forEach { cwBusinessCaseLabel ->
                cWBusinessCaseLabelQueries.insert(
                    cwBusinessCaseLabel
                )
            }
        }
    }

    /**
     * Inspection templates are stored as given, with no check against rows already present.
     */
    fun ConfigDatabase.insertPelnetixInspectionTemplates(inspectionTemplates: Collection<CWInspectionTemplate>) {
        cWInspectionTemplateQueries.transaction {
            inspectionTemplates.forEach { cWInspectionTemplates ->
                cWInspectionTemplateQueries.insert(
                    cWInspectionTemplates
                )
            }
        }
    }

    /**
     * Service request templates are stored the same way as the inspection templates above.
     */
    fun ConfigDatabase.insertPelnetixServiceRequestTemplates(serviceRequestTemplates: Collection<CWServiceRequestTemplate>) {
        cWServiceRequestTemplateQueries.transaction {
            serviceRequestTemplates.forEach { cWServiceRequestTemplate ->
                cWServiceRequestTemplateQueries.insert(
                    cWServiceRequestTemplate
                )
            }
        }
    }

    fun ConfigDatabase.insertActionDomainItemType(actionDomainItemTypes: Collection<Action_DomainItemType>) {
        action_DomainItemTypeQueries.transaction {
            actionDomainItemTypes.forEach { domainItemType ->
                action_DomainItemTypeQueries.insertInto(domainItemType)
            }
        }
    }

    /**
     * Fills in the fixed parts of a domain value: a null description becomes "", additionalvalue
     * is 0.0 and isactive is 1. For example, getDomainValue("Status", "OPEN", null) yields
     * description "", categoryvalue null, sortorder 0 and keytype 0.
     */
    fun getDomainValue(
        domainName: String,
        code: String,
        description: String?,
        categoryValue: String? = null,
        sortOrder: Long = 0,
        keytype: Long = 0
    ): DomainValue {
        return DomainValue(
            domainname = domainName,
            code = code,
            description = description ?: "",
            categoryvalue = categoryValue,
            additionalvalue = 0.0,
            sortorder = sortOrder,
            keytype = keytype,
            isactive = 1
        )
    }

    /**
     * Returns every stored inspection template with no filter.
     */
    fun ConfigDatabase.findAllCwInspectionTemplates(): List<CWInspectionTemplate> {
        return cWInspectionTemplateQueries.selectAll().executeAsList()
    }

    fun ConfigDatabase.findAllCwServiceRequestTemplates(): List<CWServiceRequestTemplate> {
        return cWServiceRequestTemplateQueries.selectAll().executeAsList()
    }

    fun ConfigDatabase.findPelnetixApplication(): Application? {
        // Only an application with the short code "CWM" counts, which is the same test
        // isPelnetixModule applies.
        return applicationQueries.findModuleApplication("CWM")
            .executeAsList().firstOrNull()
    }

    /**
     * Work order template bases are inserted row by row inside one transaction.
     */
    fun ConfigDatabase.insertCwWoTemplateBase(workOrderTemplateBases: Collection<CW_WOTemplateBase>) {
        cW_WOTemplateBaseQueries.transaction {
            workOrderTemplateBases.forEach { cWWoTemplateBase ->
                cW_WOTemplateBaseQueries.insert(
                    cWWoTemplateBase
                )
            }
        }
    }

    /**
     * Returns the entities whose code is in the list. An empty list of codes is passed straight to
     * the query.
     */
    fun ConfigDatabase.findByCodes(codes: List<String>): List<CWEntity> {
        return cWEntityQueries.findByCodes(codes).executeAsList()
    }

    /**
     * An exact, case-sensitive comparison of the short code.
     */
    fun Application.isPelnetixModule(): Boolean {
        return shortCode == "CWM"
    }

    fun ConfigDatabase.insertCWEntity(cwEntities: Collection<CWEntity>) {
        cWEntityQueries.transaction {
            cwEntities.forEach { cwEntity ->
                cWEntityQueries.insert(cwEntity)
            }
        }
    }

    fun ConfigDatabase.insertCWCustomFields(customFields: Collection<CWCustomField>) {
        cWCustomFieldQueries.transaction {
            customFields.forEach { cwCustomField ->
                cWCustomFieldQueries.insert(cwCustomField)
            }
        }
    }

    /**
     * Clears the whole custom field table.
     */
    fun ConfigDatabase.deleteAllCWCustomFields() {
        cWCustomFieldQueries.transaction {
            cWCustomFieldQueries.deleteAll()
        }
    }

    fun ConfigDatabase.insertDomainItemTypeMapLayer(domainItemTypeMapLayers: List<DomainItemTypeMapLayer>) {
        domainItemTypeMapLayerQueries.transaction {
            domainItemTypeMapLayers.forEach { domainItemType ->
                domainItemTypeMapLayerQueries.insert(domainItemType)
            }
        }
    }

    /**
     * Template questions are inserted as given, inside one transaction.
     */
    fun ConfigDatabase.insertPelnetixTemplateQuestions(templateQuestions: Collection<PelnetixTemplateQuestions>) {
        pelnetixTemplateQuestionsQueries.transaction {
            templateQuestions.forEach { templateQuestions ->
                pelnetixTemplateQuestionsQueries.insert(templateQuestions)
            }
        }
    }

    /**
     * Both ids arrive as strings and are converted with toLong, so a non-numeric id throws
     * NumberFormatException before the query runs.
     */
    fun ConfigDatabase.findByTemplateIdAndQuestionId(
        templateId: String,
        questionId: String
    ): List<PelnetixTemplateQuestions> {
        return pelnetixTemplateQuestionsQueries.findByTemplateIdAndQuestionId(
            templateId.toLong(),
            questionId.toLong()
        ).executeAsList()
    }

    /**
     * A null or empty id returns null without querying. Otherwise the single id is wrapped in a
     * list for selectByIds, and the result goes through DatabaseUtil.safeExecuteAsOneOrNull.
     */
    fun ConfigDatabase.queryMapService(mapServiceId: String?): MapService? {
        if (mapServiceId.isNullOrEmpty()) {
            return null
        }
        return DatabaseUtil.safeExecuteAsOneOrNull(mapServiceQueries.selectByIds(listOf(mapServiceId)))
    }

    /**
     * Looks up the licensed-feature row by the string form of the PLL feature value. A missing row
     * or a null isLicensed both give false.
     */
    fun isPermitLicensed() = configDatabase
        .userAccount_LicensedFeatureQueries.findByLicensedFeatureId(LicensedFeature.PLL.value.toString())
        .executeAsOneOrNull()?.isLicensed ?: false

    /**
     * A null userId returns false before any query runs. Otherwise a missing Storeroom row or a
     * null isLicensed also gives false.
     */
    fun isStoreroomLicensed(userId: String?): Boolean {
        if (userId == null) {
            return false
        }
        val licensedFeature = configDatabase
            .userAccount_LicensedFeatureQueries.findByLicensedFeatureId(
                LicensedFeature.Storeroom.value.toString()
            ).executeAsOneOrNull()
        return licensedFeature?.isLicensed ?: false
    }

    /**
     * The typeId values are 0, 1 and 2, in declaration order.
     */
    enum class KeyType(val typeId: Int) {
        String(0),
        Long(1),
        Boolean(2)
    }

    /**
     * Returns the type ids that may be placed under the parent for the given attribute definition.
     * The map layer rows come first; when there are none, the parent type's own child type is
     * used.
     */
    fun getChildDomainItemTypeIds(
        parentDomainItemTypeId: String,
        fieldTypeDomainItemsAttributeDefinitionId: String
    ): Set<String> {
        val childDomainItemTypeIds = mutableSetOf<String>()
        // Keying by compatibleDomainItemTypeId folds duplicate rows into one entry. For example,
        // rows with compatible ids T1, T1 and T2 give the set {T1, T2}.
        val domainItemTypeMapLayer = configDatabase.domainItemTypeMapLayerQueries.findByTypeAttribute(
            parentDomainItemTypeId,
            fieldTypeDomainItemsAttributeDefinitionId
        )
            .executeAsList().associateBy { it.compatibleDomainItemTypeId }
        if (domainItemTypeMapLayer.isNotEmpty()) {
            domainItemTypeMapLayer.values.forEach {
                // A null compatible id is added as "", so the set can hold an empty string.
                childDomainItemTypeIds.add(it.compatibleDomainItemTypeId ?: "")
            }
        } else {
            // Without map layer mappings, fall back to the parent type's own child type
            val domainItemType = DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.domainItemTypeQueries.getById(
                    parentDomainItemTypeId
                )
            )
            // Without a stored parent type, or with a null child id, the result is an empty set.
            domainItemType?.child_domain_item_type_id?.let {
                childDomainItemTypeIds.add(it)
            }
        }
        return childDomainItemTypeIds
    }

    /**
     * Writes the case label tree into the shared hierarchy table, tagging every row with the case
     * classification id. The description is labelText, or labelDescription when labelText is null
     * or empty. Label and parent ids are stored through toString.
     */
    fun ConfigDatabase.insertCaseLabelTree(businessCaseLabelItems: Collection<BusinessCaseLabelItemBase>) {
        domainItemTypeHierarchyQueries.transaction {
            businessCaseLabelItems.forEach {
                val caseLabelDescription =
                    if (it.labelText.isNullOrEmpty()) it.labelDescription else it.labelText
                domainItemTypeHierarchyQueries.insert(
                    DomainItemTypeHierarchy(
                        domainItemType = CaseConfigurations.caseClassificationId,
                        description = caseLabelDescription,
                        id = it.labelId.toString(),
                        parentId = it.parentId.toString()
                    )
                )
            }
        }
    }

    /**
     * Only nodes whose cancel flag equals false are written, so any other value of the flag skips
     * the node. The description is description, falling back to nodeName when description is null
     * or empty. Rows are tagged with the service request classification id, and ids are stored as
     * strings.
     */
    fun ConfigDatabase.insertServiceRequestProblemNodes(problemNodes: Collection<ProblemNode>) {
        domainItemTypeHierarchyQueries.transaction {
            problemNodes.filter { it.cancel == false }.forEach {
                val serviceRequestProblemNodeDescription =
                    if (it.description.isNullOrEmpty()) it.nodeName else it.description
                domainItemTypeHierarchyQueries.insert(
                    DomainItemTypeHierarchy(
                        domainItemType = ServiceRequestConfigurations.serviceRequestClassificationId,
                        description = serviceRequestProblemNodeDescription,
                        id = it.nodeSid.toString(),
                        parentId = it.parentSid.toString()
                    )
                )
            }
        }
    }

    const val ACTION_GROUP_ID_FIELD_RELEVANT = "2"
}
