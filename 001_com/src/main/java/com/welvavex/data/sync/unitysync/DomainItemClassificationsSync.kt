/*
 * Pulls domain item classifications from the Unity service for the ids already stored in a config
 * database, then writes their related classifications, default actions, action roles and
 * classification roles into that same database. The public entry point picks either the session
 * database or the temp database and requests all local ids in one call. It then walks each
 * returned item through insertDomainItemClassificationTree. That method first resolves related
 * classifications, which can make another service call and recurse back into itself, and only then
 * stores actions and roles. Roles and default actions come from the response's linked section, so
 * every item in one response is paired with the same sets.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.sync.unitysync.config.QuickActionsChildDomainItemConfig
import com.welvavex.data.sync.unitysync.config.QuickActionsDomainItemConfig
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.model.Action
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.named
import tables.action.Action_Role
import tables.domain.DomainItemClassification
import tables.domain.DomainItemClassification_Action
import tables.domain.Domain_Item_Classification_Role

class DomainItemClassificationsSync(private val unityService: UnityServiceInterface) : KoinComponent, DbClient {

    /**
     * Resolved from the Koin scope with id "SESSION_SCOPE", so that scope has to exist before
     * either database is first read.
     */
    private val configDatabase by Computed<ConfigDatabase> {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }
    /**
     * Same scope, but resolved under the "temp" qualifier, giving a separate ConfigDatabase that
     * callers select with tempDb = true.
     */
    private val configTempDatabase by Computed<ConfigDatabase> {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(named("temp"))
    }

    suspend fun fetchAndStoreDomainItemClassifications(tempDb: Boolean) {
        // All reads and writes below go to this one database, so a temp sync never touches the
        // session database.
        val configDb = if (tempDb) configTempDatabase else configDatabase
        // Only ids already stored locally are requested, with the placeholder id filtered out.
        // With an empty table, the request still goes out with an empty list.
        val allDomainItemClassification = configDb.domainItemClassificationQueries.selectAll().executeAsList().filter {
            it.id != "unity_dummy_form_definition_domain_item_type_classification_id"
        }.map {
            it.id
        }
        // The ids are sent as the Kotlin list's toString form, for example "[a, b]".
        val domainItemClassificationResponse = unityService.getDomainItemClassificationByIds(allDomainItemClassification.toString())
        val domainItemClassificationList = domainItemClassificationResponse.data
        // Both collections are null when the linked section or its models are absent, and the
        // forEach calls below then do nothing.
        val domainItemClassificationRoles: Collection<com.welvavex.unity.api.model.DomainItemClassification.Role>? = domainItemClassificationResponse.linked?.roles?.models?.values
        val defaultDomainItemClassificationActions: Collection<Action>? = domainItemClassificationResponse.linked?.defaultActions?.models?.values

        domainItemClassificationList?.forEach { item ->
            insertDomainItemClassificationTree(item, configDb, defaultDomainItemClassificationActions, domainItemClassificationRoles)
        }
    }

    private suspend fun insertDomainItemClassificationTree(
        item: com.welvavex.unity.api.model.DomainItemClassification,
        configDb: ConfigDatabase,
        defaultDomainItemClassificationActions: Collection<Action>?,
        domainItemClassificationRoles: Collection<com.welvavex.unity.api.model.DomainItemClassification.Role>?
    ) {
        val itemId = item.id
        info("Retrieving DomainItemClassification: $itemId")
        // Related classifications are stored before this item's own actions and roles. Because of
        // the recursion, a whole related subtree is written before the caller continues.
        fetchAndInsertRelatedClassifications(item, configDb)
        // For each action, the action row is written before its link row and its role rows, so
        // those rows refer to an action that is already stored.
        defaultDomainItemClassificationActions?.forEach { action ->
            insertActions(configDb, action)
            insertDomainItemClassificationAction(configDb, action.id, itemId)
            insertActionRole(domainItemClassificationRoles, configDb, action)
        }
        // Runs even when there are no default actions. Each role in the response's linked set is
        // attached to this item.
        insertDomainItemClassificationRole(domainItemClassificationRoles, configDb, itemId)
    }

    // Skips fetching as soon as any related classification is already stored locally.
    private suspend fun fetchAndInsertRelatedClassifications(
        item: com.welvavex.unity.api.model.DomainItemClassification,
        configDb: ConfigDatabase
    ) {
        // A null or empty list ends the recursion here, without a service call.
        if (item.relatedClassifications.isNullOrEmpty()) return
        item.relatedClassifications?.forEach { id ->
            val dic = with(DatabaseUtil) {
                configDb.domainItemClassificationQueries.findById(id.toString())
                    .safeExecuteAsOneOrNull()
            }
            if (dic != null) return
        }
        // The related ids are sent in the same list toString form used by the top-level request.
        val relationalDomainItemClassificationResponse = unityService.getDomainItemClassificationByIds(item.relatedClassifications.toString())
        val relationalDomainItemClassificationList = relationalDomainItemClassificationResponse.data
        val domainItemClassificationRoles: Collection<com.welvavex.unity.api.model.DomainItemClassification.Role>? = relationalDomainItemClassificationResponse.linked?.roles?.models?.values
        val defaultDomainItemClassificationActions: Collection<Action>? = relationalDomainItemClassificationResponse.linked?.defaultActions?.models?.values
        // Related classifications are written as rows first, before any are walked. This way, a
        // recursive findById check can find these new rows and stop.
        insertRelatedClassifications(relationalDomainItemClassificationResponse, configDb)
        // Each related item re-enters the tree walk with this response's own linked actions and
        // roles, not the caller's.
        relationalDomainItemClassificationList?.forEach { domainClassId ->
            insertDomainItemClassificationTree(
                domainClassId,
                configDb,
                defaultDomainItemClassificationActions,
                domainItemClassificationRoles
            )
        }
    }

    private fun insertRelatedClassifications(
        relationalDomainItemClassificationResponse: UnityNodeAPIResponse<com.welvavex.unity.api.model.DomainItemClassification>?,
        configDb: ConfigDatabase
    ) {
        // The ninth positional argument is null and the last is false for every inserted row.
        relationalDomainItemClassificationResponse?.data?.forEach { it ->
            configDb.domainItemClassificationQueries.insertInto(
                DomainItemClassification(
                    alias = it.alias,
                    formDefinition = it.formDefinition?.toString(),
                    icon = it.icon?.toLong(),
                    id = it.id.toString(),
                    manualCreationAllowed = it.manualCreationAllowed,
                    pluralAlias = it.pluralAlias,
                    shortCode = it.shortCode,
                    version = it.version?.toLong(),
                    null,
                    externalId = it.shortCode,
                    quickActionsConfig = if (it.shortCode == "WOC") {
                        // Rows with shortCode "WOC" get the child quick-actions config; all other
                        // short codes get the standard one.
                        QuickActionsChildDomainItemConfig.config
                    } else {
                        QuickActionsDomainItemConfig.config
                    },
                    false
                )
            )
        }
    }

    private fun insertActionRole(
        domainItemClassificationRoles: Collection<com.welvavex.unity.api.model.DomainItemClassification.Role>?,
        configDb: ConfigDatabase,
        action: Action
    ) {
        // Each role in the collection produces one Action_Role row for this action. With a null
        // collection, no rows are written.
        domainItemClassificationRoles?.forEach { role ->
            configDb.action_RoleQueries.insertInto(
                Action_Role(
                    actionId = action.id.toString(),
                    roleId = role.id.toString(),
                    role = getActualRoleFromRoleText(role.internalName)
                )
            )
        }
    }

    private fun insertDomainItemClassificationAction(
        configDb: ConfigDatabase,
        actionId: Long,
        itemId: Long
    ) {
        // Both ids are Long in the API model and are stored as their decimal strings.
        configDb.domainItemClassification_ActionQueries.insertInto(
            DomainItemClassification_Action(
                actionId = actionId.toString(),
                domainItemClassificationId = itemId.toString()
            )
        )
    }

    private fun insertActions(
        configDb: ConfigDatabase,
        action: Action
    ) {
        // Fields the API model does not supply are filled with fixed values. fromStatusId and
        // iconUrl are null, requiresPassword and commentRequired are false, and a missing
        // sortOrder or singleFormOnly becomes 0 or false.
        configDb.actionQueries.insertInto(
            tables.action.Action(
                id = action.id.toString(),
                description = action.description.orEmpty(),
                toStatusId = action.toStatusId.toString(),
                singleFormOnly = action.singleFormOnly ?: false,
                fromStatusId = null,
                type = action.type,
                sortOrder = action.sortOrder?.toLong() ?: 0L,
                iconUrl = null,
                requiresPassword = false,
                commentRequired = false
            )
        )
    }

    private fun insertDomainItemClassificationRole(
        domainItemClassificationRoles: Collection<com.welvavex.unity.api.model.DomainItemClassification.Role>?,
        configDb: ConfigDatabase,
        itemId: Long
    ) {
        // Unlike insertActionRole, roleId is passed here as it arrives from the model, without
        // toString.
        domainItemClassificationRoles?.forEach {
            configDb.domain_Item_Classification_RoleQueries.insertInto(
                Domain_Item_Classification_Role(
                    domainItemClassificationId = itemId.toString(),
                    roleId = it.id,
                    role = getActualRoleFromRoleText(it.internalName)
                )
            )
        }
    }

    // For a comma-separated role list, picks the last entry that isn't ROLE_USER.
    private fun getActualRoleFromRoleText(roleName: String?): String? {
        // Null, empty or single-entry input is returned unchanged.
        var actualRoleName = roleName
        if (!roleName.isNullOrEmpty() && roleName.contains(",")) {
            // Trailing empty entries are dropped and entries are not trimmed. For
            // "ROLE_USER,ROLE_ADMIN," the result is ROLE_ADMIN. For "ROLE_USER, ROLE_X" it is "
            // ROLE_X", with the leading space kept.
            val roleNames = roleName.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            roleNames.forEach { role ->
                if (!role.equals("ROLE_USER", ignoreCase = true)) {
                    actualRoleName = role
                }
            }
        }
        // If every entry is ROLE_USER (the comparison ignores case), no assignment happens and the
        // full original string is returned. For example, "ROLE_USER,role_user" comes back as is.
        return actualRoleName
    }
}
