package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.OfflineCacheUtilsJvm
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.common.AssetConfigurationInterface
import com.welvavex.data.sync.common.AttachmentSyncInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.storage.FileDependenciesHelperInterface
import java.io.IOException

class PelnetixDataRepository(
    private val caseConfigurations: CaseConfigurationsInterface,
    private val caseTaskConfigurations: CaseTaskConfigurationsInterface,
    private val caseViolationConfigurations: CaseViolationConfigurationsInterface,
    private val caseTemplateSyncSync: CaseTemplateSyncInterface,
    private val pelnetixService: PelnetixServiceInterface,
    private val inspectionTemplatesSync: InspectionTemplatesSyncInterface,
    private val inspectionConfigurations: InspectionConfigurationsInterface,
    private val workOrderTemplatesSync: WorkOrderTemplatesSyncInterface,
    private val workOrderTasks: WorkOrderTasksInterface,
    private val serviceRequestTemplateSync: ServiceRequestTemplateSyncInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val workOrderConfigurations: WorkOrderConfigurationsInterface,
    private val serviceRequestConfigurations: ServiceRequestConfigurationsInterface,
    private val assetConfigurations: AssetConfigurationInterface,
    private val allActivitySync: AllActivitySyncInterface,
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val configCache: ConfigCacheInterface,
    private val mapHelper: MapHelperInterface,
    private val attachmentSync: AttachmentSyncInterface,
    val credentialsServiceInterface: CredentialsServiceInterface,
    private val syncState: SyncState,
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val fileDependenciesHelperInterface: FileDependenciesHelperInterface,
) : PelnetixDataRepositoryInterface, DbClient {

    private val configDatabase: ConfigDatabase by injectDB()
    private val configTempDatabase: ConfigDatabase by injectDB("temp")

    /**
     * Checks for Agency Pelnetix licenses
     */
    override suspend fun checkPelnetixLicenses(): Boolean {
        // Both checks are stored before combining, so the services check still runs when the
        // feature check returns false.
        val licensedFeatureChecks = pelnetixService.performLicenseFeatureCheck()
        val licensedServiceChecks = pelnetixService.performLicenseServicesCheck()
        return licensedFeatureChecks && licensedServiceChecks
    }

    /**
     * init Pelnetix Configuration.
     */
    override fun initPelnetixConfig() {
        try {
            // No stored PELNETIX_API_URL row gives null here. The base URL is then left
            // unchanged.
            val globalParameter = DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.globalParameterQueries.findById("PELNETIX_API_URL"),
            )
            // A row whose value is null also leaves the current base URL in place.
            globalParameter?.val_?.let {
                UnityApiConfiguration.setPelnetixBaseURL(it)
            }
        } catch (e: Exception) {
            // Failures are only logged, so the caller cannot tell whether the base URL was set.
            errorLog("Exception while fetching pelnetix config $e")
        }
    }

    /**
     * perform Integration Login and get token from service
     */
    override suspend fun performIntegrationLogin(): Boolean {
        // Any exception from fetching the token returns false, as an empty token does, so callers
        // get no exception.
        return try {
            val token = pelnetixService.getToken()
            return token.isNotEmpty()
        } catch (exp: Exception) {
            val message = "Exception while performing integration login $exp"
            errorLog(message, exp)
            return false
        }
    }

    /**
     * update Offline Map Area Details if the file is not present in the device
     */
    override fun checkOfflineMapAreas() {
        // The try wraps the whole loop, so one failing row stops the remaining rows from being
        // checked.
        try {
            val offlineMapAreas = configDatabase.offlineMapAreaQueries.selectAll().executeAsList()
            if (offlineMapAreas.isNotEmpty()) {
                for (offlineMapArea in offlineMapAreas) {
                    // Null IDs become empty strings before the file lookup.
                    val webMapId = offlineMapArea.webMapId.orEmpty()
                    val portalItemId = offlineMapArea.portalItemId.orEmpty()
                    if (!OfflineCacheUtilsJvm.doesOfflineMapAreaFileExist(
                            webMapId,
                            portalItemId,
                        )
                    ) {
                        // A zero file size and zero last-modified time record an area whose file
                        // is missing on the device. Rows whose file exists are left unchanged.
                        val updateOfflineMapArea = offlineMapArea.copy(
                            fileSize = 0,
                            lastModified = 0,
                        )
                        configDatabase.offlineMapAreaQueries.updateOfflineMapArea(
                            updateOfflineMapArea,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            errorLog("Exception while updateing offline Map Area $e")
        }
    }

    /**
     * download Pelnetix User Details
     */
    override suspend fun downloadPelnetixUserDetails() {
        try {
            val response = pelnetixService.fetchUser()
            // A null response value stores nothing, so any previously stored Pelnetix name, org
            // ID and user ID are kept.
            if (response.value != null) {
                val user = response.value
                // Null user fields go through StringUtils.getStringOrDefault instead of being
                // passed to the credentials service as null.
                credentialsServiceInterface.setPelnetixEmployeeLoginName(
                    StringUtils.getStringOrDefault(
                        user?.fullName,
                    ),
                )
                credentialsServiceInterface.setPelnetixOrgId(StringUtils.getStringOrDefault(user?.orgId))
                credentialsServiceInterface.setPelnetixUserId(StringUtils.getStringOrDefault(user?.userId))
            }
        } catch (e: IOException) {
            errorLog("Error in downloadPelnetixUserDetails: ${e.message}")
            throw e
        }
    }

}
