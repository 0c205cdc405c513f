/*
 * Copies case templates (business case labels) from the Pelnetix service into the local config
 * database, then has the case, case task and case violation configuration helpers add their
 * display groups and attributes. When permit licensing is on, persistCaseTemplates fetches case
 * statuses, default items, case types and violation types. It then builds a business label row, a
 * domain item type and a form definition for each incoming label that has a labelId, all sharing
 * one unity id, and writes them with their domain values. Labels synced before keep their stored
 * domainItemTypeId, so ids stay the same across syncs. The domain value and form definition caches
 * are cleared afterwards, and the labels built feed the case display group step.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.insertPelnetixBusinessLabels
import com.welvavex.data.ConfigDatabaseUtil.deleteDomainValuesByDomainNames
import com.welvavex.data.ConfigDatabaseUtil.insertActionDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertApplicationDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertDomainItemTypes
import com.welvavex.data.ConfigDatabaseUtil.insertDomainValues
import com.welvavex.data.ConfigDatabaseUtil.insertFormDefinitions
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseCardConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseFilterConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseSortConfig
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.data.sync.cityworkssync.PELNETIX_BUSINESS_CASE_LABEL_DOMAIN_KEY
import com.welvavex.data.sync.cityworkssync.PELNETIX_CASE_STATUS_DOMAIN_KEY
import com.welvavex.data.sync.cityworkssync.PELNETIX_CASE_TYPE_DOMAIN_KEY
import com.welvavex.data.sync.cityworkssync.PELNETIX_CASE_VIOLATION_TYPE_DOMAIN_KEY
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaseData
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.action.Action_DomainItemType
import tables.apps.Application
import tables.apps.Application_DomainItemType
import tables.pelnetix.CWBusinessCaseLabel
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

/**
 * Uses credentials only for the user id stamped on application links, and the cache only for
 * clearing after a write.
 */
