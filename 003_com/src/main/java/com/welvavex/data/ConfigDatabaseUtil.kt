/*
 * Reads and writes the configuration tables through SQLDelight query objects: attribute
 * definitions, relationships, domain values, item types, templates, licensed features and
 * item-type hierarchies. Most functions are extensions on ConfigDatabase that run a batch of
 * inserts or deletes inside one transaction, so an exception partway through rolls the whole batch
 * back. The non-extension functions (getChildDomainItemTypeIds, isPermitLicensed and
 * isStoreroomLicensed) read the private configDatabase, which is resolved from the Koin session
 * scope. Label trees and service request problem nodes both become DomainItemTypeHierarchy rows,
 * and the two private mappers set each row's node type.
 */
package com.welvavex.data

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.TreeNodeType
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

object ConfigDatabaseUtil : DbClient {

    // Resolved from the session scope on access
    private val configDatabase: ConfigDatabase by Computed {
        // The database is looked up in the Koin scope with id SESSION_SCOPE, so that scope must be
        // open before any function here that reads configDatabase is called.
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    const val ACTION_GROUP_ID_FIELD_RELEVANT = "2"

    private const val DOMAIN_NAME_REFERENCE_VALUE_SEPARATOR = "_"

    /**
     * getDomainValue takes keytype as a Long, and its default of 0 matches the typeId of String
     * here.
     */
    enum class KeyType(val typeId: Int) {
        String(0), Long(1), Boolean(2)
    }

    /**
     * All rows are inserted in one transaction, so one failing insert undoes the whole collection
     * rather than leaving a partial set.
     */
    fun ConfigDatabase.insertAttributeDefinitions(attributes: Collection<AttributeDefinitionData>) {
        attributeDefinitionQueries.transaction {
            attributes.forEach {
                attributeDefinitionQueries.insertInto(it.toAttributeDefinition())
            }
        }
    }

    /**
     * This overload converts the data object with toAttributeDefinition before it runs the same
     * update as the AttributeDefinition overload below.
     */
    fun ConfigDatabase.updateAttributeDefinition(updatedAttribute: AttributeDefinitionData) =
        attributeDefinitionQueries.transaction {
            attributeDefinitionQueries.update(updatedAttribute.toAttributeDefinition())
        }

    fun ConfigDatabase.updateAttributeDefinition(updatedAttribute: AttributeDefinition) =
        attributeDefinitionQueries.transaction { attributeDefinitionQueries.update(updatedAttribute) }

    fun ConfigDatabase.deleteAttributeDefinitionsByIdsAndFormDefinitionId(
        parentAttributesIds: List<String>,
        formDefinitionId: String
    ) {
        // Deletes every attribute whose id is in the list and whose form definition matches, in
        // one transaction.
        attributeDefinitionQueries.transaction {
            attributeDefinitionQueries.deleteByAttributeIdsAndFormDefinitionId(
                parentAttributesIds,
                formDefinitionId
            )
        }
    }

    /**
     * Function fetches the attribute definition by column name and form definition id
     * @param columnName - column name
     * @param formdefinition - formdefinition id
     *
     * returns One Attribute if found
     * and returns null if not found
     */
    fun ConfigDatabase.findByColumnNameAndFormDefinitionId(
        columnName: String,
        formdefinition: String
    ): AttributeDefinition? {
        // The query may return several rows. The first in query order is returned, and an empty
        // result gives null.
        val attributeDefinitions: List<AttributeDefinition> =
            this.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(columnName, formdefinition)
                .executeAsList()
        return if (attributeDefinitions.isNotEmpty()) {
            attributeDefinitions.firstOrNull()
        } else {
            null
        }
    }

    fun ConfigDatabase.deleteAttributeDefinitionAndRelationshipByIds(
        attributeIds: Collection<String>,
        formDefinitionId: String
    ) {
        // Relationships are removed before the attributes, keyed only by parent attribute id, so
        // they go whatever their form definition. These two deletes are not wrapped in a
        // transaction, so each one runs as its own statement.
        relationshipQueries.deleteByParentAttributeDefinitionId(attributeIds)
        debug("Deleting Attributes by ids and FormDefinitionId - $formDefinitionId Id - $attributeIds")
        attributeDefinitionQueries.deleteByAttributeIdsAndFormDefinitionId(attributeIds, formDefinitionId)
    }

    fun ConfigDatabase.insertDomainValues(domainValues: List<DomainValue>) =
        domainValueQueries.transaction {
            // Each value is inserted inside one domainValueQueries transaction, so a failure rolls
            // back the whole list.
            domainValues.forEach { domainItem ->
                domainItem?.let { domainValueQueries.insertInto(it) }
            }
        }

    fun ConfigDatabase.deleteDomainValuesByDomainNames(domainNames: Collection<String>) {
        debug("Deleting DomainValues by DomainNames(ReferenceDataTable) - $domainNames")
        // Removes every domain value whose domain name is in the collection, without a
        // transaction. An empty collection deletes nothing.
        domainValueQueries.deleteByDomainNames(domainNames)
    }

    fun ConfigDatabase.insertApplicationDomainItemType(applicationDomainItemTypes: Collection<Application_DomainItemType>) =
        application_DomainItemTypeQueries.transaction {
            applicationDomainItemTypes.forEach { application_DomainItemTypeQueries.insertInto(it) }
        }

    fun ConfigDatabase.insertDomainItemTypes(domainItemTypes: Collection<DomainItemType>) {
        domainItemTypeQueries.transaction {
            // The ids are collected first so that existing status-type rows for these item types
            // are cleared before any reinsert. This lets the method be called again without
            // duplicating rows.
            val domainItemTypeIds = domainItemTypes.map { it._id }
            // This runs inside the transaction opened on domainItemTypeQueries, because the query
            // objects of one database share its driver.
            formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemType(domainItemTypeIds)
            // Each type gets exactly one status-type row: its form definition, a null status and
            // requiresUserAction true. For types A and B, the rows for [A, B] are deleted, then A
            // and its row are inserted, then B and its row. A null formdefinition throws and rolls
            // back the whole batch.
            for (domainItemType in domainItemTypes) {
                domainItemTypeQueries.insertInto(domainItemType)
                formDefinitionDomainItemStatusTypeQueries.insertInto(
                    FormDefinitionDomainItemStatusType(
                        formDefinitionId = domainItemType.formdefinition!!,
                        domainItemStatusId = null,
                        domainItemTypeId = domainItemType._id,
                        requiresUserAction = true
                    )
                )
            }
        }
    }

    /**
     * Bulk insert of RelationShips
     */
    fun ConfigDatabase.insertRelationShip(relationships: List<Relationship>) =
        relationshipQueries.transaction {
            // Rows are inserted one by one inside a single transaction, so a failure part way
            // leaves none of this batch stored.
            relationships.forEach { relationship ->
                relationshipQueries.insertInto(relationship)
            }
        }

    /**
     * Check if the given relationShip already exists
     *
     */
    fun ConfigDatabase.isRelationShipAlreadyExist(relationship: Relationship): Boolean {
        // The result is written from inside the transaction lambda, so it needs a var that lives
        // outside it. It becomes true when at least one row matches all four of parent id, parent
        // value, child id and child value.
        var isExist = false
        relationshipQueries.transaction {
            isExist = relationshipQueries.isAlreadyExist(
                relationship.parent_attributedefinition_id,
                relationship.parentvalue,
                relationship.child_attributedefinition_id,
                relationship.childvalue
            ).executeAsList().isNotEmpty()
        }
        return isExist
    }

    /**
     *
     * Delete RelationShips by Parent Attribute Definition IDs
     */
    fun ConfigDatabase.deleteRelationshipByParentAttributeDefinitionId(parentAttributesIds: List<String>) =
        relationshipQueries.transaction {
            // Removes every relationship whose parent attribute id is in the list.
            relationshipQueries.deleteByParentAttributeDefinitionId(parentAttributesIds)
        }

    /**
     * Delete RelationShips using Parent Attribute Definition ID
     */
    fun ConfigDatabase.deleteCostRelatedRelationships(relationships: List<Relationship>) {
        // Only the distinct parent ids are taken. Every relationship under those parents is
        // deleted, not just the ones passed in. For example, relationships with parents P1, P1 and
        // P2 lead to one delete for [P1, P2].
        val parentAttributesIds = relationships.map { it.parent_attributedefinition_id }.distinct()
        relationshipQueries.transaction {
            relationshipQueries.deleteByParentAttributeDefinitionId(parentAttributesIds)
        }
    }

    fun ConfigDatabase.insertAttributeDisplayGroup(displayGroups: Collection<AttributeDisplayGroup>) =
        attributeDisplayGroupQueries.transaction {
            // Display groups are inserted inside one transaction.
            displayGroups.forEach { attributeDisplayGroupQueries.insertInto(it) }
        }

    fun ConfigDatabase.insertFormDefinitions(formDefinitions: Collection<FormDefinition>) {
        formDefinitionQueries.transaction {
            // Form definitions are inserted inside one transaction.
            formDefinitions.forEach { formDefinitionQueries.insertInto(it) }
        }
    }

    fun ConfigDatabase.insertPelnetixBusinessLabels(businessCaseLabelItems: Collection<CWBusinessCaseLabel>) =
        cWBusinessCaseLabelQueries.transaction { businessCaseLabelItems.forEach { cWBusinessCaseLabelQueries.insert(it) } }

    fun ConfigDatabase.insertPelnetixInspectionTemplates(inspectionTemplates: Collection<CWInspectionTemplate>) =
        cWInspectionTemplateQueries.transaction { inspectionTemplates.forEach { cWInspectionTemplateQueries.insert(it) } }

    fun ConfigDatabase.insertPelnetixServiceRequestTemplates(serviceRequestTemplates: Collection<CWServiceRequestTemplate>) =
        cWServiceRequestTemplateQueries.transaction { serviceRequestTemplates.forEach { cWServiceRequestTemplateQueries.insert(it) } }

    fun ConfigDatabase.insertPelnetixViolationTypes(violationTypes: Collection<CWViolationType>) =
        cWViolationTypeQueries.transaction { violationTypes.forEach { cWViolationTypeQueries.insert(it) } }

    fun ConfigDatabase.insertActionDomainItemType(actionDomainItemTypes: Collection<Action_DomainItemType>) =
        action_DomainItemTypeQueries.transaction {
            // Action item-type links are inserted inside one transaction.
            actionDomainItemTypes.forEach {
                action_DomainItemTypeQueries.insertInto(it)
            }
        }

    /**
     * Only builds the DomainValue and stores nothing; callers pass the result to
     * insertDomainValues. The code becomes the value's id.
     */
    fun getDomainValue(
        domainName: String,
        code: String,
        description: String?,
        categoryValue: String? = null,
        sortOrder: Long = 0L,
        keytype: Long = 0L,
        applicationId: String? = null,
        values_json: ValuesJson? = null,
    ): DomainValue {
        // Built values are always active, with score 0.0. A null description is stored as
        // an empty string.
        return DomainValue(
            domainname = domainName,
            id = code,
            description = description.orEmpty(),
            categoryvalue = categoryValue,
            score = 0.0,
            sort_order = sortOrder,
            keytype = keytype,
            active = 1L,
            applicationId = applicationId,
            values_json = values_json
        )
    }

    /**
     * Find All CwInspectionTemplates
     * @return list of CWInspectionTemplate
     */
    fun ConfigDatabase.findAllCwInspectionTemplates(): List<CWInspectionTemplate> {
        // Returns every stored inspection template, or an empty list when there are none.
        return cWInspectionTemplateQueries.selectAll().executeAsList()
    }

    /**
     * Find All CwServiceRequestTemplates
     * @return list of CWServiceRequestTemplate
     */
    fun ConfigDatabase.findAllCwServiceRequestTemplates(): List<CWServiceRequestTemplate> {
        // Returns every stored service request template, or an empty list when there are none.
        return cWServiceRequestTemplateQueries.selectAll().executeAsList()
    }

    /**
     * Find Pelnetix Application using ShortCode
     * @return [Application?]
     */
    fun ConfigDatabase.findPelnetixApplication(): Application? {
        // The same short code is checked by isPelnetixModule, so both must change together. If
        // several applications match, the first is used.
        return applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE).executeAsList().firstOrNull()
    }

