/*
 * Pulls service request templates from the Pelnetix service and turns each one into local
 * configuration rows. fetchProblemLeafBases lists templates first, then fetches full records by
 * their problem ids; fetchProblemNodes passes the service result straight through.
 * insertServiceRequestTemplateConfigs persists the templates, reads the stored set back, and only
 * then hands it to the configurations collaborator to build display groups and attributes.
 * Persisting derives one id per template that links its template row, domain item type, form
 * definition, action link, domain values and application links. It writes them in one transaction,
 * then clears config caches that could hold form and domain data from before the write.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import androidx.compose.runtime.internal.StabilityInferred

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig.ServiceRequestCardConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig.ServiceRequestFilterConfig
import com.welvavex.data.sync.cityworkssync.servicerequests.filtersortandcardconfig.ServiceRequestSortConfig
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.QASequenceModel
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import tables.action.Action_DomainItemType
import tables.apps.Application_DomainItemType
import tables.pelnetix.CWServiceRequestTemplate
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

/**
 * Holds no mutable state of its own; credentials supply the user id stamped on application links,
 * and the cache interface is cleared after each write.
 */
@StabilityInferred(parameters = 0)
internal class ServiceRequestTemplateSync(
    private val credentials: CredentialsServiceInterface,
    private val serviceRequestConfigurations: ServiceRequestConfigurationsInterface,
    private val configCacheInterface: ConfigCacheInterface
) : ServiceRequestTemplateSyncInterface {
    /**
     * Templates whose problem id is null are dropped before the second fetch, so only templates
     * with an id are requested; an empty template list leads to a fetch with an empty id list.
     */
    override suspend fun fetchProblemLeafBases(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase
    ): List<ProblemLeafBase> {
        val serviceRequestTemplates = pelnetixService.fetchServiceRequestTemplates()
        val problemSids = serviceRequestTemplates.mapNotNull { it.problemSid }
        return pelnetixService.fetchServiceRequestTemplateByIds(problemSids)
    }

    override suspend fun fetchProblemNodes(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase
    ): List<ProblemNode> {
        return pelnetixService.fetchServiceRequestProblemNodes()
    }

    /**
     * Stored templates are re-read after writing, so the configurations step receives database
     * rows carrying their domain item type ids rather than the downloaded models.
     */
    override fun insertServiceRequestTemplateConfigs(
        templateList: List<ProblemLeafBase>,
        universalCustomFieldList: List<CWFieldBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        isEmptyAccountDomains: Boolean,
        configDatabase: ConfigDatabase,
        pelnetixService: PelnetixServiceInterface,
        crewEquipments: Map<Int, List<EquipmentBase>>
    ) {
        persistServiceRequestTemplates(configDatabase, templateList)
        val localTemplateList =
            ConfigDatabaseUtil.findAllCwServiceRequestTemplates(configDatabase)
        serviceRequestConfigurations.insertDisplayGroupAndAttributes(
            configDatabase = configDatabase,
            localTemplateList = localTemplateList,
            crewEmployees = crewEmployees,
            isEmptyAccountDomains = isEmptyAccountDomains,
            universalCustomFieldList = universalCustomFieldList,
            crewEquipments = crewEquipments
        )
    }

    private fun persistServiceRequestTemplates(
        configDatabase: ConfigDatabase,
        serviceRequestTemplates: List<ProblemLeafBase>
    ) {
        val cwTemplates = mutableListOf<CWServiceRequestTemplate>()
        val domainItemTypes = mutableListOf<DomainItemType>()
        val formDefinitions = mutableListOf<FormDefinition>()
        // Existing templates keep their domain item type id across syncs
        val downloadedTemplates =
            ConfigDatabaseUtil.findAllCwServiceRequestTemplates(configDatabase).associateBy(
                { it.problemSid },
                { it.domainItemTypeId })
        // Templates without a problem id are skipped entirely. The lookup map is keyed by Long, so
        // the numeric problem id is converted with toLong first; a miss, such as a template first
        // seen in this sync, draws a fresh id from Sequence.
        serviceRequestTemplates.forEach { srTemplate ->
            srTemplate.problemSid?.let { problemSid ->
                val unityId = downloadedTemplates[problemSid.toLong()]
                    ?: Sequence.nextValStr
                // The same id becomes the template's domain item type id, the domain item type's
                // own id and form definition id, and the form definition's id, tying the three
                // rows together.
                val cwTemplate = getServiceRequestTemplate(srTemplate, unityId)
                cwTemplates.add(cwTemplate)

                val domainItemTypeData: DomainItemType = getDomainItemType(unityId, srTemplate)
                domainItemTypes.add(domainItemTypeData)

                val formDefinition: FormDefinition = getFormDefinition(unityId, srTemplate)
                formDefinitions.add(formDefinition)
            }
        }
        // Each domain item type built above gets exactly one link to the asset
        // create-related-service-request action id.
        val actionDomainItemTypes = domainItemTypes.map {
            Action_DomainItemType(
                ServiceRequestConfigurations.assetCreateRelatedServiceRequestActionId,
                it._id
            )
        }

        // The inserts are grouped in one transaction; domain values and application links are
        // derived from the template rows built in memory above, not read back from the database.
        configDatabase.transaction {
            ConfigDatabaseUtil.insertDomainItemTypes(configDatabase, domainItemTypes)
            ConfigDatabaseUtil.insertActionDomainItemType(configDatabase, actionDomainItemTypes)
            ConfigDatabaseUtil.insertFormDefinitions(configDatabase, formDefinitions)
            ConfigDatabaseUtil.insertPelnetixServiceRequestTemplates(configDatabase, cwTemplates)
            // Each template yields two domain values: one in the template domain keyed by problem
            // id, one in the work order type domain keyed by domain item type id.
            ConfigDatabaseUtil.insertDomainValues(
                configDatabase,
                serviceRequestDomainValues(cwTemplates) + workOrderTypeDomainValues(cwTemplates)
            )
            ConfigDatabaseUtil.insertApplicationDomainItemType(
                configDatabase,
                getApplicationDomainitemtypes(cwTemplates)
            )
        }

        // Cleared after the transaction so later reads of form definition attributes and domain
        // values reload the rows just written instead of cached ones.
        configCacheInterface.formDefinitionAttributeDefinitionsCache.clear()
        configCacheInterface.domainValueByDomainNameCache.clear()
        configCacheInterface.domainValueDataByDomainNameCache.clear()
    }

    /**
     * Builds the cross product of classification modules and templates: with 2 modules and 3
     * templates it returns 6 links, each stamped with the current user id and the flag true.
     */
    private fun getApplicationDomainitemtypes(localServiceRequestTemplates: List<CWServiceRequestTemplate>): List<Application_DomainItemType> {
        val classificationModuleIds = ServiceRequestConfigurations.classificationModules
        val applicationWorkOrderTypes = mutableListOf<Application_DomainItemType>()
        classificationModuleIds.forEach { moduleId ->
            applicationWorkOrderTypes.addAll(localServiceRequestTemplates.map {
                Application_DomainItemType(
                    moduleId,
                    it.domainItemTypeId,
                    credentials.userId,
                    true
                )
            })
        }
        return applicationWorkOrderTypes
    }

    /**
     * The domain value name here is the domain item type id, unlike serviceRequestDomainValues,
     * which uses the problem id.
     */
    private fun workOrderTypeDomainValues(localServiceRequestTemplates: List<CWServiceRequestTemplate>): List<DomainValue> {
        return localServiceRequestTemplates.map {
            ConfigDatabaseUtil.getDomainValue(
                domainName = "sr_work_order_type",
                domainValueName = it.domainItemTypeId,
                domainValueDescription = it.description
            )
        }
    }

    /**
     * The problem id is stored in string form with the Long key type marker, so problemSid 42
     * becomes the domain value name "42".
     */
    private fun serviceRequestDomainValues(localServiceRequestTemplates: List<CWServiceRequestTemplate>): List<DomainValue> {
        return localServiceRequestTemplates.map {
            ConfigDatabaseUtil.getDomainValue(
                domainName = "city_works_service_request_template",
                domainValueName = it.problemSid.toString(),
                domainValueDescription = it.description,
                keyType = ConfigDatabaseUtil.KeyType.Long.typeId
            )
        }
    }

    /**
     * A missing description becomes an empty string; the form uses the service request map layer,
     * the localized service request label, the template domain name and the shared card, sort and
     * filter configs, with remaining fields null or zero.
     */
    private fun getFormDefinition(
        unityId: String,
        srTemplate: ProblemLeafBase
    ): FormDefinition {
        val description = srTemplate.description ?: ""
        val formDefinition = FormDefinition(
            unityId,
            description,
            ServiceRequestConfigurations.serviceRequestMapLayerId,
            null,
            null,
            0L,
            null,
            text(SharedRes.strings.service_request),
            0L,
            "city_works_service_request_template",
            null,
            ServiceRequestCardConfig.config,
            ServiceRequestSortConfig.config,
            ServiceRequestFilterConfig.config,
            null,
            0L,
            null,
            null,
            null,
            0L,
            null,
            0L
        )
        return formDefinition
    }

    /**
     * Asset and assignment table names are both "-1", and the form definition id equals the type's
     * own id, matching the form built by getFormDefinition.
     */
    private fun getDomainItemType(
        unityId: String,
        srTemplate: ProblemLeafBase
    ) = createDomainItemType(
        _id = unityId,
        description = srTemplate.description,
        assetTableName = "-1",
        assignmentTableName = "-1",
        formDefinitionId = unityId,
        domainClassificationId = ServiceRequestConfigurations.serviceRequestClassificationId
    )

    /**
     * Nullable numeric ids fall back to 0 and a missing applyToEntity to an empty string; only the
     * Branch question model sets isBranchTree to 1, every other model gives 0.
     */
    private fun getServiceRequestTemplate(
        srTemplate: ProblemLeafBase,
        unityId: String
    ): CWServiceRequestTemplate {
        return CWServiceRequestTemplate(
            isBranchTree = if (srTemplate.qaModel == QASequenceModel.Branch) 1L else 0L,
            comments = srTemplate.comments,
            defaultProjectSid = srTemplate.defaultProjectSid?.toLong() ?: 0L,
            description = srTemplate.description,
            dispatchTo = srTemplate.dispatchTo?.toLong() ?: 0L,
            domainId = srTemplate.domainId?.toLong() ?: 0L,
            priority = srTemplate.priority,
            problemCode = srTemplate.problemCode,
            problemSid = srTemplate.problemSid?.toLong() ?: 0L,
            reqCustFieldCatId = srTemplate.reqCustFieldCatId?.toLong() ?: 0L,
            submitTo = srTemplate.submitTo?.toLong() ?: 0L,
            domainItemTypeId = unityId,
            applyToEntity = srTemplate.applyToEntity ?: ""
        )
    }
}
