/*
 * Holds write and lookup helpers for the session's configuration database. Most members are
 * extension functions on ConfigDatabase that take rows or API models and write them through the
 * generated query objects. Most batch writes run inside one transaction on the matching query
 * object, so the batch commits or rolls back as a whole. A few members have no receiver and read
 * through the private configDatabase property, which is fetched from the Koin "SESSION_SCOPE"
 * scope, to answer licensing and domain-item-type questions. insertDomainItemTypes also rewrites
 * the default form status rows for the types it stores, so those two tables stay paired.
 */
package com.welvavex.data

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.repository.domainitem.ValuesJson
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
import tables.pelnetix.CWViolationType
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

/**
 * Singleton holder for the helpers. Extension members need a ConfigDatabase receiver from the
 * caller, while receiverless members use the session-scoped database below, so they only work
 * while that Koin scope exists.
 */
object ConfigDatabaseUtil : DbClient {
    // Resolved lazily from the session scope on each access
    private val configDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    /**
     * Each key kind carries a fixed numeric typeId: String is 0, Long is 1, Boolean is 2.
     */
    enum class KeyType(val typeId: Int) {
        String(0),
        Long(1),
        Boolean(2)
    }

    private const val DOMAIN_NAME_REFERENCE_VALUE_SEPARATOR = "_"
    const val ACTION_GROUP_ID_FIELD_RELEVANT = "2"
    /**
     * Converts each AttributeDefinitionData to a table row and inserts it. Running the loop in one
     * transaction means an exception partway through leaves none of the batch applied.
     */
    fun ConfigDatabase.insertAttributeDefinitions(attributes: Collection<AttributeDefinitionData>) {
        attributeDefinitionQueries.transaction {
            attributes.forEach { attribute ->
                attributeDefinitionQueries.insertInto(attribute.toAttributeDefinition())
            }
        }
    }

    /**
     * Converts the data model to a row before updating, so it follows the same mapping as
     * insertAttributeDefinitions.
     */
    fun ConfigDatabase.updateAttributeDefinition(updatedAttribute: AttributeDefinitionData) {
        attributeDefinitionQueries.transaction {
            attributeDefinitionQueries.update(updatedAttribute.toAttributeDefinition())
        }
    }

    /**
     * Overload for callers that already hold the table row, so no conversion is needed.
     */
    fun ConfigDatabase.updateAttributeDefinition(updatedAttribute: AttributeDefinition) {
        attributeDefinitionQueries.transaction {
            attributeDefinitionQueries.update(updatedAttribute)
        }
    }

    /**
     * Removes only the attribute rows matching both the id list and the form definition.
     * Relationship rows are left alone; use deleteAttributeDefinitionAndRelationshipByIds to clear
     * them as well.
     */
    fun ConfigDatabase.deleteAttributeDefinitionsByIdsAndFormDefinitionId(
        parentAttributesIds: List<String>, formDefinitionId: String
    ) {
        attributeDefinitionQueries.transaction {
            attributeDefinitionQueries.deleteByAttributeIdsAndFormDefinitionId(
                parentAttributesIds, formDefinitionId
            )
        }
    }