    /**
     * Insert List of [CW_WOTemplateBase]
     */
    fun ConfigDatabase.insertCwWoTemplateBase(workOrderTemplateBases: Collection<CW_WOTemplateBase>) {
        // Work order template bases are inserted inside one transaction.
        cW_WOTemplateBaseQueries.transaction { workOrderTemplateBases.forEach { cW_WOTemplateBaseQueries.insert(it) } }
    }

    fun ConfigDatabase.findByCodes(codes: List<String>): List<CWEntity> {
        // Returns the entities whose code is in the list. Codes that match nothing simply add no
        // rows.
        return cWEntityQueries.findByCodes(codes)
            .executeAsList()
    }

    /**
     * Insert List of [CWEntity]
     */
    fun ConfigDatabase.insertCWEntity(cwEntities: Collection<CWEntity>) {
        // Entities are inserted inside one transaction.
        cWEntityQueries.transaction { cwEntities.forEach { cWEntityQueries.insert(it) } }
    }

    /**
     * function consisting of list of [CWCustomField]
     * Insert to [ConfigDatabase]
     * CWCustomFields
     * @param customFields - list of [CWCustomField]
     */
    fun ConfigDatabase.insertCWCustomFields(customFields: Collection<CWCustomField>) {
        // Every custom field goes into a single transaction, so a failure leaves none of the batch
        // stored.
        cWCustomFieldQueries.transaction {
            customFields.forEach { customField ->
                cWCustomFieldQueries.insert(customField)
            }
        }
    }

