/*
 * Refreshes stored domain item classifications by re-fetching every stored id from the remote
 * service. It then writes the returned classifications, their default actions and their roles into
 * the chosen config database. fetchAndStoreDomainItemClassifications picks the main or temp
 * database and hands each result to insertDomainItemClassificationTree. That method first follows
 * related classifications recursively, then writes action, action-role and classification-role
 * link rows. The same db instance is passed through every call, so one run writes to only one
 * database.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.sync.unitysync.config.QuickActionsChildDomainItemConfig
import com.welvavex.data.sync.unitysync.config.QuickActionsDomainItemConfig
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.UnityServiceInterface
import com.welvavex.unity.api.model.Action
import com.welvavex.unity.api.model.DomainItemClassification.Role
import com.welvavex.unity.api.model.UnityNodeAPIResponse
import org.koin.core.component.KoinComponent
import tables.action.Action_Role
import tables.domain.DomainItemClassification
import tables.domain.DomainItemClassification_Action
import tables.domain.Domain_Item_Classification_Role
import com.welvavex.unity.api.model.DomainItemClassification as DomainItemClassificationModel

class DomainItemClassificationsSync(private val unityService: UnityServiceInterface) : KoinComponent, DbClient {

    /**
     * Two separately injected databases; the "temp" qualifier selects the second one, and the
     * tempDb flag chooses which one a sync writes to.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val configTempDatabase: ConfigDatabase by injectDB("temp")

    suspend fun fetchAndStoreDomainItemClassifications(tempDb: Boolean) {

        val db = if (tempDb) configTempDatabase else configDatabase

        // Only ids already present in the database are refreshed, and the one dummy
        // form-definition id is left out of the request.
        val domainItemClassificationIds = db
            .domainItemClassificationQueries
            .selectAll()
            .executeAsList()
            .filter { it.id != "unity_dummy_form_definition_domain_item_type_classification_id" }
            .map { it.id }

        // The ids are sent as the list's toString form, so two ids a and b go out as "[a, b]".
        val response = unityService
            .getDomainItemClassificationByIds(domainItemClassificationIds.toString())

        val domainItemClassifications = response.data
        // Roles and default actions come from the response's linked section and are applied to
        // every classification in that response, not matched to individual classifications.
        val roles = response.linked?.roles?.models?.values
        val defaultActions = response.linked?.defaultActions?.models?.values

        domainItemClassifications
            ?.forEach { domainItemClassification ->
                insertDomainItemClassificationTree(domainItemClassification, db, defaultActions, roles)
            }
    }

    private suspend fun insertDomainItemClassificationTree(
        domainItemClassification: DomainItemClassificationModel,
        db: ConfigDatabase,
        defaultActions: Collection<Action>?,
        roles: Collection<Role>?
    ) {
        val domainItemClassificationId = domainItemClassification.id
        info("Retrieving DomainItemClassification: $domainItemClassificationId")

        /**
         * Fetch and insert the related classifications of this domainItemClassification
         */
        fetchAndInsertRelatedClassifications(
            domainItemClassification = domainItemClassification,
            db = db,
        )

        /**
         * Storing all the action element and its role
         */
        defaultActions?.forEach { action ->
            insertActions(db, action)
            // Every action in the linked set is linked to this classification, so 3 actions and 2
            // classifications in one response give 6 link rows.
            insertDomainItemClassificationAction(db, action.id, domainItemClassificationId)
            // Every linked role is attached to every action, giving one row per action and role
            // pair.
            insertActionRole(roles, db, action)
        }

        insertDomainItemClassificationRole(roles, db, domainItemClassificationId)
    }

    private suspend fun fetchAndInsertRelatedClassifications(
        domainItemClassification: DomainItemClassificationModel,
        db: ConfigDatabase,
    ) {
        val relatedClassificationIds = domainItemClassification.relatedClassifications
        if (relatedClassificationIds.isNullOrEmpty()) return

        // Nothing is fetched once any related classification is already stored
        relatedClassificationIds?.forEach { relatedId ->
            val relatedClassification = DatabaseUtil.safeExecuteAsOneOrNull(
                db.domainItemClassificationQueries.findById(relatedId.toString())
            )

            if (relatedClassification != null) {
                return
            }
        }

        // This is reached only when none of the related ids was found locally, and all of them are
        // fetched in one request.
        val relatedNodeAPIResponse = unityService.getDomainItemClassificationByIds(
            relatedClassificationIds.toString()
        )

        val relatedDomainItemClassifications = relatedNodeAPIResponse.data
        val roles = relatedNodeAPIResponse.linked?.roles?.models?.values
        val defaultActions = relatedNodeAPIResponse.linked?.defaultActions?.models?.values

        // The related rows are inserted before recursing, so if the tree leads back to one of
        // them, findById finds it and the recursion stops there.
        insertRelatedClassifications(
            relatedDomainItemClassificationResponse = relatedNodeAPIResponse,
            db = db,
        )

        relatedDomainItemClassifications?.forEach { relatedClassification ->
            insertDomainItemClassificationTree(relatedClassification, db, defaultActions, roles)
        }
    }

    /**
     * Each returned model becomes one table row; shortCode fills two columns and also decides
     * which quick-actions config is stored.
     */
    private fun insertRelatedClassifications(
        relatedDomainItemClassificationResponse: UnityNodeAPIResponse<DomainItemClassificationModel>?,
        db: ConfigDatabase,
    ) =   relatedDomainItemClassificationResponse?.data.orEmpty().forEach { domainItemClassification ->
        db.domainItemClassificationQueries.insertInto(
            DomainItemClassification(
                domainItemClassification.alias,
                domainItemClassification.formDefinition?.toString(),
                domainItemClassification.icon?.toLong(),
                domainItemClassification.id.toString(),
                domainItemClassification.manualCreationAllowed,
                domainItemClassification.pluralAlias,
                domainItemClassification.shortCode,
                domainItemClassification.version?.toLong(),
                null,
                domainItemClassification.shortCode,
                if (domainItemClassification.shortCode == "WOC"){
                    // Only the short code "WOC" gets the child quick-actions config; any other
                    // code, including null, gets the default one.
                    QuickActionsChildDomainItemConfig.config
                }else {
                    QuickActionsDomainItemConfig.config
                },
                false
            )
        )
    }

    private fun insertActionRole(
        roles: Collection<Role>?,
        db: ConfigDatabase,
        action: Action
    ) {
        // A null roles collection writes nothing; each row stores the resolved role name, or null
        // when internalName is null.
        roles?.forEach { role ->
            db
                .action_RoleQueries
                .insertInto(
                    Action_Role(
                        action.id,
                        role.id.toString(),
                        role.internalName?.let { getActualRoleFromRoleText(it) }
                    )
                )
        }
    }

    private fun insertDomainItemClassificationAction(
        db: ConfigDatabase,
        actionId: String,
        domainItemClassificationId: Long
    ) {
        // The Long id is stored as its decimal text, the same form that
        // insertRelatedClassifications writes for classification ids.
        db
            .domainItemClassification_ActionQueries
            .insertInto(
                DomainItemClassification_Action(
                    actionId,
                    domainItemClassificationId.toString()
                )
            )
    }

    private fun insertActions(
        db: ConfigDatabase,
        action: Action
    ) {
        // Missing optional fields get fixed defaults: an empty description, "-1" as the target
        // status, singleFormOnly false and sort order 0.
        db.actionQueries.insertInto(
            tables.action.Action(
                action.id,
                action.description ?: "",
                action.toStatus ?: "-1",
                action.singleFormOnly ?: false,
                null,
                action.type,
                action.sortOrder?.toLong() ?: 0,
                null,
                false,
                false,
                false,
                false
            )
        )
    }

    private fun insertDomainItemClassificationRole(
        roles: Collection<Role>?,
        db: ConfigDatabase,
        domainItemClassificationId: Long
    ) {
        // One row is written per linked role for this classification, and a null collection writes
        // no rows.
        roles?.forEach { role ->

            db
                .domain_Item_Classification_RoleQueries
                .insertInto(
                    Domain_Item_Classification_Role(
                        domainItemClassificationId.toString(),
                        role.id,
                        role.internalName?.let { getActualRoleFromRoleText(it) }
                    )
                )
        }
    }

    /**
     * roleName is a comma-separated list of roles.
     * Picks the last role other than the default ROLE_USER
     */
    private fun getActualRoleFromRoleText(roleName: String): String {
        var actualRole = roleName

        // A name without a comma is returned unchanged, even when it is ROLE_USER.
        if ((actualRole.isNotEmpty() && actualRole.contains(","))) {
            // Trailing empty entries from a final comma are dropped, and the loop keeps
            // overwriting, so "ROLE_USER,ROLE_ADMIN,ROLE_EDIT" yields ROLE_EDIT.
            roleName.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach { role ->
                if (!role.equals("ROLE_USER",true)) {
                    actualRole = role
                }
            }
        }
        return actualRole
    }
}