    /**
     * Returns the first row matching the column name and form definition, or null when there is no
     * match. Any further matches are ignored.
     */
    fun ConfigDatabase.findByColumnNameAndFormDefinitionId(
        columnName: String,
        formdefinition: String
    ): AttributeDefinition? {
        val attributeDefinitions =
            attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
                columnName, formdefinition
            ).executeAsList()
        if (attributeDefinitions.isNotEmpty()) return attributeDefinitions.firstOrNull()
        else return null
    }

    /**
     * Deletes relationships first, keyed only by parent attribute id and so across every form, and
     * then deletes the attributes filtered by form definition. The two statements are not wrapped
     * in a transaction here, so a failure in the second leaves the first applied.
     */
    fun ConfigDatabase.deleteAttributeDefinitionAndRelationshipByIds(
        attributeIds: Collection<String>,
        formDefinitionId: String
    ) {
        relationshipQueries.deleteByParentAttributeDefinitionId(attributeIds)

        debug("Deleting Attributes by ids and FormDefinitionId - $formDefinitionId Id - $attributeIds")

        attributeDefinitionQueries.deleteByAttributeIdsAndFormDefinitionId(
            attributeIds = attributeIds,
            formDefinitionId = formDefinitionId
        )
    }

    /**
     * Inserts every domain value inside one domainValue transaction.
     */
    fun ConfigDatabase.insertDomainValues(domainValues: List<DomainValue>) {
        domainValueQueries.transaction {
            domainValues.forEach { domainValue ->
                domainValue?.let { domainValueQueries.insertInto(it) }
            }
        }
    }

    /**
     * Removes every domain value whose domainname is in the collection, without a wrapping
     * transaction.
     */
    fun ConfigDatabase.deleteDomainValuesByDomainNames(domainNames: Collection<String>) {
        debug("Deleting DomainValues by DomainNames(ReferenceDataTable) - $domainNames")
        domainValueQueries.deleteByDomainNames(domainNames)
    }

    /**
     * Inserts each application/domain-item-type link in a single transaction.
     */
    fun ConfigDatabase.insertApplicationDomainItemType(applicationDomainItemTypes: Collection<Application_DomainItemType>) {
        application_DomainItemTypeQueries.transaction {
            applicationDomainItemTypes.forEach { applicationDomainItemType ->
                application_DomainItemTypeQueries.insertInto(
                    applicationDomainItemType
                )
            }
        }
    }

    /**
     * First deletes the form status rows for every incoming type id, then inserts each type with
     * one default status row. The delete must come first so the new default rows do not sit beside
     * stale ones. A null formdefinition throws at the !! and aborts the transaction.
     */
    fun ConfigDatabase.insertDomainItemTypes(domainItemTypes: Collection<DomainItemType>) {
        domainItemTypeQueries.transaction {
            domainItemTypes.apply {
                // The ids are collected from the whole collection up front, so the delete covers
                // all incoming types in one statement.
                formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemType(map { it._id })
                forEach { domainItemType ->
                    domainItemTypeQueries.insertInto(domainItemType)
                    // Each type gets a default row with no status id, tying it to its own
                    // formdefinition.
                    formDefinitionDomainItemStatusTypeQueries.insertInto(
                        FormDefinitionDomainItemStatusType(
                            formDefinitionId = domainItemType.formdefinition!!,
                            domainItemStatusId = null,
                            domainItemTypeId = domainItemType._id,
                            isDefault = true
                        )
                    )
                }
            }
        }
    }

    /**
     * Inserts all relationships in one transaction, with no duplicate check;
     * isRelationShipAlreadyExist is the separate check.
     */
    fun ConfigDatabase.insertRelationShip(relationships: List<Relationship>) {
        this.relationshipQueries.transaction {
            relationships.forEach { relationship ->
                relationshipQueries.insertInto(relationship)
            }
        }
    }

    /**
     * Matches on all four fields: parent attribute and value, child attribute and value. The
     * result is true when at least one row comes back.
     */
    fun ConfigDatabase.isRelationShipAlreadyExist(relationship: Relationship): Boolean {
        // Set inside the transaction lambda, then read after it returns.
        var isExist = false
        this.relationshipQueries.transaction {
            isExist = !relationshipQueries.isAlreadyExist(
                relationship.parent_attributedefinition_id, relationship.parentvalue,
                relationship.child_attributedefinition_id, relationship.childvalue
            ).executeAsList().isEmpty()
        }
        return isExist
    }

    /**
     * Deletes every relationship whose parent attribute id is listed, inside a transaction.
     */
    fun ConfigDatabase.deleteRelationshipByParentAttributeDefinitionId(parentAttributesIds: List<String>) {
        relationshipQueries.transaction {
            relationshipQueries.deleteByParentAttributeDefinitionId(parentAttributesIds)
        }
    }

    /**
     * Deletes by parent attribute id, not by exact relationship, so every relationship under those
     * parents goes. For example, inputs with parents A, A and B become [A, B] and clear all rows
     * under A and B, not only the three passed in.
     */
    fun ConfigDatabase.deleteCostRelatedRelationships(relationships: List<Relationship>) {
        val parentAttributes = relationships.map { it.parent_attributedefinition_id }.distinct()
        this.relationshipQueries.transaction {
            relationshipQueries.deleteByParentAttributeDefinitionId(parentAttributes)
        }
    }

    /**
     * Inserts each attribute display group in one transaction.
     */
    fun ConfigDatabase.insertAttributeDisplayGroup(displayGroups: Collection<AttributeDisplayGroup>) {
        attributeDisplayGroupQueries.transaction {
            displayGroups.forEach { displayGroup ->
                attributeDisplayGroupQueries.insertInto(displayGroup)
            }
        }
    }

    /**
     * Inserts each form definition in one transaction.
     */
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
     * Stores business case label rows as given, in one transaction. insertCaseLabelTree writes the
     * same kind of labels into the hierarchy table instead.
     */
    fun ConfigDatabase.insertPelnetixBusinessLabels(businessCaseLabelItems: Collection<CWBusinessCaseLabel>) {
        cWBusinessCaseLabelQueries.transaction {
            businessCaseLabelItems.forEach { businessCaseLabel ->
                cWBusinessCaseLabelQueries.insert(
                    businessCaseLabel
                )
            }
        }
    }

    /**
     * Inserts each inspection template row in one transaction.
     */
    fun ConfigDatabase.insertPelnetixInspectionTemplates(inspectionTemplates: Collection<CWInspectionTemplate>) {
        cWInspectionTemplateQueries.transaction {
            inspectionTemplates.forEach { inspectionTemplate ->
                cWInspectionTemplateQueries.insert(
                    inspectionTemplate
                )
            }
        }
    }

    /**
     * Inserts each service request template row in one transaction.
     */
    fun ConfigDatabase.insertPelnetixServiceRequestTemplates(serviceRequestTemplates: Collection<CWServiceRequestTemplate>) {
        cWServiceRequestTemplateQueries.transaction {
            serviceRequestTemplates.forEach { serviceRequestTemplate ->
                cWServiceRequestTemplateQueries.insert(
                    serviceRequestTemplate
                )
            }
        }
    }

    /**
     * Inserts each violation type row in one transaction.
     */
    fun ConfigDatabase.insertPelnetixViolationTypes(violationTypes: Collection<CWViolationType>) {
        cWViolationTypeQueries.transaction {
            violationTypes.forEach { violationType ->
                cWViolationTypeQueries.insert(
                    violationType
                )
            }
        }
    }

    /**
     * Inserts each action/domain-item-type link in one transaction.
     */
    fun ConfigDatabase.insertActionDomainItemType(actionDomainItemTypes: Collection<Action_DomainItemType>) {
        action_DomainItemTypeQueries.transaction {
            actionDomainItemTypes.forEach {
                action_DomainItemTypeQueries.insertInto(
                    it
                )
            }
        }
    }

    /**
     * Builds a DomainValue without touching the database. A null description becomes an empty
     * string. expired_date_time_utc is always 0.0 and order is always 1, while sort order and key
     * type default to 0. For example, getDomainValue("D", "C", null) gives domainname D, code C,
     * sort_order 0 and keytype 0.
     */
    fun getDomainValue(
        domainName: String,
        code: String,
        description: String?,
        categoryValue: String? = null,
        sortOrder: Long = 0,
        keytype: Long = 0,
        applicationId: String? = null,
        values_json: ValuesJson? = null
    ): DomainValue =
        DomainValue(
            domainname = domainName,
            code = code,
            description = description ?: "",
            category_value = categoryValue,
            expired_date_time_utc = 0.0,
            sort_order = sortOrder,
            keytype = keytype,
            order = 1,
            applicationId = applicationId,
            valuesJson = values_json
        )

    /**
     * Reads every inspection template row into memory.
     */
    fun ConfigDatabase.findAllCwInspectionTemplates(): List<CWInspectionTemplate> {
        return cWInspectionTemplateQueries.selectAll().executeAsList()
    }

    /**
     * Reads every service request template row into memory.
     */
    fun ConfigDatabase.findAllCwServiceRequestTemplates(): List<CWServiceRequestTemplate> {
        return cWServiceRequestTemplateQueries.selectAll().executeAsList()
    }

    fun ConfigDatabase.findPelnetixApplication(): Application? {
        // "CWM" must stay in step with the short code checked in isPelnetixModule. If several
        // applications match, the first row is returned.
        return applicationQueries.findModuleApplication(
            moduleShortCode = "CWM"
        ).executeAsList().firstOrNull()
    }

    /**
     * Inserts each work order template base row in one transaction.
     */
    fun ConfigDatabase.insertCwWoTemplateBase(workOrderTemplateBases: Collection<CW_WOTemplateBase>) {
        cW_WOTemplateBaseQueries.transaction {
            workOrderTemplateBases.forEach { workOrderTemplateBase ->
                cW_WOTemplateBaseQueries.insert(
                    workOrderTemplateBase
                )
            }
        }
    }

    /**
     * Returns the entities whose code is in the list. An empty list is passed straight to the
     * query.
     */
    fun ConfigDatabase.findByCodes(codes: List<String>): List<CWEntity> {
        return cWEntityQueries.findByCodes(codes = codes).executeAsList()
    }

    /**
     * Inserts each entity row in one transaction.
     */
    fun ConfigDatabase.insertCWEntity(cwEntities: Collection<CWEntity>) {
        cWEntityQueries.transaction {
            cwEntities.forEach { cwEntity ->
                cWEntityQueries.insert(
                    cwEntity
                )
            }
        }
    }

    /**
     * Inserts custom field rows in one transaction. deleteAllCWCustomFields clears the table when
     * it must be fully replaced.
     */
    fun ConfigDatabase.insertCWCustomFields(customFields: Collection<CWCustomField>) {
        cWCustomFieldQueries.transaction {
            customFields.forEach { customField ->
                cWCustomFieldQueries.insert(
                    customField
                )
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

    /**
     * Inserts each map layer link in one transaction. getChildDomainItemTypeIds later reads these
     * rows.
     */
    fun ConfigDatabase.insertDomainItemTypeMapLayer(domainItemTypeMapLayers: List<DomainItemTypeMapLayer>) {
        domainItemTypeMapLayerQueries.transaction {
            domainItemTypeMapLayers.forEach {
                domainItemTypeMapLayerQueries.insert(it)
            }
        }
    }

    /**
     * Inserts each template question row in one transaction.
     */
    fun ConfigDatabase.insertPelnetixTemplateQuestions(templateQuestions: Collection<PelnetixTemplateQuestions>) {
        pelnetixTemplateQuestionsQueries.transaction {
            templateQuestions.forEach { templateQuestion ->
                pelnetixTemplateQuestionsQueries.insert(
                    templateQuestion
                )
            }
        }
    }

    /**
     * Both ids arrive as strings and are parsed with toLong, so a non-numeric value throws
     * NumberFormatException before any query runs.
     */
    fun ConfigDatabase.findByTemplateIdAndQuestionId(
        templateId: String,
        questionId: String
    ): List<PelnetixTemplateQuestions> {
        return pelnetixTemplateQuestionsQueries.findByTemplateIdAndQuestionId(
            templateId = templateId.toLong(),
            questionId = questionId.toLong()
        ).executeAsList()
    }

    /**
     * A null or empty id returns null without querying. Otherwise it looks up a single map service
     * by that one id.
     */
    fun ConfigDatabase.queryMapService(mapServiceId: String?): MapService? {
        if (!mapServiceId.isNullOrEmpty()) {
            return mapServiceQueries.selectByIds(listOf(mapServiceId)).safeExecuteAsOneOrNull()
        } else {
            return null
        }
    }

    /**
     * Collects the domain item types allowed under a parent type for one attribute. Map layer rows
     * take priority; only when none exist does it fall back to the parent type's own
     * child_domain_item_type_id. With neither source, the result is an empty set.
     */
    fun getChildDomainItemTypeIds(
        parentDomainItemTypeId: String,
        fieldTypeDomainItemsAttributeDefinitionId: String
    ): Set<String> {

        val childDomainItemTypeIds = mutableSetOf<String>()
        // associateBy keys the rows by compatible type id, so repeated ids collapse. For example,
        // layers X, X and Y give the set {X, Y}.
        val domainItemTypeMapLayers = configDatabase.domainItemTypeMapLayerQueries.findByTypeAttribute(
            baseTypeId = parentDomainItemTypeId,
            attributeId = fieldTypeDomainItemsAttributeDefinitionId
        ).executeAsList().associateBy { it.compatibleDomainItemTypeId }
        if (domainItemTypeMapLayers.isNotEmpty()) {
            childDomainItemTypeIds.addAll(
                domainItemTypeMapLayers.values.map {
                    // A null compatible id is added as an empty-string entry rather than skipped.
                    it.compatibleDomainItemTypeId ?: ""
                }
            )
        } else {
            // Fallback path: at most one child id, and only when the parent row exists and its
            // child id is non-null.
            configDatabase.domainItemTypeQueries.getById(parentDomainItemTypeId).safeExecuteAsOneOrNull()
                ?.let { domainItemTypeData ->
                    domainItemTypeData.child_domain_item_type_id?.also {
                        childDomainItemTypeIds.add(it)
                    }
                }
        }

        return childDomainItemTypeIds
    }

    /**
     * Compares against the same literal short code that findPelnetixApplication queries by.
     */
    fun Application.isPelnetixModule(): Boolean {
        return shortCode == "CWM"
    }

    /**
     * Looks up the PLL feature by its numeric value rendered as a string. A missing row, or a null
     * isLicensed, reads as false.
     */
    fun isPermitLicensed(): Boolean = configDatabase.userAccount_LicensedFeatureQueries
        .findByLicensedFeatureId(licensedFeatureId = LicensedFeature.PLL.value.toString())
        .executeAsOneOrNull()?.isLicensed ?: false

    /**
     * A null userId returns false without querying. Otherwise the lookup uses only the Storeroom
     * feature id, the same way isPermitLicensed does.
     */
    fun isStoreroomLicensed(userId: String?): Boolean {
        if (userId == null) return false
        return configDatabase.userAccount_LicensedFeatureQueries
            .findByLicensedFeatureId(
                licensedFeatureId = LicensedFeature.Storeroom.value.toString()
            )
            .executeAsOneOrNull()?.isLicensed ?: false
    }

    /**
     * Flattens case labels into hierarchy rows under the case classification type id. The
     * description uses labelText unless it is null or empty, in which case it uses
     * labelDescription. Label and parent ids are stored as strings.
     */
    fun ConfigDatabase.insertCaseLabelTree(businessCaseLabelItems: Collection<BusinessCaseLabelItemBase>) {
        domainItemTypeHierarchyQueries.transaction {
            businessCaseLabelItems.forEach { item ->
                domainItemTypeHierarchyQueries.insert(
                    DomainItemTypeHierarchy(
                        typeId = CaseConfigurations.caseClassificationId,
                        description = if (item.labelText.isNullOrEmpty()) item.labelDescription else item.labelText,
                        id = item.labelId.toString(),
                        parentId = item.parentId.toString()
                    )
                )
            }
        }
    }

    /**
     * Flattens problem nodes into hierarchy rows under the service request classification type id.
     * The description falls back to nodeName when description is null or empty.
     */
    fun ConfigDatabase.insertServiceRequestProblemNodes(problemNodes: Collection<ProblemNode>) {
        domainItemTypeHierarchyQueries.transaction {
            problemNodes.forEach { node ->
                if (node.cancel == false)
                    domainItemTypeHierarchyQueries.insert(
                        DomainItemTypeHierarchy(
                            typeId = ServiceRequestConfigurations.serviceRequestClassificationId,
                            description = if (node.description.isNullOrEmpty()) node.nodeName else node.description,
                            id = node.nodeSid.toString(),
                            parentId = node.parentSid.toString()
                        )
                    )
            }
        }
    }
}