    /**
     * function to Delete All CWCustomFields
     */
    fun ConfigDatabase.deleteAllCWCustomFields() {
        cWCustomFieldQueries.transaction {
            // Clears the whole custom field table. This is typically done before a full reload
            // through insertCWCustomFields.
            cWCustomFieldQueries.deleteAll()
        }
    }

    /**
     * function to Insert List of [DomainItemTypeMapLayer]
     * @param domainItemTypeMapLayers - list of [DomainItemTypeMapLayer]
     */
    fun ConfigDatabase.insertDomainItemTypeMapLayer(domainItemTypeMapLayers: List<DomainItemTypeMapLayer>) {
        // Map layers are inserted inside one transaction.
        domainItemTypeMapLayerQueries.transaction {
            domainItemTypeMapLayers.forEach {
                domainItemTypeMapLayerQueries.insert(it)
            }
        }
    }

    fun ConfigDatabase.insertPelnetixTemplateQuestions(templateQuestions: Collection<PelnetixTemplateQuestions>) =
        pelnetixTemplateQuestionsQueries.transaction {
            // Template questions are inserted inside one transaction.
            templateQuestions.forEach { pelnetixTemplateQuestionsQueries.insert(it) }
        }

    fun ConfigDatabase.findByTemplateIdAndQuestionId(
        templateId: String,
        questionId: String,
    ): List<PelnetixTemplateQuestions> {
        // Both ids are stored as numbers, so they are parsed with toLong, and a non-numeric string
        // throws NumberFormatException before the query runs.
        return pelnetixTemplateQuestionsQueries.findByTemplateIdAndQuestionId(
            templateId = templateId.toLong(),
            questionId = questionId.toLong(),
        ).executeAsList()
    }

