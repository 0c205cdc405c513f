/*
 * Brings the remote service request templates into the local configuration database and sets up
 * the form and domain records that each one needs. Full templates are fetched by the problem sids
 * from the template list. Each template then gets a single id, reused from its stored row when it
 * has one. That id is shared by its template row, domain item type, form definition, action link,
 * domain values and application links. All of these are written in one transaction, several caches
 * are cleared, and the stored templates are passed on for display groups and attributes.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.findAllCwServiceRequestTemplates
import com.welvavex.data.ConfigDatabaseUtil.getDomainValue
import com.welvavex.data.ConfigDatabaseUtil.insertActionDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertApplicationDomainItemType
import com.welvavex.data.ConfigDatabaseUtil.insertPelnetixServiceRequestTemplates
import com.welvavex.data.ConfigDatabaseUtil.insertDomainItemTypes
import com.welvavex.data.ConfigDatabaseUtil.insertDomainValues
import com.welvavex.data.ConfigDatabaseUtil.insertFormDefinitions
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.domainitem.SortConfig
import com.welvavex.data.repository.util.configJson
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.data.sync.cityworkssync.common.CardConfigData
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
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.encodeToString
import tables.action.Action_DomainItemType
import tables.apps.Application_DomainItemType
import tables.pelnetix.CWServiceRequestTemplate
import tables.forms.DomainValue
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

internal class ServiceRequestTemplateSync(
    private val credentials: CredentialsServiceInterface,
    private val serviceRequestConfigurations: ServiceRequestConfigurationsInterface,
    private val configCacheInterface: ConfigCacheInterface,
) : ServiceRequestTemplateSyncInterface {
    /**
     * Two calls are needed: the first returns the template list, and its non-null problem sids are
     * used to fetch full templates. Entries with no problem sid are dropped before the second
     * call.
     */
    override suspend fun fetchProblemLeafBases(pelnetixService: PelnetixServiceInterface, configDatabase: ConfigDatabase): List<ProblemLeafBase> =
        pelnetixService.fetchServiceRequestTemplates().let { templateList ->
            pelnetixService.fetchServiceRequestTemplateByIds(templateList.mapNotNull { it.problemSid })
        }

    override suspend fun fetchProblemNodes(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
    ): List<ProblemNode> = pelnetixService.fetchServiceRequestProblemNodes()

    /**
     * Persisting has to come first, because the display group step reads templates back from the
     * database rather than using the incoming list. Only the stored rows carry the domain item
     * type ids assigned during persisting.
     */
    override fun insertServiceRequestTemplateConfigs(
        templateList: List<ProblemLeafBase>,
        universalCustomFieldList: List<CWFieldBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        isEmptyAccountDomains: Boolean,
        configDatabase: ConfigDatabase,
        pelnetixService: PelnetixServiceInterface,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        deleteAndInsertNewTemplates: Boolean,
        costJobData: CostJobData?,
    ) {
        // Runs the deletion (when requested), the id assignment and the transactional inserts
        // before anything is read back.
        persistServiceRequestTemplates(configDatabase, templateList, deleteAndInsertNewTemplates)
        val localTemplateList = configDatabase.findAllCwServiceRequestTemplates()
        serviceRequestConfigurations.insertDisplayGroupAndAttributes(
            configDatabase,
            localTemplateList,
            crewEmployees,
            isEmptyAccountDomains,
            universalCustomFieldList,
            crewEquipments,
            costJobData
        )
    }

    private fun persistServiceRequestTemplates(
        configDatabase: ConfigDatabase,
        serviceRequestTemplates: List<ProblemLeafBase>,
        deleteAndInsertNewTemplates: Boolean = false,
    ) {
        // The loop only fills these lists; nothing is written until the transaction below.
        val cwTemplates: ArrayList<CWServiceRequestTemplate> = ArrayList<CWServiceRequestTemplate>()
        val domainItemTypes: ArrayList<DomainItemType> = ArrayList<DomainItemType>()
        val formDefinitions: ArrayList<FormDefinition> = ArrayList<FormDefinition>()

        // Problem sid -> domain item type id of templates already stored locally
        val downloadedTemplates: Map<Long, String> =
            configDatabase.findAllCwServiceRequestTemplates().associateBy({ it.problemSid }, { it.domainItemTypeId })

        for (srTemplate: ProblemLeafBase in serviceRequestTemplates) {
            // Stored templates whose sid is absent from the incoming list are collected. For
            // example, with stored sids 10 and 11 and incoming sids 10 and 12, sid 11 is selected.
            if (deleteAndInsertNewTemplates) {
                val srTemplatesToBeDeleted = downloadedTemplates.filterNot {
                    // Stored keys are Long while incoming problem sids are Int, so each key is
                    // converted to Int before the membership test.
                    serviceRequestTemplates.map { it.problemSid }.contains(it.key.toInt())
                }

                if (srTemplatesToBeDeleted.isNotEmpty()) {
                    info("Deleting invalid service request templates: ${srTemplatesToBeDeleted.keys}")
                    // Template rows are removed by problem sid, and domain item types by their
                    // stored ids. Only domain item types in the two service request
                    // classifications are removed.
                    configDatabase.cWServiceRequestTemplateQueries.deleteByIds(srTemplatesToBeDeleted.keys)
                    configDatabase.domainItemTypeQueries.deleteByIdsAndClassificationIds(
                        srTemplatesToBeDeleted.values.map { it },
                        listOf(
                            ServiceRequestConfigurations.serviceRequestClassificationId,
                            ServiceRequestConfigurations.serviceRequestChildClassificationId
                        )
                    )
                    // Hierarchy rows are matched by the problem sids as strings, within the
                    // service request classification.
                    configDatabase.domainItemTypeHierarchyQueries.deleteByIds(
                        srTemplatesToBeDeleted.keys.map { it.toString() },
                        ServiceRequestConfigurations.serviceRequestClassificationId
                    )
                }
            }

            // Templates without a problem sid produce no records at all.
            srTemplate.problemSid?.let { sid: Int ->
                val id: String = downloadedTemplates[sid.toLong()] ?: Sequence.nextValStr
                val cwTemplate: CWServiceRequestTemplate = getServiceRequestTemplate(srTemplate, id)
                cwTemplates.add(cwTemplate)

                val domainItemTypeData: DomainItemType = getDomainItemType(id = id, srTemplate = srTemplate)
                domainItemTypes.add(domainItemTypeData)

                val formDefinition = getFormDefinition(id, srTemplate)
                formDefinitions.add(formDefinition)
            }
        }


        // Every domain item type built here is linked to the same create-related-service-request
        // action.
        val actionDomainItemTypes = domainItemTypes.map {
            Action_DomainItemType(
                ServiceRequestConfigurations.assetCreateRelatedServiceRequestActionId, it._id
            )
        }

        // All six inserts share one transaction, so the template rows, types, forms, links and
        // domain values are stored together.
        configDatabase.transaction {
            configDatabase.insertDomainItemTypes(domainItemTypes)
            configDatabase.insertActionDomainItemType(actionDomainItemTypes)
            configDatabase.insertFormDefinitions(formDefinitions)
            configDatabase.insertPelnetixServiceRequestTemplates(cwTemplates)
            // Each template gives two domain values, one per domain, so three templates give six
            // rows.
            configDatabase.insertDomainValues(
                domainValues = serviceRequestDomainValues(cwTemplates) + workOrderTypeDomainValues(
                    cwTemplates
                )
            )
            configDatabase.insertApplicationDomainItemType(getApplicationDomainitemtypes(cwTemplates))
        }

        // These caches are cleared after the writes so that later lookups reload the new form
        // definitions and domain values.
        configCacheInterface.formDefinitionAttributeDefinitionsCache.clear()
        configCacheInterface.domainValueByDomainNameCache.clear()
        configCacheInterface.domainValueDataByDomainNameCache.clear()
    }

    /**
     * Builds the cross product of classification modules and templates. Two modules and three
     * templates give six rows, each marked as parent and stamped with the current user id from
     * credentials.
     */
    private fun getApplicationDomainitemtypes(
        localServiceRequestTemplates: List<CWServiceRequestTemplate>,
    ): List<Application_DomainItemType> =
        buildList {
            addAll(elements = ServiceRequestConfigurations.classificationModules.flatMap { classificationId ->
                localServiceRequestTemplates.map {
                    Application_DomainItemType(
                        application_id = classificationId,
                        domainitemtype_id = it.domainItemTypeId,
                        parent = true,
                        user_id = credentials.getUserId()
                    )
                }
            })
        }

    /**
     * The code is the template's domain item type id, so choosing a value in this domain selects
     * the local type, not the remote sid.
     */
    private fun workOrderTypeDomainValues(localServiceRequestTemplates: List<CWServiceRequestTemplate>): List<DomainValue> =
        localServiceRequestTemplates.map { cwTemplate ->
            getDomainValue(
                domainName = "sr_work_order_type",
                code = cwTemplate.domainItemTypeId,
                description = cwTemplate.description,
            )
        }

    /**
     * The code is the problem sid as text, with a Long key type so it is compared as a number. A
     * template stored with no sid has sid 0, so its code is "0".
     */
    private fun serviceRequestDomainValues(localServiceRequestTemplates: List<CWServiceRequestTemplate>): List<DomainValue> =
        localServiceRequestTemplates.map {
            getDomainValue(
                domainName = "city_works_service_request_template",
                code = it.problemSid.toString(),
                description = it.description,
                keytype = ConfigDatabaseUtil.KeyType.Long.typeId.toLong(),
            )
        }

    /**
     * The form definition id passed in is the same id as the domain item type, which lets each
     * type find its form. A missing description becomes an empty string. The sort config is stored
     * as JSON built from the sortable attributes, while the card and filter configs are passed as
     * they are.
     */
    private fun getFormDefinition(
        unityId: String,
        srTemplate: ProblemLeafBase,
    ): FormDefinition {
        val formDefinition = FormDefinition(
            unityId,
            srTemplate.description ?: "",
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
            configJson.encodeToString(
                SortConfig.serializer(),
                SortConfig(ServiceRequestSortConfig.config.sortableAttributes)
            ),
            ServiceRequestFilterConfig.config,
            null,
            0L,
            null,
            null,
            null,
            0L,
            null,
            1,
            0L,
        )
        return formDefinition
    }

    /**
     * Only the id, description and service request classification vary between templates; the
     * other values are the same fixed ones for every template.
     */
    private fun getDomainItemType(
        id: String,
        srTemplate: ProblemLeafBase,
    ): DomainItemType {
        // The form definition id is set equal to the domain item type id.
        val domainItemType: DomainItemType = createDomainItemType(
            _id = id,
            description = srTemplate.description,
            initialstatus_id = "-1",
            application_id = "-1",
            formdefinition = id,
            domain_item_classification_id = ServiceRequestConfigurations.serviceRequestClassificationId,
        )
        return domainItemType
    }

    /**
     * Nullable numeric fields are widened to Long, and 0 replaces a missing value. The QA model is
     * stored as 1 for a branching sequence and 0 otherwise. A missing applyToEntity becomes an
     * empty string.
     */
    private fun getServiceRequestTemplate(srTemplate: ProblemLeafBase, id: String): CWServiceRequestTemplate {
        return CWServiceRequestTemplate(
            isBranchingModel = if (srTemplate.qaModel == QASequenceModel.Branch) 1L else 0L,
            comments = srTemplate.comments,
            defaultProjectSid = srTemplate.defaultProjectSid?.toLong() ?: 0L,
            description = srTemplate.description,
            dispatchTo = srTemplate.dispatchTo?.toLong() ?: 0L,
            domainId = srTemplate.domainId?.toLong() ?: 0L,
            domainItemTypeId = id,
            priority = srTemplate.priority,
            problemCode = srTemplate.problemCode,
            problemSid = srTemplate.problemSid?.toLong() ?: 0L,
            reqCustFieldCatId = srTemplate.reqCustFieldCatId?.toLong() ?: 0L,
            submitTo = srTemplate.submitTo?.toLong() ?: 0L,
            applyToEntity = srTemplate.applyToEntity ?: "",
        )
    }
}
