/*
 * Seeds the config database with the Case Task setup. One method writes its attribute display
 * groups and attribute definitions; the other writes its classification, module link, domain item
 * type, form definition, form-to-type status link and per-user type link. Both methods key their
 * rows on the fixed ids in the companion object, so the attributes attach to the same form
 * definition the classification and type point at. Each method checks for existing data first and
 * writes nothing new when it is found.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.insertApplicationDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDefinitions
import com.welvavex.data.ConfigDatabaseUtil.insertAttributeDisplayGroup
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.CaseTaskAllAttributes
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseTaskCardConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseTaskFilterConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseTaskSortConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsCaseAndCaseTaskDomainItemConfig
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

class CaseTaskConfigurations(
    private val configCache: ConfigCacheInterface,
    private val credentialsService: CredentialsServiceInterface,
) : CaseTaskConfigurationsInterface,
    DbClient {
    override fun insertDisplayGroupAndAttributes(configDatabase: ConfigDatabase) {
        val displayGroups = mutableListOf<AttributeDisplayGroup>()
        val attributes = mutableListOf<AttributeDefinitionData>()
        val formDefinitionId = caseTaskFormDefinitionId
        // Asks the cache, by form id and every CaseTaskAllAttributes entry name, whether the
        // attributes are already stored; on true nothing is built.
        val isAttributesExists =
            configCache.isFormAttributeExists(
                formDefinitionId = formDefinitionId,
                attributeColumnNames = CaseTaskAllAttributes.entries.map { it.name },
            )

        if (!isAttributesExists) {
            // Each element pairs one display group with a map whose values are attribute lists.
            // Flattening the values and then unzipping gives a list of groups and a parallel list
            // of per-group attribute lists.
            val (displayGroupList, attributeList) =
                CaseTaskAttributeDefinitions.createDisplayGroupsAndAttributes(formDefinitionId)
                    .map { (displayGroup, attributeMap) ->
                        val attributeList = attributeMap.values.flatten()
                        Pair(displayGroup, attributeList)
                    }.unzip()

            displayGroups.addAll(displayGroupList)
            // Flattens the per-group lists into one list, so two groups holding 3 and 2 attributes
            // add 5 definitions.
            displayGroupList.let { attributes.addAll(attributeList.flatten()) }
        }
        // Both inserts run even when the cache check found the attributes; in that case the two
        // lists are empty.
        configDatabase.insertAttributeDisplayGroup(
            displayGroups,
        )
        configDatabase.insertAttributeDefinitions(
            attributes,
        )
    }

    override fun insertDomainItemClassification(configDatabase: ConfigDatabase) {
        val cwModule =
            configDatabase.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE)
                .executeAsOneOrNull()
        // If no Pelnetix module row exists, the module and user links below use "-1" as their
        // application id.
        val cwApplicationId = cwModule?.id ?: "-1"
        // Existence is checked by the CWCT short code rather than by caseTaskClassificationId, and
        // a found row makes this method write nothing at all.
        val cwClassification =
            configDatabase.domainItemClassificationQueries.findByShortCodeFromUnityServer(ShortCodes.CWCT.shortCode)
                .executeAsOneOrNull()

        if (cwClassification == null) {
            info("Inserting Case Task classification and related configuration")
            // Ties the Case Task classification to its form definition id and its own fixed id,
            // and carries the shared case and case-task quick actions config.
            val domainItemClassification =
                DomainItemClassification(
                    PelnetixClassifications.CASE_TASK.value,
                    caseTaskFormDefinitionId,
                    null,
                    caseTaskClassificationId,
                    false,
                    null,
                    ShortCodes.CWCT.shortCode,
                    null,
                    "CATEGORY_TYPE - SOFT",
                    DisplayCode.CASE_TASK.displayCode(),
                    QuickActionsCaseAndCaseTaskDomainItemConfig.config,
                    false,
                )
            // Places the Case Task classification under the module with sort order 6.
            val applicationDomainItemClassification =
                Module_DomainItemClassification(
                    application_id = cwApplicationId,
                    domainitemclassification_id = caseTaskClassificationId,
                    sortOrder = 6L,
                )
            // Starts with initial status "-1" and no application; the type points at both the form
            // definition and the classification through the fixed ids.
            val caseTaskDomainItemType =
                DomainItemType(
                    _id = caseTaskDomainItemTypeId,
                    initialstatus_id = "-1",
                    description = "Case Task",
                    application_id = null,
                    formdefinition = caseTaskFormDefinitionId,
                    domain_item_classification_id = caseTaskClassificationId,
                    child_domain_item_type_id = null,
                    internal_name = null,
                    can_create_new = null,
                    createInfoLastSync = null,
                    postLoad = null,
                    preSave = null,
                    onAttributeChanged = null,
                )
            // Takes the user id from credentials at insert time. Because this block runs only
            // while the classification is missing, the row is written for whichever user is signed
            // in on that run.
            val applicationDITUser =
                Application_DomainItemType(
                    application_id = cwApplicationId,
                    domainitemtype_id = caseTaskDomainItemTypeId,
                    user_id = credentialsService.userId,
                    parent = true,
                )
            // Uses the case map layer id from CaseConfigurations and carries the Case Task card,
            // sort and filter configs; boolean flags are stored as Long through toLong.
            val formDefinition =
                FormDefinition(
                    caseTaskFormDefinitionId,
                    "Case Task Form",
                    CaseConfigurations.caseMapLayerId,
                    null,
                    null,
                    toLong(false),
                    null,
                    "Case Task Form",
                    toLong(false),
                    null,
                    null,
                    CaseTaskCardConfig.config,
                    CaseTaskSortConfig.config,
                    CaseTaskFilterConfig.config,
                    null,
                    toLong(false),
                    null,
                    null,
                    null,
                    toLong(false),
                    null,
                    0, null,
                )
            // All six rows go in one transaction, so a failure part way leaves none of them. The
            // next call then tries again, since the short-code check still finds nothing.
            configDatabase.transaction {
                configDatabase.domainItemClassificationQueries.insertInto(domainItemClassification)
                configDatabase.module_DomainItemClassificationQueries.insertInto(
                    applicationDomainItemClassification,
                )
                configDatabase.domainItemTypeQueries.insertInto(caseTaskDomainItemType)
                configDatabase.formDefinitionQueries.insertInto(formDefinition)
                // Links the form to the type with a null status and requiresUserAction set to
                // true.
                configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                    FormDefinitionDomainItemStatusType(
                        formDefinitionId = caseTaskFormDefinitionId,
                        domainItemStatusId = null,
                        domainItemTypeId = caseTaskDomainItemTypeId,
                        requiresUserAction = true,
                    ),
                )
                configDatabase.insertApplicationDomainItemType(
                    listOf(applicationDITUser),
                )
            }
        }
    }

    companion object {
        /**
         * Fixed negative ids shared by the rows in both methods, keeping classification, type,
         * form and attributes pointing at each other.
         */
        val caseTaskClassificationId = "-6020"
        val caseTaskDomainItemTypeId = "-6021"
        val caseTaskFormDefinitionId = "-6022"
    }
}
