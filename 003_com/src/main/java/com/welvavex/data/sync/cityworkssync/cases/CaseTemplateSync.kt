/*
 * Copies Pelnetix business case labels and violation types into the config database, then runs the
 * case, task and violation configuration steps over the rows just stored. For each label or
 * violation type, it builds a domain item type, a form definition and a Pelnetix row that all
 * share one id. It also links each type to the CWM application and refreshes the domain values for
 * labels, case statuses, case types and violation types. The id of any row stored by an earlier
 * sync is reused, so re-syncing keeps ids stable. After each write batch, three config caches are
 * cleared so later reads pick up the new data.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.createDomainItemType
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseCardConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseFilterConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseSortConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseViolationCardConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseViolationFilterConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseViolationSortConfig
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseData
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.action.Action_DomainItemType
import tables.apps.Application_DomainItemType
import tables.pelnetix.CWBusinessCaseLabel
import tables.pelnetix.CWViolationType
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

/**
 * Copies business case labels and violation types from Pelnetix into the config database, then
 * runs the case, task and violation configuration steps on what was stored.
 */
class CaseTemplateSync(private val credentials: CredentialsServiceInterface,
                       private val configCacheInterface: ConfigCacheInterface,
                       private val caseConfigurations: CaseConfigurationsInterface,
                       private val caseTaskConfigurations: CaseTaskConfigurationsInterface,
                       private val caseViolationConfigurations: CaseViolationConfigurationsInterface) : CaseTemplateSyncInterface, DbClient {
    /**
     * Tag passed to info for every progress log line written by this class.
     */
    private val LOG_PREFIX = "CaseTemplateSync"

    /**
     * Both download steps run only when ConfigDatabaseUtil.isPermitLicensed() is true. The three
     * configuration steps always run, in order, and receive whatever the download steps returned.
     * The download steps must come first because steps 3 and 5 work on the lists they produce.
     */
    override suspend fun insertCaseTemplateConfigs(pelnetixService: PelnetixServiceInterface, configDatabase: ConfigDatabase, businessCaseLabelItems: List<BusinessCaseLabelItemBase>) {
        val downloadedTemplates = if (ConfigDatabaseUtil.isPermitLicensed()) {
            // 1. Get case templates from label and case default data
            persistCaseTemplates(configDatabase, pelnetixService, businessCaseLabelItems)
        } else {
            // Without a permit licence nothing is fetched or written here, yet step 3 still runs,
            // with this empty list.
            emptyList()
        }

        val downloadedViolationTemplates = if (ConfigDatabaseUtil.isPermitLicensed()) {
            // 2. Get case violation types
            persistCaseViolationTemplates(configDatabase, pelnetixService)
        } else {
            emptyList()
        }

        // 3. Configure cases
        caseConfigurations.insertDisplayGroupAndAttributes(
            configDatabase,
            downloadedTemplates
        )

        // 4. Configure tasks
        caseTaskConfigurations.insertDisplayGroupAndAttributes(configDatabase)

        // 5. Configure case violations
        caseViolationConfigurations.insertDisplayGroupAndAttributes(
            configDatabase,
            downloadedViolationTemplates
        )
    }

    /**
     * Builds one Application_DomainItemType per given type, linking it to the application found by
     * module "CWM" and stamping it with the current user id from credentials.
     */
    private fun getApplicationDomainItemTypes(database: ConfigDatabase, domainItemTypes: List<DomainItemType>): List<Application_DomainItemType> {
        val applicationDomainItemTypes = mutableListOf<Application_DomainItemType>()
        // When no CWM application row comes back, the let block is skipped and an empty list is
        // returned, so no application links get inserted.
        DatabaseUtil.safeExecuteAsOneOrNull(database.applicationQueries.findModuleApplication("CWM"))?.let { app ->
            domainItemTypes.forEach { domainItemType ->
                applicationDomainItemTypes.add(Application_DomainItemType(app.id, domainItemType._id, credentials.getUserId(), true))
            }
        }
        return applicationDomainItemTypes
    }

    /**
     * Combines the label's own fields with five fields taken from the matching default item's
     * `object`. When caseDefaultData is null, acceptedBy, caseAssignedTo, caseStatus, caseStatusId
     * and statusCode are all null.
     */
    private fun getBusinessLabel(businessCaseLabel: BusinessCaseLabelItemBase, caseDefaultData: CaseData?, unityId: String): CWBusinessCaseLabel {
        return CWBusinessCaseLabel(
            domainItemTypeId = unityId,
            busCaseId = ValueUtils.getLongOrDefault(businessCaseLabel.busCaseId),
            caseTypeId = businessCaseLabel.caseTypeId,
            createdBy = businessCaseLabel.createdBy,
            labelDescription = businessCaseLabel.labelDescription,
            labelId = businessCaseLabel.labelId,
            labelText = businessCaseLabel.labelText,
            parentId = businessCaseLabel.parentId,
            subTypeId = businessCaseLabel.subTypeId,
            acceptedBy = caseDefaultData?.`object`?.acceptedBy,
            caseAssignedTo = caseDefaultData?.`object`?.caseAssignedTo,
            caseStatus = caseDefaultData?.`object`?.caseStatus,
            caseStatusId = caseDefaultData?.`object`?.caseStatusId,
            statusCode = caseDefaultData?.`object`?.statusCode
        )
    }

    /**
     * Uses unityId in both the first and the sixth argument, and tags the type with the case
     * classification id, so it matches the label row and form that carry the same id.
     */
    private fun getDomainItemType(unityId: String, businessCaseLabel: BusinessCaseLabelItemBase): DomainItemType {
        return createDomainItemType(
            unityId,
            businessCaseLabel.labelText,
            "",
            null,
            null,
            unityId,
            CaseConfigurations.caseClassificationId,
            null,
            null,
            null
        )
    }

    /**
     * Keys the form by the same unityId as the domain item type and label row. It binds the form
     * to the case map layer, the "pelnetix_business_case_label" domain name and the case card,
     * sort and filter configs.
     */
    private fun getFormDefinition(unityId: String, businessCaseLabel: BusinessCaseLabelItemBase): FormDefinition {
        return FormDefinition(
            unityId,
            StringUtils.getStringOrDefault(businessCaseLabel.labelText),
            CaseConfigurations.caseMapLayerId,
            null,
            null,
            0L,
            null,
            text(SharedRes.strings.case_title),
            0L,
            "pelnetix_business_case_label",
            null,
            CaseCardConfig.config,
            CaseSortConfig.config,
            CaseFilterConfig.config,
            null,
            0L,
            null,
            null,
            null,
            0L,
            null,
            1,
            0L
        )
    }

    /**
     * Violation counterpart of getFormDefinition: same layout, but with the violation map layer,
     * the "pelnetix_case_violation_type" domain name, the violation card, sort and filter configs
     * and violationDesc as the name.
     */
    private fun getViolationFormDefinition(unityId: String, violationType: CaViolationsItem): FormDefinition {
        return FormDefinition(
            unityId,
            StringUtils.getStringOrDefault(violationType.violationDesc),
            CaseViolationConfigurations.caseViolationMapLayerId,
            null,
            null,
            0L,
            null,
            text(SharedRes.strings.case_violation_title),
            0L,
            "pelnetix_case_violation_type",
            null,
            CaseViolationCardConfig.config,
            CaseViolationSortConfig.config,
            CaseViolationFilterConfig.config,
            null,
            0L,
            null,
            null,
            null,
            0L,
            null,
            1,
            0L
        )
    }

    /**
     * Violation counterpart of getDomainItemType, named by violationDesc and tagged with the case
     * violation classification id.
     */
    private fun getViolationDomainItemType(unityId: String, violationType: CaViolationsItem): DomainItemType {
        return createDomainItemType(
            unityId,
            violationType.violationDesc,
            "",
            null,
            null,
            unityId,
            CaseViolationConfigurations.caseViolationClassificationId,
            null,
            null,
            null
        )
    }

    /**
     * Copies the five violation fields unchanged and attaches the shared unityId.
     */
    private fun getViolationType(violationType: CaViolationsItem, unityId: String): CWViolationType {
        return CWViolationType(
            domainItemTypeId = unityId,
            remedialText = violationType.remedialText,
            violationDesc = violationType.violationDesc,
            violationId = violationType.violationId,
            violationText = violationType.violationText,
            violationType = violationType.violationType
        )
    }

    /**
     * Fetches case statuses, default items for the labels' business cases and case types, then
     * builds the rows for each label that has a labelId. When businessCaseLabelItems is empty,
     * nothing is deleted, inserted or cleared, and an empty list is returned.
     */
    private suspend fun persistCaseTemplates(configDatabase: ConfigDatabase, pelnetixService: PelnetixServiceInterface, businessCaseLabelItems: List<BusinessCaseLabelItemBase>): List<CWBusinessCaseLabel> {
        val domainItemTypes = mutableListOf<DomainItemType>()
        val formDefinitions = mutableListOf<FormDefinition>()
        val localBusinessLabels = mutableListOf<CWBusinessCaseLabel>()

        info(LOG_PREFIX, "Case Status ")
        // A null response value becomes an empty list. The status domain is then still deleted
        // further down and refilled with nothing.
        val caseStatus = pelnetixService.fetchCaseStatus().value ?: emptyList()
        info(LOG_PREFIX, "Business Cases")

        // Get customer response for case default items
        val busCaseIds = mutableListOf<Long>()
        // Collects each distinct positive busCaseId once for the default item request. For
        // example, ids 5, 5, 7 and 0 give [5, 7].
        businessCaseLabelItems.forEach {
            val busCaseId = ValueUtils.getLongOrDefault(it.busCaseId)
            if (busCaseId > 0 && !busCaseIds.contains(busCaseId)) {
                busCaseIds.add(busCaseId)
            }
        }
        info(LOG_PREFIX, "Case Default Items ")
        val defaultItems = pelnetixService.fetchDefaultItemList(busCaseIds).value ?: emptyList()
        info(LOG_PREFIX, "Case Type ")
        val caseTypeList = pelnetixService.fetchCaseType().value ?: emptyList()

        // Check to see if we have downloaded any templates before for any business cases
        val downloadedBusinessCaseLabels = configDatabase.cWBusinessCaseLabelQueries.selectAll().executeAsList().associateBy({ it.labelId }, { it.domainItemTypeId })

        // All building, deleting and inserting below happens only when there is at least one
        // label.
        if (businessCaseLabelItems.isNotEmpty()) {
            // Create objects associated with template
            for (businessCaseLabel in businessCaseLabelItems) {
                // clear case default data
                var caseDefaultData: CaseData? = null
                val labelId = businessCaseLabel.labelId
                // A label with no labelId produces no rows at all, not even a domain value.
                if (null == labelId) {
                    // error
                } else {
                    // reuse the same unity id
                    val unityId = downloadedBusinessCaseLabels[labelId] ?: Sequence.nextValStr
                    // When busCaseId is null, caseDefaultData stays null and getBusinessLabel
                    // leaves its five default fields empty.
                    if (null != businessCaseLabel.busCaseId) {
                        caseDefaultData = null
                        // find default data; the last match wins
                        for (defaultItem in defaultItems) {
                            if (businessCaseLabel.busCaseId == defaultItem.busCaseId) {
                                caseDefaultData = defaultItem
                            }
                        }
                    }
                    // The label row, domain item type and form created in this branch share
                    // unityId, which ties the three together in the database.
                    val cwTemplate = getBusinessLabel(businessCaseLabel, caseDefaultData, unityId)
                    localBusinessLabels.add(cwTemplate)

                    val domainItemTypeData = getDomainItemType(unityId, businessCaseLabel)
                    domainItemTypes.add(domainItemTypeData)

                    val formDefinition = getFormDefinition(unityId, businessCaseLabel)
                    formDefinitions.add(formDefinition)
                }
            }

            // Each new case type is attached to the assetCreateRelatedCaseActionId action.
            val actionDomainItemTypes = domainItemTypes.map {
                Action_DomainItemType(CaseConfigurations.assetCreateRelatedCaseActionId, it._id)
            }

            // Insert Templates into db

            // Insert tables
            val businessCaseLabelDomainItemList = localBusinessLabels.map { item ->
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "pelnetix_business_case_label",
                    domainValue = item.labelId.toString(),
                    domainDesc = item.labelText,
                    typeId = ConfigDatabaseUtil.KeyType.Long.typeId
                )
            }
            // Unlike the label values, which only cover labels kept above, status and case type
            // values are built from the full fetched lists.
            val caseStatusDomainValueList = caseStatus.map { item ->
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "pelnetix_case_status",
                    domainValue = StringUtils.getStringOrDefault(item.caseStatusId),
                    domainDesc = item.caseStatus
                )
            }
            val caseTypeDomainValueList = caseTypeList.map { item ->
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "pelnetix_case_type",
                    domainValue = StringUtils.getStringOrDefault(item.caseTypeId),
                    domainDesc = item.caseTypeDesc
                )
            }
            // All three domains are first deleted by name and then refilled from this list, so a
            // value missing from the latest fetch disappears.
            val domainValues = businessCaseLabelDomainItemList + caseStatusDomainValueList + caseTypeDomainValueList

            // delete domain values by domain name
            ConfigDatabaseUtil.deleteDomainValuesByDomainNames(configDatabase, listOf("pelnetix_business_case_label", "pelnetix_case_status", "pelnetix_case_type"))
            // Runs after the domain delete but outside the transaction, and is given the raw
            // items, including any without a labelId.
            caseConfigurations.insertBusinessCaseLabelTree(configDatabase, businessCaseLabelItems)
            // The inserts in this block commit together. The delete and the tree insert above are
            // outside it and are not undone if an insert fails.
            configDatabase.transaction {
                ConfigDatabaseUtil.insertDomainItemTypes(configDatabase, domainItemTypes)
                ConfigDatabaseUtil.insertActionDomainItemType(configDatabase, actionDomainItemTypes)
                ConfigDatabaseUtil.insertFormDefinitions(configDatabase, formDefinitions)
                ConfigDatabaseUtil.insertPelnetixBusinessLabels(configDatabase, localBusinessLabels)
                ConfigDatabaseUtil.insertDomainValues(configDatabase, domainValues)
                // Looks up the CWM application inside the transaction and links every domain item
                // type built above to it.
                ConfigDatabaseUtil.insertApplicationDomainItemType(configDatabase, getApplicationDomainItemTypes(configDatabase, domainItemTypes))
            }

            // Clear Caches for new data
            configCacheInterface.domainValueByDomainNameCache.clear()
            // Cleared after the writes so later lookups of domain values and form attribute
            // definitions are rebuilt from the new rows, not served from stale entries.
            configCacheInterface.domainValueDataByDomainNameCache.clear()
            configCacheInterface.formDefinitionAttributeDefinitionsCache.clear()
        }
        // Passed back to insertCaseTemplateConfigs, which hands it to the case configuration step.
        // It holds one entry per label that had a labelId.
        return localBusinessLabels
    }

    /**
     * As with case labels, a violation type stored before reuses its id; only new items with a
     * violationId take a new sequence value. The delete, insert and cache clear also run when
     * nothing was fetched, which leaves both violation domains empty.
     */
    private suspend fun persistCaseViolationTemplates(configDatabase: ConfigDatabase, pelnetixService: PelnetixServiceInterface): List<CWViolationType> {
        val domainItemTypes = mutableListOf<DomainItemType>()
        val formDefinitions = mutableListOf<FormDefinition>()
        val localViolationTypes = mutableListOf<CWViolationType>()

        info(LOG_PREFIX, "Case Violation Types ")
        // A null response value becomes an empty list, so only the deletes and cache clears below
        // take effect.
        val violationTypeList = pelnetixService.fetchViolationTypes().value ?: emptyList()
        val downloadedViolationTypes = configDatabase.cWViolationTypeQueries.selectAll().executeAsList().associateBy({ it.violationId }, { it.domainItemTypeId })

        // Create objects associated with template
        for (violationType in violationTypeList) {
            val violationId = violationType.violationId
            if (null == violationId) {
                // error
            } else {
                // Keyed by violationId from the earlier selectAll, so a violation type stored
                // before keeps its domainItemTypeId.
                val unityId = downloadedViolationTypes[violationId] ?: Sequence.nextValStr
                val cwViolationType = getViolationType(violationType, unityId)
                localViolationTypes.add(cwViolationType)

                val domainItemTypeData = getViolationDomainItemType(unityId, violationType)
                domainItemTypes.add(domainItemTypeData)

                val formDefinition = getViolationFormDefinition(unityId, violationType)
                formDefinitions.add(formDefinition)
            }
        }

        // Insert tables
        val violationTypeDomainValueList = violationTypeList.map { item ->
            ConfigDatabaseUtil.getDomainValue(
                domainName = "pelnetix_case_violation_type",
                domainValue = StringUtils.getStringOrDefault(item.violationId),
                domainDesc = item.violationType
            )
        }
        // Shows the type and description together. For example, type "A1" and description "Weeds"
        // give "A1 - Weeds", and a null part is written as "null" by the string template. Both
        // lists iterate the full fetched list, so items skipped above for a missing violationId
        // still get domain values.
        val violationTypeDescriptionDomainValueList = violationTypeList.map { item ->
            ConfigDatabaseUtil.getDomainValue(
                domainName = "pelnetix_case_violation_type_description",
                domainValue = StringUtils.getStringOrDefault(item.violationId),
                domainDesc = "${item.violationType} - ${item.violationDesc}"
            )
        }
        // Both violation domains are cleared by name just below and refilled from this combined
        // list.
        val domainValues = violationTypeDescriptionDomainValueList + violationTypeDomainValueList

        // delete domain values by domain name
        ConfigDatabaseUtil.deleteDomainValuesByDomainNames(configDatabase, listOf("pelnetix_case_violation_type_description", "pelnetix_case_violation_type"))
        // Same write batch as for case labels, but without action links and without a tree insert.
        configDatabase.transaction {
            ConfigDatabaseUtil.insertDomainItemTypes(configDatabase, domainItemTypes)
            ConfigDatabaseUtil.insertFormDefinitions(configDatabase, formDefinitions)
            ConfigDatabaseUtil.insertPelnetixViolationTypes(configDatabase, localViolationTypes)
            ConfigDatabaseUtil.insertDomainValues(configDatabase, domainValues)
            ConfigDatabaseUtil.insertApplicationDomainItemType(configDatabase, getApplicationDomainItemTypes(configDatabase, domainItemTypes))
        }

        // Clear Caches for new data
        configCacheInterface.domainValueByDomainNameCache.clear()
        configCacheInterface.domainValueDataByDomainNameCache.clear()
        configCacheInterface.formDefinitionAttributeDefinitionsCache.clear()
        // Handed to the violation configuration step. It holds one entry per fetched item that had
        // a violationId.
        return localViolationTypes
    }
}
