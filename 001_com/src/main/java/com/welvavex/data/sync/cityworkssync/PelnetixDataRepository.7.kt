package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.map.esri.ApiConfiguration
import com.welvavex.data.repository.map.esri.Webmap
import com.welvavex.data.repository.map.esri.WebmapApiInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.common.AssetConfigurationInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import unnamed.tokenStoreForMap

/**
 * Delegates configuration and activity sync to per-domain helpers. Where tempDb is used, it picks
 * the temporary config database instead of the main one.
 */
class PelnetixDataRepository(
    private val caseConfigurations: CaseConfigurationsInterface,
    private val caseTaskConfigurations: CaseTaskConfigurationsInterface,
    private val caseViolationConfigurations: CaseViolationConfigurationsInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val inspectionConfigurations: InspectionConfigurationsInterface,
    private val workOrderTemplatesSync: WorkOrderTemplatesSyncInterface,
    private val workOrderTasks: WorkOrderTasksInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val workOrderConfigurations: WorkOrderConfigurationsInterface,
    private val serviceRequestConfigurations: ServiceRequestConfigurationsInterface,
    private val assetConfigurations: AssetConfigurationInterface,
    private val allActivitySync: AllActivitySyncInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val credentialsServiceInterface: CredentialsServiceInterface
) : PelnetixDataRepositoryInterface, DbClient {

    /**
     * Returns the fetched map unchanged, while storing its templates flattened across all keys.
     * Tasks are fetched only for templates that auto-create tasks.
     */
    override suspend fun fetchAndPersistWorkorderTemplateBases(tempDb: Boolean): Map<String, List<WOTemplateBase>> {
        // The templates and their tasks are written to this one database, so they always land
        // together.
        val configDB = if (tempDb) getConfigTempDatabase() else getConfigDatabase()

        val data = workOrderTemplatesSync.fetchWoTemplateBases(pelnetixService, configDB)

        // Lists from every key are concatenated in map order. A template appearing under two keys
        // is added twice.
        val woTemplateList = mutableListOf<WOTemplateBase>().apply {
            data.forEach { addAll(it.value) }
        }

        // Templates are persisted before their tasks are fetched, so every task id fetched below
        // refers to a template already stored.
        workOrderTemplatesSync.persistWorkOrderTemplates(configDB, woTemplateList)

        // autoCreateTask is nullable, so null counts as false. Templates without an id are
        // dropped. Example: (true, "7"), (null, "8") and (true, null) yield ["7"].
        val templateIdList: List<String> =
            woTemplateList.filter {
                it.autoCreateTask == true
            }.mapNotNull {
                it.woTemplateId
            }

        // Runs even when templateIdList is empty.
        workOrderTasks.fetchAndPersistWorkOrderTemplateTasks(
            pelnetixService,
            configDB,
            templateIdList
        )

        return data
    }

    override suspend fun fetchAndPersistCustomFieldAttributes(tempDb: Boolean) : List<CategoryCustField> {
        return customFieldConfig.fetchAndPersistCustomFieldAttributes(pelnetixService, tempDb)
    }

    override suspend fun fetchAndPersistCustomFieldsCodeTypes(
        tempDb: Boolean,
        customFields: List<CategoryCustField>,
        universalCustomFields: List<CWFieldBase>
    ) {
        // Code types are stored in the same database that tempDb selects for the other config
        // steps.
        val config = if (tempDb) getConfigTempDatabase() else getConfigDatabase()

        commonConfigSyncHelper.fetchAndPersistCustomFieldsCodeTypes(config, customFields, universalCustomFields)
    }

    override fun persistWorkorderUniversalCustomFields(
        tempDb: Boolean,
        universalCustomFields: List<CWFieldBase>
    ) {
        val config = if (tempDb) getConfigTempDatabase() else getConfigDatabase()
        workOrderConfigurations.persistWorkorderUniversalCustomFields(config, universalCustomFields)
    }

    override fun persistDomainItemTypeMapLayer(
        tempDb: Boolean,
        deleteExistingEntries: Boolean,
        businessCaseLabelItems: Map<Long, List<BusinessCaseLabelItemBase>>,
        entityToInspectionTemplates: Map<String, List<InspTemplateBase>>,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    ) {
        commonConfigSyncHelper.persistDomainItemTypeMapLayer(
            tempDb,
            deleteExistingEntries,
            businessCaseLabelItems,
            entityToInspectionTemplates,
            entityToWoTemplateList,
            entityToSrTemplateList
        )
    }

    override suspend fun fetchAndPersistSavedQueries(tempDb: Boolean) {
        allActivitySync.syncSavedQueries(pelnetixService)
    }

    override suspend fun fetchAndPersistCases(tempDb: Boolean) {
        allActivitySync.syncCases(pelnetixService)
    }

    override suspend fun fetchAndPersistInspections(tempDb: Boolean) {
        allActivitySync.syncInspections(pelnetixService)
    }

    override suspend fun fetchAndPersistWorkorders(tempDb: Boolean) {
        allActivitySync.syncWorkorders(pelnetixService)
    }

    override suspend fun fetchAndPersistServiceRequests(tempDb: Boolean) {
        allActivitySync.syncServiceRequests(pelnetixService)
    }

    override suspend fun fetchAndPersistRelatedActivities(tempDb: Boolean) {
        allActivitySync.syncRelatedActivities(pelnetixService)
    }

    override suspend fun insertCaseDomainItemClassification(tempDb: Boolean) {
        // All three case classifications are written to the same chosen database, in this order.
        val config = if (tempDb) getConfigTempDatabase() else getConfigDatabase()

        caseConfigurations.insertDomainItemClassification(config)
        caseViolationConfigurations.insertDomainItemClassification(config)
        caseTaskConfigurations.insertDomainItemClassification(config)
    }

    override suspend fun insertInspectionDomainItemClassification(tempDb: Boolean) {
        val config = if (tempDb) getConfigTempDatabase() else getConfigDatabase()

        inspectionConfigurations.insertInspectionDomainItemClassification(config)
    }

    override suspend fun insertClassificationAndRelatedConfigs(tempDb: Boolean) {
        val config = if (tempDb) getConfigTempDatabase() else getConfigDatabase()

        workOrderConfigurations.insertWorkorderDomainItemClassification(config)
    }

    override suspend fun insertServiceRequestDomainItemClassification(tempDb: Boolean) {
        val config = if (tempDb) getConfigTempDatabase() else getConfigDatabase()

        serviceRequestConfigurations.insertServiceRequestDomainItemClassification(config)
    }

    override suspend fun insertAssetDomainItemClassification(tempDb: Boolean) {
        val config = if (tempDb) getConfigTempDatabase() else getConfigDatabase()

        assetConfigurations.insertAssetDomainItemClassification(config)
    }

    override suspend fun insertMapConfig(tempDb: Boolean) {
        caseConfigurations.insertMapConfig()
        inspectionConfigurations.insertMapConfig()
        workOrderConfigurations.insertMapConfig()
        serviceRequestConfigurations.insertMapConfig()
    }

    /**
     * Creates and returns a WebmapApiInterface instance for interacting with the web map REST API.
     *
     * @param mapBaseUrl Base URL for the mapping service endpoint.
     * @return An instance of WebmapApiInterface configured with the appropriate base URL.
     */
    private fun getWebMapApi(mapBaseUrl: String): WebmapApiInterface {
        val apiConfig = ApiConfiguration(mapBaseUrl)
        // The ApiConfiguration is passed as a Koin parameter, so the resolved instance is built
        // for this base URL.
        return get<WebmapApiInterface> { parametersOf(apiConfig) }
    }

    /**
     * Downloads a web map specification from the mapping service.
     *
     * @param webmapId The unique identifier of the web map to download.
     * @param mapBaseUrl The base URL for the mapping service.
     * @return A Webmap object containing the web map specification data, or null if the operation fails
     *         or authentication tokens are unavailable.
     */
    private suspend fun downloadWebMapSpecification(
        webmapId: String,
        mapBaseUrl: String
    ): Webmap? {
        // mapBaseUrl is joined without a separator, so it must end in "/". Otherwise "sharing" is
        // glued onto its last path segment.
        val webMapApi = getWebMapApi("${mapBaseUrl}sharing/rest/content/items/")

        // Get Credentials Token
        val tokenStore = credentialsServiceInterface.tokenStoreForMap()
        // With no map token, nothing is requested or logged. The caller gets the same null as for
        // a failed download.
        if (tokenStore == null) {
            return null
        }

        // Any exception from the request is logged with the webmap id and turned into null instead
        // of propagating.
        return runCatching {
            webMapApi.webmap.getWebmapData(
                webmapId,
                tokenStore.accessToken
            )
        }
            .onFailure { errorLog("Error downloading webmap specification for $webmapId: ${it.message}", it) }
            .getOrNull()
    }

}
