package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.UserPrefUtils
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.contractor.ContractorBase
import com.welvavex.kmp.util.info
import tables.classification.CategoryValue
import tables.forms.DomainValue

/**
 * Pulls Pelnetix lookup lists through the service and stores them as domain values and categories
 * in the config database.
 */
class PelnetixDataRepository(
    private val pelnetixService: PelnetixServiceInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface
) : PelnetixDataRepositoryInterface, DbClient {

    /**
     * All of these except the spatial reference key are domain names written to the domain table.
     * The spatial reference key is a user preference key.
     */
    private companion object Utils {
        private const val KEY_INSPECTION_STATUS = "city_works_inspection_status"
        private const val KEY_INSPECTION_PRIORITY = "city_works_inspection_priority"
        private const val KEY_WORKORDER_STATUS = "city_works_workorder_status"
        private const val KEY_WORKORDER_PRIORITY = "city_works_workorder_priority"
        private const val KEY_WORKORDER_CONTRACT = "city_works_workorder_contract"
        private const val KEY_CONTRACTORS = "city_works_contractor"
        private const val KEY_SERVICE_REQUEST_STATUS = "city_works_service_request_status"
        private const val KEY_SERVICE_REQUEST_CALLER_TYPE =
            "city_works_service_request_caller_type"
        private const val KEY_SERVICE_REQUEST_CALLER_TITLE =
            "city_works_service_request_caller_title"
        private const val KEY_PELNETIX_SPATIAL_REFERENCE_ID = "pk_pelnetix_spatial_reference_id"
        private const val DOMAIN_PROJECT = "pelnetix_project"
        private const val DOMAIN_DISTRICTS = "city_works_inspection_district"
    }

    // Fetches the designer preferences and every Pelnetix lookup list, turns them into
    // domain values and replaces the stored domain values and categories with them.
    override suspend fun downloadPelnetixConfig(tempDb: Boolean) {
        var contractors: List<ContractorBase>
        run {
            // Every delete and insert below targets this one database, so a temp sync never
            // touches the live config.
            val db = if (tempDb) configTempDatabase else configDatabase
            info("-- Designer Preferences --")
            val designerPreferences = pelnetixService.fetchDesignerPreferences()
            val filteredPreferences = designerPreferences.filter {
                val setOfPreferences = setOf(
                    "INSPSTATUS",
                    "MOBILECOMPLETESRSTATUS",
                    "MOBILECOMPLETEWOSTATUS",
                    "WORKORDERSTATUS",
                    "MOBILECOMPLETEINSPSTATUS",
                    "REQUESTSTATUS",
                    "CWWKID"
                )
                // Only these elements reach the status downloads and the spatial reference
                // handling below. Every other designer preference is dropped.
                it.element.isNullOrEmpty().not() && it.element in setOfPreferences

            }
            info("")
            for (preference in filteredPreferences) {
                preference.element?.let {
                    if (it == "CWWKID") {
                        // A missing or non-numeric default falls back to 102100. For example,
                        // "3857" stores 3857 and "abc" stores 102100.
                        val long =
                            preference.defaultValue?.toLongOrNull()
                                ?: 102100
                        UserPrefUtils.setPref(
                            KEY_PELNETIX_SPATIAL_REFERENCE_ID,
                            long
                        )

                        // This parses the raw value again, so the log shows "null" when the
                        // fallback was stored.
                        info("Preference: Spatial Reference = " + preference.defaultValue?.toLongOrNull().toString())
                    }
                }
            }
            info("")
            info("-- Inspection Status --")
            val inspectionStatus = downloadInspectionStatus(filteredPreferences)
            info("")
            info("-- Inspection Priorities --")
            val inspectionPriorities = downloadInspectionPriorities()
            info("")
            info("-- WorkOrder Status --")
            val workOrderStatus = downloadWorkorderStatus(db, filteredPreferences)
            info("")
            info("-- WorkOrder Priorities --")
            val workOrderPriorities = downloadWorkorderPriorities()
            info("")
            info("-- WorkOrder Contracts --")
            val workOrderContracts = downloadWorkOrderContract()
            info("")
            info("-- WorkOrder Contractors --")
            contractors = downloadContractors()
            info("")
            info("-- Service Request Status --")
            val requestStatus = downloadServiceRequestStatus(filteredPreferences)
            info("")
            info("-- Service Request Caller Type --")
            val requestCallerTypes = downloadServiceRequestCallerTypes()
            info("")
            info("-- Service Request Caller Title --")
            val requestCallerTitles = downloadServiceRequestCallerTitles()
            info("")
            info("-- Caller Districts --")
            val districts = downloadDistricts()
            info("")
            info("-- Project QuickView --")
            val projects = downloadProjectsOverView()
            info("")

            // Statuses with a code become domain values; those without a code map to null
            val inspectionStatusDomainValues: List<DomainValue?> =
                inspectionStatus.map {
                    // Entries without a code become null here and are dropped by filterNotNull
                    // before insert.
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_INSPECTION_STATUS,
                            code = code,
                            value = it.description,
                        )
                    }
                }
            val districtsDomainValues: List<DomainValue?> =
                districts.map {
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = DOMAIN_DISTRICTS,
                            code = code,
                            value = it.description,
                        )
                    }
                }
            val domainServiceRequestsCallerTypes: List<DomainValue?> =
                requestCallerTypes.map {
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_SERVICE_REQUEST_CALLER_TYPE,
                            code = code,
                            value = it.description,
                        )
                    }
                }
            val domainServiceRequestsCallerTitles =
                requestCallerTitles.map {
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_SERVICE_REQUEST_CALLER_TITLE,
                            code = code,
                            value = it.description,
                        )
                    }
                }
            // A set, so a category value produced by both inspection and work order priorities is
            // inserted once if the two are equal.
            val categoryValueList = mutableSetOf<CategoryValue>()
            val commonCategory = commonConfigSyncHelper.getCategory()
            val inspectionPriorityListDomainListValues: List<DomainValue?> =
                inspectionPriorities.map { it ->
                    val categoryValue =
                        commonConfigSyncHelper.getCategoryValue(it, commonCategory)
                    // The category value is kept even when the priority has no code and its domain
                    // value is dropped.
                    categoryValueList.add(categoryValue)
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_INSPECTION_PRIORITY,
                            code = code,
                            value = it.description,
                            categoryId = categoryValue.category,
                        )
                    }
                }
            val workOrderStatusDomainListValues: List<DomainValue?> =
                workOrderStatus.map {
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_WORKORDER_STATUS,
                            code = code,
                            value = it.description,
                        )
                    }
                }
            val workOrderPriorityDomainListValue = workOrderPriorities.map {
                val categoryValue =
                    commonConfigSyncHelper.getCategoryValue(it, commonCategory)
                categoryValueList.add(categoryValue)
                it.code?.let { code ->
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = KEY_WORKORDER_PRIORITY,
                        code = code,
                        value = it.description,
                        categoryId = categoryValue.category,
                    )
                }
            }
            // Contract, contractor and project codes come from toString() of their ids, so no
            // entry is skipped for a missing code.
            val workOrderContractDomainList: List<DomainValue?> =
                workOrderContracts.map {
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = KEY_WORKORDER_CONTRACT,
                        code = it.contractId.toString(),
                        value = it.contractNumber,
                    )
                }
            // Contractor codes are tagged with the Long key type. The other domains use the
            // default type.
            val contractorsDomainList: List<DomainValue?> = contractors.map {
                ConfigDatabaseUtil.getDomainValue(
                    domainName = KEY_CONTRACTORS,
                    code = it.contractorSid.toString(),
                    value = it.contractorName,
                    categoryId = null,
                    domainType = ConfigDatabaseUtil.KeyType.Long.typeId
                )
            }
            val project: List<DomainValue?> = projects.map {
                ConfigDatabaseUtil.getDomainValue(
                    domainName = DOMAIN_PROJECT,
                    code = it.projectSid.toString(),
                    value = it.projectName
                )
            }
            // A null code here becomes the text "null" through toString() instead of being
            // dropped.
            val serviceRequestStatusDomainList = requestStatus.map {
                ConfigDatabaseUtil.getDomainValue(
                    domainName = KEY_SERVICE_REQUEST_STATUS,
                    code = it.code.toString(),
                    value = it.description,
                )
            }
            // Runs before the domain deletes. It depends only on whether any project was
            // downloaded, not on the project codes.
            handleWorkOrderProjectAttributeVisibility(db, project.isNotEmpty())
            val domainNames = listOf(
                KEY_INSPECTION_STATUS,
                KEY_INSPECTION_PRIORITY,
                KEY_WORKORDER_STATUS,
                KEY_WORKORDER_PRIORITY,
                DOMAIN_PROJECT,
                DOMAIN_DISTRICTS,
                KEY_SERVICE_REQUEST_CALLER_TYPE,
                KEY_SERVICE_REQUEST_CALLER_TITLE,
                KEY_WORKORDER_CONTRACT,
                KEY_CONTRACTORS,
            )
            // Old values are removed before the new list is built and inserted. This delete is not
            // part of the transaction below.
            ConfigDatabaseUtil.deleteDomainValuesByDomainNames(db, domainNames)
            val domainValues = inspectionStatusDomainValues +
                    inspectionPriorityListDomainListValues +
                    workOrderStatusDomainListValues +
                    workOrderPriorityDomainListValue +
                    project +
                    serviceRequestStatusDomainList +
                    districtsDomainValues +
                    domainServiceRequestsCallerTypes +
                    domainServiceRequestsCallerTitles +
                    workOrderContractDomainList +
                    contractorsDomainList
            // Also runs outside the transaction, so a failure during the inserts leaves categories
            // and the deleted domains empty until the next sync.
            deleteCategoryAndCategoryValues(db)
            // The inserts are grouped so they land together or not at all.
            db.transaction {
                // The shared category goes in first, because the priority category values and
                // domain values carry its id.
                db.categoryQueries.insertCategory(commonCategory)
                categoryValueList.forEach { categoryValue ->
                    db.categoryQueries.insertCategoryValue(categoryValue)
                }
                domainValues.filterNotNull().forEach { domain ->
                    db.domainsQueries.insertDomainValue(
                        domain_name = domain.domain_name,
                        description = domain.description,
                        code = domain.code,
                        category = domain.category,
                        sort_order = domain.sort_order,
                        domain_type = domain.domain_type
                    )
                }
            }
        }
    }

}
