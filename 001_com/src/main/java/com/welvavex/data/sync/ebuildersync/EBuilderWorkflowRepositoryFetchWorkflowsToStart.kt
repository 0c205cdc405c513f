/*
 * Syncs the workflow types that a user may start in a project into the local config database. It
 * fetches the types from the remote API and loads the stored classifications, domain item types
 * and application links. From these it works out which rows are new and which stored types need a
 * fresh name and creation flag, then passes everything to saveWorkflowData. Each load is awaited
 * in turn, but the classification update and the final save are launched on the given scope
 * without waiting, so the function can return before anything is written.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.createDomainItemType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowType
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.FormDefinitionDomainItemStatusType

internal suspend fun EBuilderWorkflowRepository.fetchWorkflowsToStart(scope: CoroutineScope) {
    // If the user, project or API is missing, the function returns without loading or saving
    // anything.
    val userId = credentialsService.userId ?: return
    val projectId = credentialsService.projectId ?: return
    val api = ebuilderApi ?: return

    val workflowTypes = try {
        api.workflow.getWorkflowTypes(userId, projectId)
    } catch (e: Exception) {
        // A cancellation is rethrown so that it stops the coroutine instead of being logged as a
        // load failure.
        if (e is CancellationException) throw e
        errorLog("Failed to load workflow types", e)
        // On failure the list of types is empty, so every derived collection is empty too, but the
        // stored data is still loaded and the save is still launched.
        arrayOf<WorkflowType>()
    }
        .filter { it.canCreateNew && it.workflowSubModuleType != 1 }

    val existingClassifications = scope.async {
        loadExistingClassifications(projectId)
    }.await()
    val existingClassificationsMap = existingClassifications.associateBy { it.id }

    val newClassifications = workflowTypes.filter {
        !existingClassificationsMap.containsKey(it.uniqueId(projectId))
    }.map {
        // The creation flag reduces to not being a cost workflow, since the filter above already
        // requires canCreateNew; for example, a cost workflow gets false.
        it.toDomainClassification(
            "EBUILDER_CORE_FORM_DEFINITION",
            it.canCreateNew && !it.isCostWorkflow,
            projectId
        )
    }

    // Runs alongside the rest of this function and is not awaited.
    scope.launch {
        launchClassificationUpdate(workflowTypes, existingClassificationsMap, projectId)
    }

    val existingDomainItemTypes = scope.async {
        loadExistingDomainItemTypes(workflowTypes, projectId)
    }.await()
    val existingDomainItemTypesMap = existingDomainItemTypes.associateBy { it._id }.toMutableMap()

    val newWorkflowTypes = workflowTypes.filter {
        existingDomainItemTypesMap.values.none { domainItemTypes -> domainItemTypes._id == it.uniqueId(projectId) }
    }
    // Each new type gets a fresh form definition, keyed by its guid-formatted unique id; the value
    // type is nullable so that the null entries from the next step can be merged in.
    val formDefinitions = newWorkflowTypes.associate<WorkflowType, String, FormDefinition?> {
        it.uniqueId(projectId).guidFormat() to newFormDefinition()
    }.toMutableMap()

    // Existing types get a new create form definition only when none is stored yet
    val newCreateFormDefinitions =
        existingDomainItemTypesMap.values.associate { f ->
            val existingFormDefinition =
                DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.formDefinitionDomainItemStatusTypeQueries
                        .getFormDefinitionByDomainItemStatusAndTypeId(
                            SharedRes.strings.create_status.text(), f._id,
                            true
                        )
                )
            // A null value marks a type that already has a stored create-status form definition;
            // the key is still added to formDefinitions.
            f._id to if (existingFormDefinition == null) {
                newFormDefinition()
            } else {
                null
            }
        }
    formDefinitions += newCreateFormDefinitions.toMap()

    // Only replaces the values under keys already in the map, taking the name and creation flag
    // from the matching remote type; stored types with no remote match keep their values.
    for (f in existingDomainItemTypesMap.values) {
        val domainItemType = workflowTypes.firstOrNull { it.uniqueId(projectId) == f._id }
        if (domainItemType != null) {
            existingDomainItemTypesMap[f._id] =
                f.copy(name = domainItemType.name, canCreateNew = domainItemType.canCreateNew && !domainItemType.isCostWorkflow)
        }
    }

    val newDomainItemTypes = newWorkflowTypes.map {
        createDomainItemType(
            id = it.uniqueId(projectId),
            name = it.name,
            domainItemStatusType = SharedRes.strings.create_status.text(),
            project = projectId,
            domainItemClassification = "",
            workflowTypeId = it.uniqueId(projectId),
            domainItemStatusTypeId = it.uniqueId(projectId),
            creation = it.canCreateNew && !it.isCostWorkflow
        )
    }
        .associateBy { it._id }

    // mapNotNull drops any new type that has no form definition under its guid-formatted id.
    val newFormDefinitionDomainItemStatusTypes = newWorkflowTypes.mapNotNull {
        val formDefinitionId = formDefinitions[it.uniqueId(projectId).guidFormat()]
        if (formDefinitionId != null) {
            FormDefinitionDomainItemStatusType(
                formDefinitionId = formDefinitionId._id,
                domainItemStatusType = SharedRes.strings.create_status.text(),
                domainItemTypeId = it.uniqueId(projectId).guidFormat(),
                forLocalOnly = true
            )
        } else {
            null
        }
    }.toMutableList()

    val existingFormDefinitionDomainItemStatusType =
        existingDomainItemTypesMap.values.mapNotNull { f ->
            val existingCreateFormDefinition = formDefinitions[f._id]
            // A non-null entry means a definition was created for this stored type above, so it
            // gets a create-status link to that definition.
            if (existingCreateFormDefinition != null) {
                FormDefinitionDomainItemStatusType(
                    formDefinitionId = newCreateFormDefinitions[f._id]?._id
                        ?: "",
                    domainItemStatusType = SharedRes.strings.create_status.text(),
                    domainItemTypeId = f._id,
                    forLocalOnly = true
                )
            } else {
                null
            }
        }
    newFormDefinitionDomainItemStatusTypes.addAll(existingFormDefinitionDomainItemStatusType)

    val existingApplicationDomainItemType = scope.async {
        loadExistingApplicationDomainItemTypes(projectId, userId)
    }.await()
    val existingApplicationDomainItemTypeMap =
        existingApplicationDomainItemType.associateBy { it.domainitemtype_id }

    // Both new and stored types are linked to the user's application, unless a link for that
    // domain item type id already exists.
    val applicationDomainItemTypes = (newDomainItemTypes.values + existingDomainItemTypesMap.values)
        .filter { !existingApplicationDomainItemTypeMap.containsKey(it._id) }.map {
            Application_DomainItemType(
                projectId,
                it._id,
                userId,
                true
            )
        }

    // One module classification is built for every filtered workflow type, including those that
    // were already stored.
    val moduleClassifications = workflowTypes.map {
        Module_DomainItemClassification(
            project_id = projectId, id = it.uniqueId(projectId).guidFormat(),
            module = 1
        )
    }

    // The save runs in the background, so callers cannot rely on the data being written when this
    // function returns.
    scope.launch {
        saveWorkflowData(
            newClassifications,
            formDefinitions,
            newDomainItemTypes,
            existingDomainItemTypesMap,
            applicationDomainItemTypes,
            moduleClassifications,
            newFormDefinitionDomainItemStatusTypes,
        )
    }
}