    fun ConfigDatabase.queryMapService(mapServiceId: String?): MapService? {
        // A null or empty id returns null without touching the database. Otherwise the single id
        // is wrapped in a list for the multi-id select.
        return if (mapServiceId.isNullOrEmpty()) {
            null
        } else {
            mapServiceQueries.selectByIds(listOf(mapServiceId)).safeExecuteAsOneOrNull()
        }
    }

    fun getChildDomainItemTypeIds(
        parentDomainItemTypeId: String,
        fieldTypeDomainItemsAttributeDefinitionId: String
    ): Set<String> {
        val childDomainItemTypeIds: MutableSet<String> = mutableSetOf()

        // Map layers are looked up for the pair of parent item type and attribute definition.
        // These layers take priority over the item type's own child link.
        val domainItemTypeMapLayers =
            configDatabase.domainItemTypeMapLayerQueries.findByTypeAttribute(
                domainItemTypeId = parentDomainItemTypeId,
                attributeDefinitionId = fieldTypeDomainItemsAttributeDefinitionId,
            ).executeAsList()

        // Keying by compatible id drops duplicate layers. For example, layers with compatible ids
        // X, X and Y give the set {X, Y}.
        val layersById = domainItemTypeMapLayers.associateBy { it.compatibleDomainItemTypeId }

        if (layersById.isNotEmpty()) {
            layersById.values.forEach {
                childDomainItemTypeIds.add(it.compatibleDomainItemTypeId.orEmpty())
            }
        } else {
            // Used only when no layer matched: the parent item type's single child id is used. If
            // the type is missing or has no child, the set stays empty.
            configDatabase.domainItemTypeQueries.getById(parentDomainItemTypeId)
                .safeExecuteAsOneOrNull()?.child_domain_item_type_id
                ?.let { childDomainItemTypeIds.add(it) }
        }
        return childDomainItemTypeIds
    }

    /**
     * Checks if a given application is a pelnetix module
     */
    fun Application.isPelnetixModule(): Boolean = shortCode == PELNETIX_APP_SHORT_CODE

    /**
     *  Verify if Permit is Licensed or Not
     */
    fun isPermitLicensed(): Boolean {
        // The feature id is passed as the string form of the enum value. No row gives false.
        // executeAsOneOrNull throws if more than one row matches.
        return configDatabase.userAccount_LicensedFeatureQueries
            .findByLicensedFeatureId(LicensedFeature.PLL.value.toString())
            .executeAsOneOrNull()?.isLicensed ?: false
    }