class CaseTemplateSync(
    private val credentials: CredentialsServiceInterface,
    private val configCacheInterface: ConfigCacheInterface,
    private val caseConfigurations: CaseConfigurationsInterface,
    private val caseTaskConfigurations: CaseTaskConfigurationsInterface,
    private val caseViolationConfigurations: CaseViolationConfigurationsInterface,
): CaseTemplateSyncInterface, DbClient {
    /**
     * Tag passed to every info log call in this class.
     */
    private val LOG_PREFIX = "CaseTemplateSync"
    override suspend fun insertCaseTemplateConfigs(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        businessCaseLabelItems: List<BusinessCaseLabelItemBase>
    ) {
        // Without a permit licence nothing is fetched or written here, and the case display groups
        // get an empty label list; the task and violation display groups are inserted in both
        // cases.
        val downloadedTemplates = if (ConfigDatabaseUtil.isPermitLicensed()) {
            persistCaseTemplates(
                configDatabase,
                pelnetixService,
                businessCaseLabelItems = businessCaseLabelItems
            )
        } else {
            emptyList()
        }
        // Must run after persistCaseTemplates, because it receives the labels that call built.
        caseConfigurations.insertDisplayGroupAndAttributes(
            configDatabase,
            businessCaseLabels = downloadedTemplates
        )
        caseTaskConfigurations.insertDisplayGroupAndAttributes(configDatabase)
        caseViolationConfigurations.insertDisplayGroupAndAttributes(configDatabase)
    }

    /**
     * Finds the module application by PELNETIX_APP_SHORT_CODE; when none is found the result is
     * empty and no application links are inserted. Otherwise each domain item type gets one link
     * carrying the current user id and a true flag.
     */
    private fun getApplicationDomainItemTypes(
        database: ConfigDatabase,
        domainItemTypes: List<DomainItemType>
    ): List<Application_DomainItemType> {
        val applicationDomainItemTypes = mutableListOf<Application_DomainItemType>()
        val application: Application? = DatabaseUtil.safeExecuteAsOneOrNull(
            database
                .applicationQueries
                .findModuleApplication(PELNETIX_APP_SHORT_CODE)
        )

        if (application != null) {
            applicationDomainItemTypes.addAll(domainItemTypes.map {
                Application_DomainItemType(application.id, it._id, credentials.userId, true)
            })
        }
        return applicationDomainItemTypes
    }

    /**
     * busCaseId goes through getLongOrDefault. The last five columns come from the default item's
     * object, so a null caseDefaultData or object leaves them all null.
     */
    private fun getBusinessLabel(businessCaseLabel: BusinessCaseLabelItemBase, caseDefaultData: CaseData?, unityId: String): CWBusinessCaseLabel {
        val busCaseId: Long = ValueUtils.getLongOrDefault(businessCaseLabel.busCaseId)
        return CWBusinessCaseLabel(
            busCaseId,
            businessCaseLabel.caseTypeId,
            businessCaseLabel.createdBy,
            businessCaseLabel.labelDescription,
            businessCaseLabel.labelId,
            unityId,
            businessCaseLabel.labelText,
            businessCaseLabel.parentId,
            businessCaseLabel.subTypeId,
            caseDefaultData?.`object`?.acceptedBy,
            caseDefaultData?.`object`?.caseAssignedTo,
            caseDefaultData?.`object`?.caseStatus,
            caseDefaultData?.`object`?.caseStatusId,
            caseDefaultData?.`object`?.statusCode
        )
    }

    /**
     * unityId fills both the id column and a later column, and the row is classed under the case
     * classification with an empty-string third column.
     */
    private fun getDomainItemType(unityId: String,
                                  businessCaseLabel: BusinessCaseLabelItemBase
    ) : DomainItemType {
        return DomainItemType(
            unityId,
            businessCaseLabel.labelText,
            "",
            null,
            null,
            unityId,
            CaseConfigurations.caseClassificationId,
            null,
            null,
            null, null, null, null)
    }
    /**
     * A null labelText becomes "" here. The form is tied to the case map layer, is titled with the
     * localized "my cases" string and carries the shared card, sort and filter configs.
     */
    private fun getFormDefinition(unityId: String, businessCaseLabel: BusinessCaseLabelItemBase) : FormDefinition {
        val labelText = businessCaseLabel.labelText ?: ""
        return FormDefinition(
            unityId,
            labelText,
            CaseConfigurations.caseMapLayerId,
            null,
            null,
            0L,
            null,
            text(SharedRes.strings.my_cases),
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
            0, null
        )
    }
    private suspend fun persistCaseTemplates(
        configDatabase: ConfigDatabase,
        pelnetixService: PelnetixServiceInterface,
        businessCaseLabelItems: List<BusinessCaseLabelItemBase>
    ): List<CWBusinessCaseLabel> {
        // For each label that has a labelId, one entry is added to each of these three lists, so
        // they stay the same length and order.
        val localBusinessLabels = mutableListOf<CWBusinessCaseLabel>()
        val domainItemTypes = mutableListOf<DomainItemType>()
        val formDefinitions = mutableListOf<FormDefinition>()

        info(LOG_PREFIX, "Case Status ")
        // A null result counts as empty; because the old status values are deleted below, the
        // status domain would then be left with no values.
        val caseStatus = pelnetixService.fetchCaseStatus().value ?: emptyList()

        info(LOG_PREFIX, "Business Cases")
        // Keeps only ids above zero, each once. For example, items whose busCaseId converts to 7,
        // 7 and 0 give [7].
        val busCaseIds = mutableListOf<Long>()
        businessCaseLabelItems.forEach {
            busCaseIds.apply {
                val busCase = ValueUtils.getLongOrDefault(it.busCaseId)
                if (busCase > 0L && !any { it == busCase }) {
                    add(busCase)
                }
            }
        }

        info(LOG_PREFIX, "Case Default Items ")
        // Default item data is requested only for the deduplicated ids above zero.
        val defaultItems = pelnetixService.fetchDefaultItemList(busCaseIds).value ?: emptyList()

        info(LOG_PREFIX, "Case Type ")
        val caseTypeList = pelnetixService.fetchCaseType().value ?: emptyList()

        info(LOG_PREFIX, "Case Violation Types ")
        val violationTypes = pelnetixService.fetchViolationTypes().value ?: emptyList()

        // Maps each stored label's labelId to its domainItemTypeId; if a labelId is stored twice,
        // associateBy keeps the last one.
        val downloadedBusinessCaseLabels = configDatabase
            .cWBusinessCaseLabelQueries
            .selectAll()
            .executeAsList().associateBy({
                it.labelId
            }, {
                it.domainItemTypeId
            })

        // With no incoming labels nothing is deleted, written or cleared, and an empty list is
        // returned.
        if (businessCaseLabelItems.isNotEmpty()) {
            // Items with a null labelId are skipped. Otherwise the unity id is the stored
            // domainItemTypeId for that labelId, or the next Sequence value for a new label, and
            // it links the label row, domain item type and form definition.
            businessCaseLabelItems.forEach { businessCaseLabel ->
                businessCaseLabel.labelId?.let { labelId ->
                    val unityId: String = downloadedBusinessCaseLabels[labelId] ?: Sequence.nextValStr
                    // When several default items share this busCaseId, the last one in the list
                    // supplies the defaults.
                    businessCaseLabel.busCaseId?.let { busCaseId ->
                        localBusinessLabels.add(getBusinessLabel(businessCaseLabel, defaultItems.lastOrNull { it.busCaseId == busCaseId }, unityId))
                    } ?: run {
                        // Labels without a busCaseId get no default status or assignee data.
                        localBusinessLabels.add(getBusinessLabel(businessCaseLabel, null, unityId))
                    }
                    domainItemTypes.add(getDomainItemType(unityId, businessCaseLabel))
                    formDefinitions.add(getFormDefinition(unityId, businessCaseLabel))
                }
            }

            // Links each new domain item type to the create-related-case action so that action can
            // offer these templates.
            val actionDomainItemTypes = domainItemTypes.map {
                Action_DomainItemType(CaseConfigurations.assetCreateRelatedCaseActionId, it._id)
            }

            //prepare domain values for case template, status, type and violation type
            val businessCaseLabelDomainItemList = localBusinessLabels.map {
                // The code stored here is the label's labelId, typed Long, so that labels that
                // share a case type keep a code each.
                ConfigDatabaseUtil.getDomainValue(
                    domainName = PELNETIX_BUSINESS_CASE_LABEL_DOMAIN_KEY,
                    code = "${it.labelId}",
                    description = it.labelText,
                    keytype = ConfigDatabaseUtil.KeyType.Long.typeId.toLong()
                )
            }

            // Status, type and violation codes are their ids passed through getStringOrDefault and
            // then used as text.
            val caseStatusDomainValueList = caseStatus.map {
                ConfigDatabaseUtil.getDomainValue(
                    domainName = PELNETIX_CASE_STATUS_DOMAIN_KEY,
                    code = "${StringUtils.getStringOrDefault(it.caseStatusId)}",
                    description = it.caseStatus
                )
            }

            val caseTypeDomainValueList = caseTypeList.map {
                ConfigDatabaseUtil.getDomainValue(
                    domainName = PELNETIX_CASE_TYPE_DOMAIN_KEY,
                    code = "${StringUtils.getStringOrDefault(it.caseTypeId)}",
                    description = it.caseTypeDesc
                )
            }

            val violationTypeDomainValue = violationTypes.map {
                ConfigDatabaseUtil.getDomainValue(
                    domainName = PELNETIX_CASE_VIOLATION_TYPE_DOMAIN_KEY,
                    code ="${StringUtils.getStringOrDefault(it.violationId)}" ,
                    description = it.violationType
                )
            }

            // Values are joined in this order: labels, statuses, types, violation types.
            val domainValues = businessCaseLabelDomainItemList +
                    caseStatusDomainValueList +
                    caseTypeDomainValueList +
                    violationTypeDomainValue

            //delete old domain values before inserting new domain values
            configDatabase.deleteDomainValuesByDomainNames(
                listOf(
                    PELNETIX_BUSINESS_CASE_LABEL_DOMAIN_KEY,
                    PELNETIX_CASE_TYPE_DOMAIN_KEY,
                    PELNETIX_CASE_STATUS_DOMAIN_KEY,
                    PELNETIX_CASE_VIOLATION_TYPE_DOMAIN_KEY
                )
            )

            //insert business case label tree
            caseConfigurations.insertBusinessCaseLabelTree(configDatabase, businessCaseLabelItems)

            // The old values in these four domains are deleted before this block, so the inserted
            // values replace them rather than add to them. All inserts below run together in one
            // transaction, and the application lookup for the links runs inside it too.
            configDatabase.transaction {
                //insert list of domainItemTypes records
                configDatabase.insertDomainItemTypes(domainItemTypes)
                //insert action_domainItemType records
                configDatabase.insertActionDomainItemType(actionDomainItemTypes)
                //insert formDefinition records
                configDatabase.insertFormDefinitions(formDefinitions)
                //insert localBusinessLabels
                configDatabase.insertPelnetixBusinessLabels(localBusinessLabels)
                //insert domain values
                configDatabase.insertDomainValues(domainValues)
                //insert application domainItemType
                configDatabase.insertApplicationDomainItemType(
                    getApplicationDomainItemTypes(
                        configDatabase,
                        domainItemTypes
                    )
                )
            }

            // These caches are keyed by domain name or form, so clearing them makes later reads
            // load the rows just written.
            configCacheInterface.domainValueByDomainNameCache.clear()
            configCacheInterface.domainValueDataByDomainNameCache.clear()
            configCacheInterface.formDefinitionAttributeDefinitionsCache.clear()
        }
        // Returns the built labels, which is empty when input was empty or no item had a labelId.
        return localBusinessLabels
    }
}
