package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.repository.attributedefinition.toAttributeDefinitionData
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import tables.DomainItem

@Suppress("LongParameterList")
class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
) : DbClient, EBuilderWorkflowRepositoryInterface {

    override suspend fun handleChildDomainItems(internalId: Long): List<Value> {
        // With no parent row, an empty list is returned and no children are handled.
        val parentDomainItem = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOneOrNull() ?: return emptyList()
        val childDomainItems = workDatabase.domainItemQueries.findChildrenByDomainItemId(internalId).executeAsList()
            .filter { it.sync_status == "UNSYNCED" }
        val domainItem = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsOneOrNull()
        // The destination folder comes from the attachments attribute of the parent's form definition,
        // then from the domain item's extras, then from the project root folder.
        val destinationFolder = withContext(Dispatchers.IO) {
            async { findFormDefinition(parentDomainItem) }.await()?.let { formDefinition ->
            val attributeDefinitionConfig = configDatabase.attributeDefinitionQueries.findByFormDefinitionId(formDefinition._id).executeAsList()
                .first {
                    it.columnName == "attachments"
                }.toAttributeDefinitionData().config
            // A null destinationFolderId also falls back to the extras.
            attributeDefinitionConfig?.destinationFolderId
            }
        } ?: (domainItem?.extras ?: credentialsService.projectRootFolderId ?: return emptyList())

        // Children without an action type are comments, the rest are actions.
        val categoryOfDomains = childDomainItems.groupBy {
            return@groupBy DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.action_DomainItemTypeQueries.findByActionId(
                    it.domainitemtype_id,
                ),
            ) != null
        }
        val actions = categoryOfDomains[true].orEmpty()
        val comments = categoryOfDomains[false].orEmpty()
        comments.map {
            handleComments(
                comment = it,
                internalId = internalId,
                destinationFolder = destinationFolder,
            )
        }
        // Only the first action child is used. Its row is deleted before its values are built, and
        // any other action children are left in place.
        return actions.firstOrNull()?.let {  actionDomainItem ->
            workDatabase.domainItemQueries.deleteById(actionDomainItem.internalid)
            makeActionValues(actionDomainItem)
        } ?: emptyList()
    }
}
