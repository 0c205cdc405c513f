/*
 * Seeds the local configuration database with what the app needs to handle case violations as a
 * domain item. That is a classification, a domain item type, and a form definition with its card,
 * sort and filter settings. It also covers the links to the module application and the form's
 * display group and attributes. The three fixed ids in the companion object tie these records
 * together. Each insert method first checks whether its data is already present and skips building
 * its records if so, which lets the methods run repeatedly.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil.insertApplicationDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDefinitions
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDisplayGroup
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.CaseViolationAllAttributes
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseViolationCardConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseViolationFilterConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseViolationSortConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsCaseViolationDomainItemConfig
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition
import tables.workflow.DomainItemType
import tables.workflow.FormDefinitionDomainItemStatusType

class CaseViolationConfigurations(
    private val configCache: ConfigCacheInterface, private val credentialsService: CredentialsServiceInterface
) : CaseViolationConfigurationsInterface, DbClient {
    /**
     * Fixed negative ids shared by the classification, domain item type and form definition rows.
     * The form id is also the one the attributes and display group are attached to, so every
     * record must use these same values.
     */
    companion object {
        val caseViolationClassificationId = "-6030"
        val caseViolationDomainItemTypeId = "-6031"
        val caseViolationFormDefinitionId = "-6032"
    }

    /**
     * Collects the display groups and the flattened attribute lists from
     * CaseViolationAttributeDefinitions, then writes both to the configuration database.
     */
    override fun insertDisplayGroupAndAttributes(configDatabase: ConfigDatabase) {
        val displayGroups = mutableListOf<AttributeDisplayGroup>()
        val attributes = mutableListOf<AttributeDefinitionData>()
        val formID = caseViolationFormDefinitionId
        // When the cache reports that the form already has the names in
        // CaseViolationAllAttributes, nothing is built and both lists stay empty. The insert calls
        // below still run in that case, with empty lists.
        if (!configCache.isFormAttributeExists(formID, CaseViolationAllAttributes.values().map { it.name })) {
            CaseViolationAttributeDefinitions.createDisplayGroupsAndAttributes(formID).forEach { (group, groupMap) ->
                val groupAttributes = groupMap.values.flatten()
                displayGroups.add(group)
                attributes.addAll(groupAttributes)
            }
        }
        configDatabase.insertAttributeDisplayGroup(displayGroups)
        configDatabase.insertAttributeDefinitions(attributes)
    }

    /**
     * Writes the classification and all of its related rows, but only if no CWCV classification
     * exists yet.
     */
    override fun insertDomainItemClassification(configDatabase: ConfigDatabase) {
        // If no module application exists for the Pelnetix short code, the id falls back to "-1",
        // and the link rows built below carry that value.
        val applicationId = configDatabase.applicationQueries.findModuleApplication(
            PELNETIX_APP_SHORT_CODE
        ).executeAsOneOrNull()?.id ?: "-1"
        val oldPelnetixClassification = configDatabase.domainItemClassificationQueries.findByShortCodeFromUnityServer(
            ShortCodes.CWCV.shortCode
        ).executeAsOneOrNull()
        // A classification already stored under the CWCV short code means this setup has run
        // before. Returning here keeps its rows from being inserted twice.
        oldPelnetixClassification?.run {
            return
        }
        info("Inserting Case Violation classification and related configuration")
        val caseVioDomainItemClass = DomainItemClassification(
            PelnetixClassifications.CASE_VIOLATION.value,
            caseViolationFormDefinitionId,
            null,
            caseViolationClassificationId,
            false,
            null,
            ShortCodes.CWCV.shortCode,
            null,
            "CATEGORY_TYPE - SOFT",
            DisplayCode.CASE_VIOLATION.displayCode(),
            QuickActionsCaseViolationDomainItemConfig.config,
            false
        )
        val appDomainItemClassification = Module_DomainItemClassification(
            applicationId, caseViolationClassificationId, 7L
        )
        val domainItemType = DomainItemType(
            _id = caseViolationDomainItemTypeId,
            initialstatus_id = "-1",
            description = "Case Violation",
            application_id = null,
            child_domain_item_type_id = null,
            formdefinition = caseViolationFormDefinitionId,
            domain_item_classification_id = caseViolationClassificationId,
            internal_name = null,
            can_create_new = null,
            createInfoLastSync = null,
            postLoad = null,
            preSave = null,
            onAttributeChanged = null
        )
        // Links the domain item type to the application for the user id returned by the
        // credentials service, marked as a parent.
        val appDomainItemTypes = Application_DomainItemType(
            application_id = applicationId,
            domainitemtype_id = caseViolationDomainItemTypeId,
            user_id = credentialsService.getUserId(),
            parent = true
        )
        // Uses the map layer id from CaseConfigurations and carries the case violation card, sort
        // and filter configs for this form.
        val formDefinition = FormDefinition(
            caseViolationFormDefinitionId,
            "Case Violation Form",
            CaseConfigurations.caseMapLayerId,
            null,
            null,
            false.toLong(),
            null,
            "Case Violation Form",
            false.toLong(),
            null,
            null,
            CaseViolationCardConfig.config,
            CaseViolationSortConfig.config,
            CaseViolationFilterConfig.config,
            null,
            false.toLong(),
            null,
            null,
            null,
            false.toLong(),
            null,
            0, null
        )

        // Runs all six inserts in one transaction. A failure part way through then leaves none of
        // these rows behind, rather than, for example, a classification without its type or form.
        configDatabase.transaction {
            configDatabase.domainItemClassificationQueries.insertInto(caseVioDomainItemClass)
            configDatabase.module_DomainItemClassificationQueries.insertInto(appDomainItemClassification)
            configDatabase.domainItemTypeQueries.insertInto(domainItemType)
            configDatabase.formDefinitionQueries.insertInto(formDefinition)
            // Links the form definition to the case violation domain item type, with the second
            // column left null.
            configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                FormDefinitionDomainItemStatusType(
                    caseViolationFormDefinitionId,
                    null,
                    caseViolationDomainItemTypeId,
                    true
                )
            )
            configDatabase.insertApplicationDomainItemType(listOf(appDomainItemTypes))
        }
    }
}