    /**
     *  Verify if Storeroom is Licensed or Not
     */
    fun isStoreroomLicensed(userId: String?): Boolean {
        // userId is only checked for null. The licence lookup after it does not filter by the
        // user.
        return if (userId == null) {
            false
        } else {
            configDatabase.userAccount_LicensedFeatureQueries
                .findByLicensedFeatureId(LicensedFeature.Storeroom.value.toString())
                .executeAsOneOrNull()?.isLicensed ?: false
        }
    }

    fun ConfigDatabase.insertCaseLabelTree(businessCaseLabelItems: Collection<BusinessCaseLabelItemBase>) {
        // Every label in the collection is inserted in one transaction, under the case
        // classification id from CaseConfigurations.
        domainItemTypeHierarchyQueries.transaction {
            for (businessCaseLabel in businessCaseLabelItems) {
                // The description uses labelText when it is non-empty, otherwise labelDescription,
                // and the label id string when that is null. For example, labelText "" with
                // labelDescription null and labelId 7 gives "7". An empty labelDescription is kept
                // as it is.
                domainItemTypeHierarchyQueries.insert(
                    DomainItemTypeHierarchy(
                        domainItemClassificationId = CaseConfigurations.caseClassificationId,
                        description = businessCaseLabel.labelText.isNullOrEmpty()
                            .let { if (it) businessCaseLabel.labelDescription else businessCaseLabel.labelText }
                            ?: businessCaseLabel.labelId.toString(),
                        id = businessCaseLabel.labelId.toString(),
                        parentId = businessCaseLabel.parentId.toString(),
                        nodeType = caseLabelToDomainItemTypeHierarchyNodeType(businessCaseLabel).value
                    )
                )
            }
        }
    }

    /**
     * Only Node or Leaf is produced here, never Root. A null label or a null children list counts
     * as a Node.
     */
    private fun caseLabelToDomainItemTypeHierarchyNodeType(businessCaseLabel: BusinessCaseLabelItemBase?): DomainItemTypeHierarchyNodeType {
        return when {
            businessCaseLabel?.children == null -> DomainItemTypeHierarchyNodeType.Node
            // Only an empty, non-null children list marks a Leaf. Any label with at least one
            // child is a Node.
            businessCaseLabel.children!!.size == 0 -> DomainItemTypeHierarchyNodeType.Leaf
            else -> DomainItemTypeHierarchyNodeType.Node
        }
    }

    /**
     * The R, N and L tree types map to Root, Node and Leaf. A null or any other type falls back to
     * Node.
     */
    private fun problemNodeTypeToDomainItemTypeHierarchyNodeType(nodeType: TreeNodeType?): DomainItemTypeHierarchyNodeType {
        return when (nodeType) {
            TreeNodeType.R -> DomainItemTypeHierarchyNodeType.Root
            TreeNodeType.N -> DomainItemTypeHierarchyNodeType.Node
            TreeNodeType.L -> DomainItemTypeHierarchyNodeType.Leaf
            else -> DomainItemTypeHierarchyNodeType.Node
        }
    }

    /**
     * Bulk insert Service Request Problem Nodes
     */
    fun ConfigDatabase.insertServiceRequestProblemNodes(problemNodes: Collection<ProblemNode>) {
        // The problem nodes are written in one transaction under the service request
        // classification id.
        domainItemTypeHierarchyQueries.transaction {
            for (problemNode in problemNodes) {
                // Only nodes whose cancel is exactly false are stored, so cancelled nodes are
                // skipped, as is a null flag if the field allows one. The description falls back
                // from description to nodeName to the node id, in the same way as the case labels.
                if (problemNode.cancel == false) {
                    domainItemTypeHierarchyQueries.insert(
                        DomainItemTypeHierarchy(
                            domainItemClassificationId = ServiceRequestConfigurations.serviceRequestClassificationId,
                            description = problemNode.description.isNullOrEmpty()
                                .let { if (it) problemNode.nodeName else problemNode.description }
                                ?: problemNode.nodeSid.toString(),
                            id = problemNode.nodeSid.toString(),
                            parentId = problemNode.parentSid.toString(),
                            nodeType = problemNodeTypeToDomainItemTypeHierarchyNodeType(problemNode.nodeType).value
                        )
                    )
                }
            }
        }
    }
}
