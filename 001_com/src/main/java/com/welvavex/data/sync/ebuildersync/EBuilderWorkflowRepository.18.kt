package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import tables.DomainItem
import tables.workflow.DomainItemType

class EBuilderWorkflowRepository(
    databaseFactory: DatabaseFactory,
    private val dispatcher: CoroutineDispatcher
) : DbClient by databaseFactory.getDb(),
    EBuilderWorkflowRepositoryInterface {

    /**
     * Builds WorkflowInstanceDetails from the domain item, its type, form, fields and display groups.
     * Returns a Triple of (details, domainItemType, domainItem) for use in subsequent steps.
     */
    @Suppress("LongParameterList")
    private suspend fun buildInstanceDetails(
        internalId: Long,
        action: String,
        actionSectionFiles: String?,
        commentDomainItemId: Long?,
        actionValues: List<Value>
    ): Triple<WorkflowInstanceDetails, DomainItemType, DomainItem> = withContext(dispatcher) {
        // Each table is loaded in its own async block and awaited before the next one starts
        val domainItemDeferred = async { loadDomainItem(internalId) }
        val domainItem = domainItemDeferred.await()
            ?: throw IllegalStateException("DomainItem with internalId $internalId not found")

        // This throws IllegalStateException before the type is loaded from a null
        // domainitemtype_id.
        checkNotNull(domainItem.domainitemtype_id) {
            "DomainItem with internalId $internalId does not have a domainitemtype_id"
        }

        val domainItemTypeDeferred = async { loadDomainItemType(domainItem) }
        val domainItemType = domainItemTypeDeferred.await()

        val formDefinitionDeferred = async { loadFormDefinition(domainItem) }
        val formDefinition = formDefinitionDeferred.await()
            ?: throw IllegalStateException("FormDefinition not found for DomainItem with internalId $internalId")

        val attributeDefinitionsDeferred = async { loadAttributeDefinitions(formDefinition) }
        val attributeDefinitions = attributeDefinitionsDeferred.await()

        val displayGroupsDeferred = async { loadDisplayGroups(formDefinition) }
        val displayGroups = displayGroupsDeferred.await()

        // The main section is the display group with the lowest sortorder. An empty group list
        // throws here. On equal sortorders, the first group in list order wins.
        val mainSectionDisplayGroup = displayGroups.minByOrNull { it.sortorder }
            ?: throw IllegalStateException(
                "Main section display group not found for FormDefinition with id ${formDefinition._id}"
            )

        // Attribute definitions without a display group are dropped. Groups with no fields get no
        // entry. A group id missing from displayGroups makes first() throw NoSuchElementException.
        val fieldsMap = attributeDefinitions
            .filter { it.attributeDisplayGroup != null }
            .groupBy { it.attributeDisplayGroup ?: "" }
            .entries
            .associate { entry -> displayGroups.first { it._id == entry.key } to entry.value }

        val externalId = domainItem.externalid
            ?: throw IllegalStateException("DomainItem with internalId $internalId does not have an externalid")

        val internalName = domainItemType.internal_name
            ?: throw IllegalStateException("DomainItemType with id ${domainItemType._id} does not have an internal_name")

        // This holds at most one entry. It is empty when the main group has no fields, and then
        // sections is built from an empty map.
        val mainSectionMap = fieldsMap.filterKeys { it._id == mainSectionDisplayGroup._id }
        val sectionsFieldsMap = fieldsMap.filterKeys { it._id != mainSectionDisplayGroup._id }
        // An external id equal to the internal id means no external instance id was assigned
        val instanceId = if (domainItem.internalid.toString() == externalId) "" else externalId
        // The process key is the last "---" separated part of the type's internal name
        val processKey = internalName.split("---").last()

        val sections = buildSections(mainSectionMap, domainItem)
        val customSections = buildSections(sectionsFieldsMap, domainItem)

        // When action is Comment, use values from COMMENT DomainItem; otherwise use passed actionValues
        val effectiveActionValues = when {
            // A "Comment" action with a null commentDomainItemId falls back to the passed
            // actionValues.
            action == "Comment" && commentDomainItemId != null ->
                buildCommentActionValues(commentDomainItemId) // commentDomainItemId is Long
            else -> actionValues
        }
        val moduleType = when {
            // Only the exact status id "Form" gives FORM. Any other value, including null, gives
            // PROCESS.
            domainItem.domainitemstatus_id == "Form" -> ModuleType.FORM
            else -> ModuleType.PROCESS
        }

        // Tabs are always empty here, and the note fields and ignoreAutoSaveAnnotation are always
        // null.
        val details = WorkflowInstanceDetails(
            workflowInstanceId = instanceId,
            workflowProcessKey = processKey,
            sections = sections,
            customSections = customSections,
            tabs = emptyList(),
            action = action,
            actionValues = effectiveActionValues,
            moduleType = moduleType,
            noteAssignee = null,
            noteSubject = null,
            ignoreAutoSaveAnnotation = null,
            actionSectionFiles = actionSectionFiles
        )
        // Callers read the Triple in the order (details, domainItemType, domainItem).
        Triple(details, domainItemType, domainItem)
    }
}
