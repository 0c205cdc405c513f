/*
 * Syncs an agency's Pelnetix configuration and activity data between the Pelnetix service and the
 * local config databases, and pushes local activities and attachments back. Each step is its own
 * method that a caller runs in turn, and most take a tempDb flag that picks the "temp" config
 * database over the main one. The repository fetches from pelnetixService and turns the results
 * into table rows and domain values. It writes modules, entity types, lookup domains, storeroom
 * data and map layers itself, and hands the chosen database to per-module helpers for cases,
 * inspections, work orders, service requests and assets. Some steps rely on earlier ones:
 * storeroom stock reads the storeroom domains already stored, the crew step reads the employee sid
 * that getTokenPayload stored, and the maps returned by the template fetches have the shapes
 * persistDomainItemTypeMapLayer takes.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil.updateAttributeDefinition
import com.welvavex.data.ConfigDatabaseUtil.insertDomainValues
import com.welvavex.data.ConfigDatabaseUtil.findByColumnNameAndFormDefinitionId
import com.welvavex.data.ConfigDatabaseUtil.deleteDomainValuesByDomainNames
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.doesOfflineMapAreaFileExist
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
import com.welvavex.kmp.pelnetix.api.models.entity.Configuration
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.datetime.Clock
import tables.apps.Application
import tables.pelnetix.CWAssetAliases
import tables.pelnetix.CWEntity
import tables.pelnetix.CWInspectionTemplateEntityType
import tables.pelnetix.CWModule
import tables.user.UserAccount_Application
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.UserPrefUtils
import com.welvavex.kmp.pelnetix.api.models.Preference
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.util.warn
import com.welvavex.kmp.pelnetix.api.models.contractor.ContractorBase
import tables.classification.CategoryValue
import tables.forms.DomainValue
import com.welvavex.kmp.pelnetix.api.models.relates.ByTableName
import tables.pelnetix.StoreroomStock
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.InspTempEntityBase
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.data.repository.map.esri.ApiConfiguration
import com.welvavex.data.repository.map.esri.Webmap
import com.welvavex.data.repository.map.esri.WebmapApiInterface
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import unnamed.FILE_PATH_SEPARATOR
import unnamed.documentRoot
import unnamed.tokenStoreForMap
import com.welvavex.data.Sequence
import com.welvavex.data.repository.map.esri.SearchField
import com.welvavex.kmp.pelnetix.api.models.GISServiceType
import com.welvavex.kmp.pelnetix.api.models.SimpleGisServiceInfo
import com.welvavex.kmp.oauth.mapAuthConfig
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.map.MapLayer
import tables.map.MapService
import com.welvavex.data.repository.map.esri.OperationalLayer
import com.welvavex.data.repository.map.esri.SearchLayer
import com.welvavex.data.repository.util.currentTimestampSeconds
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.kmp.pelnetix.api.models.GISLayer
import com.welvavex.util.toImageBitmap
import kotlinx.serialization.encodeToString
import tables.map.OfflineMapArea
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.PreferenceDomain
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.pelnetix.api.models.ProjectNameDescription
import com.welvavex.kmp.pelnetix.api.models.entity.EntityConfiguration
import com.welvavex.kmp.pelnetix.api.models.workorder.contract.ContractBase
import app.cash.sqldelight.TransactionWithoutReturn
import com.welvavex.data.repository.util.toLong
import tables.apps.Application_WebMapConfig
import tables.classification.Category

/**
 * All fields are read-only references, so the class holds no mutable sync state of its own.
 * Module-specific parsing and storage live in the injected helpers, while lookup domains, entity
 * types, storeroom data and map configuration are built here.
 */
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

    // Main config database. Every tempDb method uses it when tempDb is false. The map, offline-map
    // and service request template methods use it regardless of the flag.
    private val configDatabase: ConfigDatabase by injectDB()
    // Second config database, resolved with the "temp" qualifier. It is chosen whenever a tempDb
    // argument is true, so the same download code can fill either copy.
    private val configTempDatabase: ConfigDatabase by injectDB("temp")

    /**
     * Checks for Agency Pelnetix licenses
     */
    override suspend fun checkPelnetixLicenses(): Boolean {
        // Both checks are awaited before the result is combined, so the services check still runs
        // when the feature check has already failed. The result is true only if both return true.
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
            // A stored row whose value is null is treated the same as a missing row.
            globalParameter?.val_?.let {
                UnityApiConfiguration.setPelnetixBaseURL(it)
            }
        } catch (e: Exception) {
            // Any failure, including a database error, is only logged. The app then continues with
            // whatever base URL UnityApiConfiguration already held.
            errorLog("Exception while fetching pelnetix config $e")
        }
    }

    /**
     * perform Integration Login and get token from service
     */
    override suspend fun performIntegrationLogin(): Boolean {
        // True only when the service returns a non-empty token. An empty token gives false, and
        // any exception is logged and also turned into false instead of being thrown.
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
        try {
            // Every stored area is checked. For each one whose map file is not on the device, size
            // and dateUpdated are set to 0, the same values downloadOfflineMapsForUser stores for
            // an area that is not downloaded. Areas whose file exists are left unchanged.
            val offlineMapAreas = configDatabase.offlineMapAreaQueries.selectAll().executeAsList()
            if (offlineMapAreas.isNotEmpty()) {
                for (offlineMapArea in offlineMapAreas) {
                    // A null id becomes an empty string before the file check, so the area is
                    // still checked instead of being skipped.
                    val webMapId = offlineMapArea.webMapId.orEmpty()
                    val portalItemId = offlineMapArea.portalItemId.orEmpty()
                    if (!doesOfflineMapAreaFileExist(
                            webMapId,
                            portalItemId,
                        )
                    ) {
                        val updateOfflineMapArea = offlineMapArea.copy(
                            size = 0,
                            dateUpdated = 0,
                        )
                        configDatabase.offlineMapAreaQueries.updateOfflineMapArea(
                            updateOfflineMapArea,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // The updates are not wrapped in a transaction. An error stops the loop at the failing
            // area, and areas updated before it keep their new values.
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
                credentialsServiceInterface.setPelnetixEmployeeLoginName(
                    StringUtils.getStringOrDefault(
                        user?.fullName,
                    ),
                )
                credentialsServiceInterface.setPelnetixOrgId(StringUtils.getStringOrDefault(user?.orgId))
                credentialsServiceInterface.setPelnetixUserId(StringUtils.getStringOrDefault(user?.userId))
            }
        } catch (e: IOException) {
            // Only IOException is caught, logged and rethrown. Any other exception from the
            // service propagates without this log entry.
            errorLog("Error in downloadPelnetixUserDetails: ${e.message}")
            throw e
        }
    }

    // Writes a fixed application row for Pelnetix, keyed by PELNETIX_APPLICATION_ID and
    // PELNETIX_APP_SHORT_CODE, marked SYNCED and stamped with the current instant as text. It then
    // links the given user to that id. Later lookups through
    // findModuleApplication(PELNETIX_APP_SHORT_CODE) in this class depend on this row.
    override fun persistPelnetixApplication(userId: String, tempDb: Boolean) {
        (if(tempDb) configTempDatabase else configDatabase).apply {
            with(applicationQueries) {
                // The two inserts run outside any transaction and in this order, so the
                // application row is written before the user link that carries its id.
                insertInto(
                    Application(
                        1L,
                        0L,
                        null,
                        "Pelnetix",
                        1L,
                        null,
                        PELNETIX_APPLICATION_ID,
                        0L,
                        PELNETIX_APP_SHORT_CODE,
                        null,
                        text(SharedRes.strings.unity_maintain),
                        1L,
                        true,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        true,
                        null,
                        null,
                        null,
                        false,
                        null,
                        "SYNCED",
                        Clock.System.now().toString(),
                        null
                    )
                )
            }
            with(userAccount_ApplicationQueries) {
                insertInto(
                    UserAccount_Application(
                        userId,
                        PELNETIX_APPLICATION_ID
                    )
                )
            }
        }
    }

    // Refreshes the Pelnetix module, entity type, alias and template-entity tables. Every remote
    // call is made first, and only then are the stored rows replaced inside one transaction, so a
    // failing call leaves the database as it was.
    override suspend fun downloadAssetGroupsAndEntityTypes(tempDb: Boolean) {

        info("-- Entity Groups --")

        val currentDb = if(tempDb) configTempDatabase else configDatabase

        val pwEntityGroups = pelnetixService.fetchEntityGroups()

        // Each group becomes a CWModule row from its module id and name, including groups whose
        // module id is null.
        val entityGroups = pwEntityGroups.map { CWModule(it.module, it.moduleName) }

        info("")
        info("-- EntityTypes By Modules --")

        // Entity types are requested only for groups with a non-null module id.
        val pwEntityTypes = pelnetixService.fetchEntityTypes(
            entityGroups = pwEntityGroups.mapNotNull { it.module }
        )

        info("")
        info("-- EntityConfiguration By EntityTypes --")

        val entityTypeCodes = pwEntityTypes.mapNotNull { it.code }
        // Duplicates are removed while first-seen order is kept: codes [A, B, A] are sent as [A,
        // B].
        val distinctCodes = entityTypeCodes.toSet().toList()
        val configurationRequest =
            Configuration(codeCollection = distinctCodes)
        val entityConfigurations = pelnetixService.fetchConfiguration(
            configuration = configurationRequest
        )

        // Maps an entity type code to its UID field name. Below, each CWEntity takes its value
        // from here, or an empty string for a type the configuration did not cover.
        val configCollection = convertConfigurationToEntityUidFields(entityConfigurations)

        info("")
        info("-- Inspection Template --")

        // Holds the same codes as entityTypeCodes, without the deduplication, for the template
        // lookup.
        val entityTypeCode = pwEntityTypes.mapNotNull { it.code }
        val inspTemplates = pelnetixService.fetchInspectionTemplatesByEntityTypes(
            entityTypes = entityTypeCode
        )

        // Templates with a null id are left out of the template-to-entity request.
        val inspTemplateIdCollection = inspTemplates.mapNotNull { it.inspTemplateId }
        val inspTempEntities = pelnetixService.fetchInspectionTemplatesEntityTypes(
            inspTemplateIdCollection
        )

        // Each template-to-entity link becomes one row. The third column is the ordinal of the
        // matching template's QAModel, or null when no template with that id came back or the
        // template has no QAModel.
        val cwInspTempEntityTypes = inspTempEntities.map { entity ->
            CWInspectionTemplateEntityType(
                entity.applyToEntity,
                entity.inspTemplateId?.toLong(),
                inspTemplates.find { it.inspTemplateId == entity.inspTemplateId }?.QAModel?.ordinal?.toLong()
            )
        }

        info("")
        info("--Asset Aliases--")

        val pwAssetAliases = pelnetixService.fetchEntityAliases()

        val entityAliases = mutableListOf<CWAssetAliases>()

        // Flattens aliases into one row per asset and alias pair. An asset with aliases [X, Y]
        // gives two rows, and an asset with a null alias list gives none.
        pwAssetAliases.forEach {
            val assetName = it.assetName
            it.aliasNames?.forEach { alias ->
                entityAliases.add(CWAssetAliases(assetName, alias))
            }
        }

        // The table type is stored as its enum ordinal, or 0 when it is null.
        val cwEntities = pwEntityTypes.map { entity ->
            CWEntity(
                entity.code,
                entity.description,
                entity.entityTableType?.ordinal?.toLong() ?: 0L,
                configCollection[entity.code] ?: "",
                "",
                entity.module.toString()
            )
        }

        // Replace the stored Pelnetix modules, entity types, aliases and template entity types
        currentDb.transaction {
            // A stored module survives only if it equals one of the freshly built rows. A module
            // whose name changed fails that comparison, is deleted here and is inserted again by
            // the loop below.
            with(currentDb.cWModuleQueries) {
                selectAll().executeAsList().forEach {
                    if (it !in entityGroups) {
                        deleteById(it.cwModule)
                    }
                }
            }

            // Entity types are pruned the same way. A stored row that differs from the new row
            // with the same code is removed, so the insert-or-update loop below takes the insert
            // branch for it.
            with(currentDb.cWEntityQueries) {
                selectAll().executeAsList().forEach {
                    if (it !in cwEntities) {
                        deleteByCode(it.code)
                    }
                }
            }

            // Aliases with no equal row in the new list are deleted by their asset name and alias
            // name.
            with(currentDb.cWAssetAliasesQueries) {
                selectAll().executeAsList().forEach {
                    if (it !in entityAliases) {
                        deleteById(it.assetName, it.aliasName)
                    }
                }
            }

            // Template entity types are not pruned row by row. The table is cleared and refilled,
            // so every link the service returns is stored, duplicates included.
            with(currentDb.cWInspectionTemplateEntityTypeQueries) {
                deleteAll()
            }

            // A module is inserted only when its id is not stored yet. After the pruning above,
            // any stored row with that id is equal to one of the new rows.
            entityGroups.forEach {
                with(currentDb.cWModuleQueries) {
                    if (selectById(it.cwModule).executeAsOneOrNull() == null)
                        insert(it)
                }
            }

            // Entity types are matched by code, and a null code is looked up as an empty string.
            // Rows still present after pruning are rewritten with updateBy, and new codes are
            // inserted.
            cwEntities.forEach {
                with(currentDb.cWEntityQueries) {
                    if (findByEntityCode(it.code.orEmpty()).executeAsOneOrNull() == null)
                        insert(it)
                    else
                        updateBy(it)
                }
            }

            // A pair is inserted only when it is not stored yet, so a pair the service returns
            // twice is written once.
            entityAliases.forEach {
                with(currentDb.cWAssetAliasesQueries) {
                    if (selectById(it.assetName, it.aliasName).executeAsOneOrNull() == null)
                        insert(it)
                }
            }

            cwInspTempEntityTypes.forEach {
                with(currentDb.cWInspectionTemplateEntityTypeQueries) {
                    insert(it)
                }
            }
        }
    }

    /**
     * Downloads the Global Preferences, stores the storeroom related flags in the user
     * preferences and updates analytics according to the ENABLEGAINSIGHT preference.
     */
    override suspend fun downloadPelnetixGlobalPreference(tempDb: Boolean) {
        info("-- Global Preferences --")
        val globalPrefs: List<Preference> = pelnetixService.fetchGlobalPreferences()
        // Only the two storeroom elements are handled here, and any other element is ignored. A
        // flag is written only when its element is present, and it is true only for an exact,
        // case-sensitive "Y". If an element appears twice, the later entry wins.
        globalPrefs.forEach { globalPref ->
            when (globalPref.element) {
                "ENABLESTOREROOM" -> {
                    val storeroomDefaultValue = globalPref.defaultValue
                    val storeroomEnabled = storeroomDefaultValue == "Y"
                    // The licence check only produces a warning. The storeroom flag is stored as
                    // the service sent it either way.
                    val storeroomLicensed = ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())
                    UserPrefUtils.setPref("pk_storeroom_enabled", storeroomEnabled)
                    info("Global Preference: Storeroom Enabled = $storeroomDefaultValue")
                    if (storeroomEnabled && !storeroomLicensed) {
                        warn("Bad Configuration: Store Room is enabled but not licensed.")
                    }
                }
                "ENABLENEGATIVESTOCKSTOREROOM" -> {
                    val negativeStockDefaultValue = globalPref.defaultValue
                    val enableNegativeStock = negativeStockDefaultValue == "Y"
                    UserPrefUtils.setPref("pk_negative_stock_storeroom_enabled", enableNegativeStock)
                    info("Global Preference: Negative Stock Storeroom Enabled = $negativeStockDefaultValue")
                }
            }
        }
        // Analytics is enabled when any ENABLEGAINSIGHT entry has the value "Y". updateAnalytics
        // is always called, so a missing element or any other value turns analytics off.
        val enableAnalytics = globalPrefs.any { globalPref ->
            globalPref.element == "ENABLEGAINSIGHT" && globalPref.defaultValue == "Y"
        }
        updateAnalytics(enableAnalytics)
    }

    /**
     * Fetches the business case labels from the Pelnetix service and loads them.
     * @return List<BusinessCaseLabelItemBase>
     */
    override suspend fun fetchBusinessCaseLabels(): List<BusinessCaseLabelItemBase> {
        // The labels arrive as a tree. loadBusinessCaseLabels flattens it, and a null response
        // value gives an empty list.
        val businessCaseLabelList = pelnetixService.fetchBusinessCaseLabels()
        return loadBusinessCaseLabels(businessCaseLabelList.value)
    }

    /**
     * Pulls Pelnetix lookup lists through the service and stores them as domain values and categories
     * in the config database.
     */

    private companion object Utils {
        /**
         * These are the domain names under which downloadPelnetixConfig stores its lookup lists,
         * plus the preference key for the spatial reference id.
         */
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
            // Every database write below goes to this database, including the work order status
            // default and the project attribute visibility. The UserPrefUtils preferences are
            // stored separately from it.
            val db = if (tempDb) configTempDatabase else configDatabase
            info("-- Designer Preferences --")
            val designerPreferences = pelnetixService.fetchDesignerPreferences()
            // Keeps only the seven status and spatial reference elements, and only when the
            // element is non-empty. The status helpers below pick their start and complete
            // statuses from this filtered list.
            val filteredPreferences = designerPreferences.filter {
                val setOfPreferences = setOf(
                    PELNETIX_INSPECTION_START_STATUS_ELEMENT,
                    PELNETIX_SERVICE_REQUEST_COMPLETE_STATUS_ELEMENT,
                    PELNETIX_WORKORDER_COMPLETE_STATUS_ELEMENT,
                    PELNETIX_WORKORDER_START_STATUS_ELEMENT,
                    PELNETIX_INSPECTION_COMPLETE_STATUS_ELEMENT,
                    PELNETIX_SERVICE_REQUEST_START_STATUS_ELEMENT,
                    PELNETIX_SPATIAL_REFERENCE_ELEMENT
                )
                it.element.isNullOrEmpty().not() && it.element in setOfPreferences

            }
            info("")
            for (preference in filteredPreferences) {
                preference.element?.let {
                    if (it == PELNETIX_SPATIAL_REFERENCE_ELEMENT) {
                        // An empty, missing or non-numeric default falls back to
                        // PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID. For example, "abc" stores the
                        // fallback while "1234" stores 1234.
                        val long =
                            preference.defaultValue?.toLongOrNull()
                                ?: PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong()
                        UserPrefUtils.setPref(
                            KEY_PELNETIX_SPATIAL_REFERENCE_ID,
                            long
                        )

                        info("Preference: Spatial Reference = " + preference.defaultValue?.toLongOrNull().toString())
                    }
                }
            }
            info("")
            info("-- Inspection Status --")
            // Each helper fetches and logs one list. The status helpers also store start and
            // complete preferences, and the work order one may update the status attribute default
            // in db. All of this happens before any domain value is replaced.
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
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_INSPECTION_STATUS,
                            code = code,
                            description = it.description,
                        )
                    }
                }
            val districtsDomainValues: List<DomainValue?> =
                districts.map {
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = DOMAIN_DISTRICTS,
                            code = code,
                            description = it.description,
                        )
                    }
                }
            val domainServiceRequestsCallerTypes: List<DomainValue?> =
                requestCallerTypes.map {
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_SERVICE_REQUEST_CALLER_TYPE,
                            code = code,
                            description = it.description,
                        )
                    }
                }
            val domainServiceRequestsCallerTitles =
                requestCallerTitles.map {
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_SERVICE_REQUEST_CALLER_TITLE,
                            code = code,
                            description = it.description,
                        )
                    }
                }
            // Inspection and work order priorities both add to this set, so equal category values
            // built twice are inserted only once.
            val categoryValueList = mutableSetOf<CategoryValue>()
            // One category object is shared by every priority value. It is inserted below, ahead
            // of its values.
            val commonCategory = commonConfigSyncHelper.getCategory()
            // A category value is built for every priority, even one with a null code. That value
            // is still stored in the category table although no domain value is created for it.
            val inspectionPriorityListDomainListValues: List<DomainValue?> =
                inspectionPriorities.map { it ->
                    val categoryValue =
                        commonConfigSyncHelper.getCategoryValue(it, commonCategory)
                    categoryValueList.add(categoryValue)
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_INSPECTION_PRIORITY,
                            code = code,
                            description = it.description,
                            categoryValue = categoryValue.category,
                        )
                    }
                }
            val workOrderStatusDomainListValues: List<DomainValue?> =
                workOrderStatus.map {
                    it.code?.let { code ->
                        ConfigDatabaseUtil.getDomainValue(
                            domainName = KEY_WORKORDER_STATUS,
                            code = code,
                            description = it.description,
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
                        description = it.description,
                        categoryValue = categoryValue.category,
                    )
                }
            }
            // Contracts use the contract id as code and the contract number as description, and no
            // null-code check is applied here.
            val workOrderContractDomainList: List<DomainValue?> =
                workOrderContracts.map {
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = KEY_WORKORDER_CONTRACT,
                        code = it.contractId.toString(),
                        description = it.contractNumber,
                    )
                }
            // Contractors are the only lookup here stored with the Long key type, and their code
            // is the contractor sid as text.
            val contractorsDomainList: List<DomainValue?> = contractors.map {
                ConfigDatabaseUtil.getDomainValue(
                    domainName = KEY_CONTRACTORS,
                    code = it.contractorSid.toString(),
                    description = it.contractorName,
                    categoryValue = null,
                    keytype = ConfigDatabaseUtil.KeyType.Long.typeId.toLong()
                )
            }
            val project: List<DomainValue?> = projects.map {
                ConfigDatabaseUtil.getDomainValue(
                    domainName = DOMAIN_PROJECT,
                    code = it.projectSid.toString(),
                    description = it.projectName
                )
            }
            // Unlike the other status lists, a null code is not skipped here. Calling toString on
            // a null code gives the text "null".
            val serviceRequestStatusDomainList = requestStatus.map {
                ConfigDatabaseUtil.getDomainValue(
                    domainName = KEY_SERVICE_REQUEST_STATUS,
                    code = it.code.toString(),
                    description = it.description,
                )
            }
            // This runs before the domain replacement. The work order projectSid attribute is made
            // visible only if at least one project was downloaded.
            handleWorkOrderProjectAttributeVisibility(db, project.isNotEmpty())
            // The stored values of these domains are deleted outside the insert transaction below,
            // and before the cw_priority category is cleared.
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
            db.deleteDomainValuesByDomainNames(domainNames)
            // Lists are concatenated in this order. Null entries from items without a code are
            // dropped when the values are inserted.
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
            deleteCategoryAndCategoryValues(db)
            // The category goes in first, then its values, then the domain values that carry a
            // category reference. All three steps share one transaction, so either all of the new
            // lookup data is written or none of it.
            db.transaction {
                db.categoryQueries.insert(commonCategory)
                categoryValueList.forEach { categoryValue ->
                    db.categoryValueQueries.insert(categoryValue)
                }
                domainValues.filterNotNull().forEach { domain ->
                    db.domainValueQueries.insert(
                        domainname = domain.domainname,
                        description = domain.description,
                        id = domain.id,
                        categoryvalue = domain.categoryvalue,
                        sort_order = domain.sort_order,
                        keytype = domain.keytype,
                        score = domain.score, active = domain.active, applicationId = domain.applicationId
                    )
                }
            }
        }
    }

    // A null response leaves the stored storeroom domain untouched. A non-null response, even an
    // empty one, clears the domain first.
    override suspend fun downloadStoreroomDomains(tempDb: Boolean) {
        info("Downloading storeroom domains")

        val database = if (tempDb) configTempDatabase else configDatabase
        pelnetixService.downloadStoreroomDetails()?.let {
            database.deleteDomainValuesByDomainNames(
                listOf(
                    "cw_storeroom"
                )
            )
            val storeroomDomains = mutableListOf<DomainValue>()
            // A storeroom is stored only when its active flag is true (null counts as inactive)
            // and its code is not null. The code is the key, with the String key type.
            it.filter { it.isActive == true }.forEach {
                it.code?.let { storeroom ->
                    ConfigDatabaseUtil.getDomainValue(
                        "cw_storeroom",
                        code = storeroom,
                        description = it.description,
                        keytype = ConfigDatabaseUtil.KeyType.String.typeId.toLong()
                    )?.let { value ->
                        storeroomDomains.add(value)
                    }
                }

            }

            // All storeroom domain values are inserted in one transaction, after the old ones have
            // been deleted.
            database.transaction {
                database.insertDomainValues(storeroomDomains)
            }
        }
    }

    // This must run after downloadStoreroomDomains. The storerooms it queries are the cw_storeroom
    // domain values already in the chosen database, and each one's id is sent with the stock
    // request.
    override suspend fun downloadStockValuesForStoreroom(tempDb: Boolean) {
        info("Downloading stock values for storeroom")

        val database = if (tempDb) configTempDatabase else configDatabase
        val storeroomDomains =
            database.domainValueQueries.getDomainValuesByDomainName("cw_storeroom")
                .executeAsList()
        val stockValues = mutableListOf<StoreroomStock>()

        // Storerooms are requested one at a time. A null result for one storeroom adds nothing,
        // and the loop moves on to the next.
        storeroomDomains.forEach { storeroom ->
            pelnetixService.downloadStockForStoreroom(storeroom.id)?.forEach { stock ->
                stockValues.add(
                    StoreroomStock(
                        stock.comments,
                        stock.materialSid?.toLong(),
                        stock.maxQuantity,
                        stock.minQuantity,
                        stock.stockOnHand,
                        stock.storerm
                    )
                )
            }
        }

        // All stock rows are written in one transaction after every request has finished. If any
        // request throws, none of the rows are written.
        database.transaction {
            stockValues.forEach { database.storeroomStockQueries.insertInto(it) }
        }
    }

    override suspend fun fetchAndPersistCaseUsers(tempDb: Boolean) {
        val database = if (tempDb) configTempDatabase else configDatabase

        // First, delete all the local data
        deleteLocalCaseDomainValues(database)

        // Fetch user items from the service
        val userItems = pelnetixService.fetchUserItem().value?: emptyList()
        // The old case users were already deleted before the fetch, so an empty or null response
        // leaves the domain empty and only logs a message.
        if (userItems.isNotEmpty()) {
            val domainList = mutableListOf<DomainValue?>()

            // Users are sorted by last name, with null last names first, and each position becomes
            // the sort order. For example, last names "B" then "A" are stored as A=0 and B=1. The
            // description is "last, first".
            userItems.sortedWith(compareBy { it.lastName }).forEachIndexed { index, userItem ->
                domainList.add(
                    ConfigDatabaseUtil.getDomainValue(
                        PELNETIX_CASE_USER_DOMAIN_KEY,
                        code = userItem.userId.toString(),
                        description = userItem.lastName + ", " + userItem.firstName,
                        sortOrder = index.toLong(),
                    )
                )
            }
            database.insertDomainValues(domainList.filterNotNull())
        } else {
            info("Failed to get users for cases")
        }
    }

    /**
     * This method fetches employee relates by table name and inserts them as domain values
     *
     */
    override suspend fun fetchAndPersistEmployeePermissions(tempDb: Boolean) {
        val database = if (tempDb) configTempDatabase else configDatabase

        // The six submit-to, supervisor, initiated-by and dispatch-to domains are cleared before
        // the request. A failed or empty response therefore leaves them empty.
        deleteLocalSupervisorAndSubmitToDomainValues(database)

        // Field names and table names are sent as two separate lists, so the response can pair any
        // field with any table. Only six of those pairs are stored below.
        val tablesRole = listOf("SUBMITTO", "SUPERVISOR", "INITIATEDBY", "DISPATCHTO")
        val tablesGroup = listOf("INSPECTION", "WORKORDER", "REQUEST")

        val schema = ByTableName(
            fieldNameList = tablesRole,
            includeInactive = false,
            tableNameList = tablesGroup
        )

        val servicesMap =
            pelnetixService.fetchEmployeeRelatesByTableName(schema)

        if (servicesMap.isNotEmpty()) {
            val domainValuesList = mutableListOf<DomainValue?>()

            // The relates are sorted once by employee name, so the index, and with it the sort
            // order, counts across the whole list. An inspection submit-to domain can get orders 0
            // and 2 when a work order supervisor sits at 1. Pairs not listed in the when, such as
            // SUPERVISOR on INSPECTION, are dropped.
            servicesMap.sortedBy { it.employeeName }.forEachIndexed { index, relateEmployeeToFieldList ->
                when {
                    relateEmployeeToFieldList.fieldName == "SUBMITTO" &&
                            relateEmployeeToFieldList.tableName == "INSPECTION" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = PELNETIX_INSPECTION_SUBMIT_TO_DOMAIN_KEY,
                                code = relateEmployeeToFieldList.employeeSid.toString(),
                                description = relateEmployeeToFieldList.employeeName ?: "",
                                sortOrder = index.toLong(),
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "SUBMITTO" &&
                            relateEmployeeToFieldList.tableName == "WORKORDER" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = PELNETIX_WORKORDER_SUBMIT_TO_DOMAIN_KEY,
                                code = relateEmployeeToFieldList.employeeSid.toString(),
                                description = relateEmployeeToFieldList.employeeName ?: "",
                                sortOrder = index.toLong(),
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "SUPERVISOR" &&
                            relateEmployeeToFieldList.tableName == "WORKORDER" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = PELNETIX_WORKORDER_SUPERVISOR_DOMAIN_KEY,
                                code = relateEmployeeToFieldList.employeeSid.toString(),
                                description = relateEmployeeToFieldList.employeeName ?: "",
                                sortOrder = index.toLong(),
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "SUBMITTO" &&
                            relateEmployeeToFieldList.tableName == "REQUEST" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = "cw_employee_service_request_submit_to",
                                code = relateEmployeeToFieldList.employeeSid.toString(),
                                description = relateEmployeeToFieldList.employeeName ?: "",
                                sortOrder = index.toLong(),
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "INITIATEDBY" &&
                            relateEmployeeToFieldList.tableName == "REQUEST" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = "cw_employee_service_request_initiated_by",
                                code = relateEmployeeToFieldList.employeeSid.toString(),
                                description = relateEmployeeToFieldList.employeeName ?: "",
                                sortOrder = index.toLong(),
                            )
                        )

                    relateEmployeeToFieldList.fieldName == "DISPATCHTO" &&
                            relateEmployeeToFieldList.tableName == "REQUEST" ->
                        domainValuesList.add(
                            ConfigDatabaseUtil.getDomainValue(
                                domainName = "cw_employee_service_request_dispatch_to",
                                code = relateEmployeeToFieldList.employeeSid.toString(),
                                description = relateEmployeeToFieldList.employeeName ?: "",
                                sortOrder = index.toLong(),
                            )
                        )
                }

            }
            // Null entries from getDomainValue are dropped before the insert.
            database.insertDomainValues(domainValuesList.filterNotNull())
        } else {
            info("Failed to get Employee Relates By Table Name")
        }
    }

    /**
     * Fetches Pelnetix templates and configurations and persists them into the config databases.
     */

    override suspend fun fetchTemplates(
        tempDb: Boolean,
        entityTypes: List<String>
    ): Map<String, List<InspTemplateBase>> {
        // Returns a map from entity type to its inspection templates. It joins the templates found
        // for the given entity types with the template-to-entity links and writes nothing to a
        // database.
        val templateList = pelnetixService.fetchInspectionTemplatesByEntityTypes(entityTypes)
        // A null template id is sent as 0 and keyed as 0.
        val templateIdList = templateList.map { it.inspTemplateId ?: 0 }
        // If two templates share an id, the later one wins the lookup.
        val templateIdToTemplate = templateList.associateBy { it.inspTemplateId ?: 0 }

        val entityTemplateIdList: List<InspTempEntityBase> =
            pelnetixService.fetchInspectionTemplatesEntityTypes(templateIdList)

        //For Every entityType get the template Id mapping
        val entityToTemplateIdList = entityTemplateIdList.groupBy { it.applyToEntity }


        // Links with a null entity type are grouped under an empty key, and a link whose template
        // id is not among the fetched templates makes !! throw. For example, templates 5 and 7
        // with links (Pipe,5), (Pipe,7) and (Valve,5) give {Pipe: [t5, t7], Valve: [t5]}.
        return entityToTemplateIdList.map {
            it.key.orEmpty() to it.value.map { insTemplateEntityList ->
                templateIdToTemplate[insTemplateEntityList.inspTemplateId]!!
            }
        }.toMap()
    }

    override suspend fun fetchUniversalCustomFields(): List<CWFieldBase> {
        // Get universal custom fields for the given domain and table types
        val domainIds = listOf(1)
        val tableTypes = listOf(2, 4, 3)
        return pelnetixService.fetchUniversalCustomFieldsByType(domainIds, tableTypes)
    }

    // The main config database is always passed to the template helper.
    override suspend fun fetchServiceRequestTemplates(): List<ProblemLeafBase> {
        return serviceRequestTemplateSync.fetchProblemLeafBases(
            pelnetixService, configDatabase
        )
    }

    // Problem nodes are fetched and then inserted, both through the main config database.
    override suspend fun fetchAndPersistServiceRequestProblemNodes() {
        val problemNodes = serviceRequestTemplateSync.fetchProblemNodes(
            pelnetixService, configDatabase
        )
        serviceRequestConfigurations.insertServiceRequestProblemNodes(
            configDatabase, problemNodes
        )
    }

    override suspend fun fetchAndPersistCrewCostAndActivityTemplates(
        businessCaseLabelList: List<BusinessCaseLabelItemBase>,
        inspectionTemplateList: List<InspTemplateBase>,
        srTemplateList: List<ProblemLeafBase>,
        universalCustomFieldList: List<CWFieldBase>,
        tempDb: Boolean,
    ) {
        // Save Data Downloaded to Appropriate Tables
        val configDatabase: ConfigDatabase = if (tempDb) configTempDatabase else configDatabase
        // Steps run in this order: case templates, crew cost domain values, crew relationships,
        // contractor relationship, inspection templates and service request templates. The two
        // template steps receive the crew lists fetched once here.
        caseTemplateSyncSync.insertCaseTemplateConfigs(
            pelnetixService,
            configDatabase,
            businessCaseLabelList
        )

        val pelnetixEmployeeSid= credentialsServiceInterface.getPelnetixEmployeeSid()
        // The sid stored by getTokenPayload is parsed as an integer. When none is stored, 0 is
        // used, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
        val employeeSid= if(pelnetixEmployeeSid!=null) Integer.parseInt(pelnetixEmployeeSid) else 0
        // Get Crew Related Data
        val (
            _,
            crewEmployees,
            crewEquipments,
            crewMaterials,
            accountDomainValues,
            isEmptyAccountDomains) = commonConfigSyncHelper.fetchAndPersistCrewCostDomainValues(
                employeeSid, tempDb)

        // The destructuring above is positional and discards the first component. The crew lists
        // are stored as relationships here, before the template steps below use them.
        workOrderConfigurations.insertWorkOrderCrewRelationships(
            configDatabase,
            crewEmployees,
            crewEquipments,
            crewMaterials,
            accountDomainValues
        )

        workOrderConfigurations.insertContractorRelationship(configDatabase)

        inspectionTemplatesSync.insertInspectionTemplateConfigs(
            pelnetixService,
            configDatabase,
            inspectionTemplateList,
            universalCustomFieldList,
            crewEmployees,
            crewEquipments,
            isEmptyAccountDomains
        )

        serviceRequestTemplateSync.insertServiceRequestTemplateConfigs(
            srTemplateList,
            universalCustomFieldList,
            crewEmployees,
            false,
            configDatabase,
            pelnetixService,
            crewEquipments
        )
    }


    override suspend fun fetchAndPersistWorkorderTemplateBases(tempDb: Boolean): Map<String, List<WOTemplateBase>> {
        val configDB = if (tempDb) configTempDatabase else configDatabase

        val data = workOrderTemplatesSync.fetchWoTemplateBases(pelnetixService, configDB)

        // Flattens the per-entity-type template lists into one list. A template attached to
        // several entity types appears once per type.
        val woTemplateList = mutableListOf<WOTemplateBase>().apply {
            data.forEach { addAll(it.value) }
        }

        workOrderTemplatesSync.persistWorkOrderTemplates(configDB, woTemplateList)

        // Tasks are downloaded only for templates whose autoCreateTask is exactly true and whose
        // id is not null.
        val templateIdList: List<String> =
            woTemplateList.filter {
                it.autoCreateTask == true
            }.mapNotNull {
                it.woTemplateId
            }

        workOrderTasks.fetchAndPersistWorkOrderTemplateTasks(
            pelnetixService,
            configDB,
            templateIdList
        )

        // Returns the original per-entity-type map, which has the shape
        // persistDomainItemTypeMapLayer takes as entityToWoTemplateList.
        return data
    }

    override suspend fun fetchAndPersistCustomFieldAttributes(tempDb: Boolean) : List<CategoryCustField> {
        // The tempDb flag is passed on instead of a database, so the helper picks the database
        // itself.
        return customFieldConfig.fetchAndPersistCustomFieldAttributes(pelnetixService, tempDb)
    }

    override suspend fun fetchAndPersistCustomFieldsCodeTypes(
        tempDb: Boolean,
        customFields: List<CategoryCustField>,
        universalCustomFields: List<CWFieldBase>
    ) {
        val config = if (tempDb) configTempDatabase else configDatabase

        commonConfigSyncHelper.fetchAndPersistCustomFieldsCodeTypes(config, customFields, universalCustomFields)
    }

    override suspend fun fetchAndPersistFieldValidationConfiguration(tempDb: Boolean) {
        commonConfigSyncHelper.fetchAndPersistFieldValidationConfiguration(if (tempDb) configTempDatabase else configDatabase)
    }

    override fun persistWorkorderUniversalCustomFields(
        tempDb: Boolean,
        universalCustomFields: List<CWFieldBase>
    ) {
        val config = if (tempDb) configTempDatabase else configDatabase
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
        // This also hands over the tempDb flag rather than a database.
        commonConfigSyncHelper.persistDomainItemTypeMapLayer(
            tempDb,
            deleteExistingEntries,
            businessCaseLabelItems,
            entityToInspectionTemplates,
            entityToWoTemplateList,
            entityToSrTemplateList
        )
    }

    // This method and the next five only hand the service to allActivitySync, with one call each
    // for saved queries, cases, inspections, work orders, service requests and related activities.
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
        val config = if (tempDb) configTempDatabase else configDatabase

        // Case, violation and task classifications are inserted, in that order, into the chosen
        // database.
        caseConfigurations.insertDomainItemClassification(config)
        caseViolationConfigurations.insertDomainItemClassification(config)
        caseTaskConfigurations.insertDomainItemClassification(config)
    }

    override suspend fun insertInspectionDomainItemClassification(tempDb: Boolean) {
        val config = if (tempDb) configTempDatabase else configDatabase

        inspectionConfigurations.insertInspectionDomainItemClassification(config)
    }

    override suspend fun insertClassificationAndRelatedConfigs(tempDb: Boolean) {
        val config = if (tempDb) configTempDatabase else configDatabase

        // Only the work order classification is inserted here.
        workOrderConfigurations.insertWorkorderDomainItemClassification(config)
    }

    override suspend fun insertServiceRequestDomainItemClassification(tempDb: Boolean) {
        val config = if (tempDb) configTempDatabase else configDatabase

        serviceRequestConfigurations.insertServiceRequestDomainItemClassification(config)
    }

    override suspend fun insertAssetDomainItemClassification(tempDb: Boolean) {
        val config = if (tempDb) configTempDatabase else configDatabase

        assetConfigurations.insertAssetDomainItemClassification(config)
    }

    override suspend fun insertMapConfig(tempDb: Boolean) {
        // Each module helper adds its own map configuration, and none of these calls is given a
        // database.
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
        // The API is resolved from Koin, with the configuration passed as a definition parameter
        // so that it carries mapBaseUrl.
        val apiConfig = ApiConfiguration(mapBaseUrl)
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
        // mapBaseUrl must end with a slash for this to form a path. A base of "portal/" gives
        // "portal/sharing/rest/content/items/".
        val webMapApi = getWebMapApi("${mapBaseUrl}sharing/rest/content/items/")

        // Get Credentials Token
        val tokenStore = credentialsServiceInterface.tokenStoreForMap()
        // Without a map token store, no request is made and null is returned. A store whose access
        // token is null sends an empty token.
        if (tokenStore == null) {
            return null
        }

        // Any failure of the request is logged and turned into null, so callers see the same null
        // as for a missing token store.
        return runCatching {
            webMapApi.webmap.getWebmapData(
                webmapId,
                tokenStore.accessToken.orEmpty()
            )
        }
            .onFailure { errorLog("Error downloading webmap specification for $webmapId: ${it.message}", it) }
            .getOrNull()
    }

    /**
     * Downloads the user's map configuration and turns each mobile web map service into
     * map services and map layers, then stores them for the Pelnetix application.
     */
    override suspend fun downloadMapConfigForUser(tempDb: Boolean) {
        val serviceList = pelnetixService.fetchMapConfigForUser()
        // If there are no services, or no mobile web map services, the method ends without
        // touching the database.
        if (serviceList.isEmpty()) return
        val featureService: List<SimpleGisServiceInfo> =
            serviceList.filter {
                // Keeps web map services whose security text contains "Mobile". A null security
                // value excludes the service.
                it.serviceType == GISServiceType.WEBMAP && it.security?.contains(
                    "Mobile"
                ) == true
            }
        if (featureService.isEmpty()) return
        featureService.forEach { service ->

            val mapBaseUrl = mapAuthConfig.getMapAuthBaseUrl()
            // The map base URL is read again for each service, and a service with a null id makes
            // !! throw.
            val webmap: Webmap? = downloadWebMapSpecification(service.service!!, mapBaseUrl)

            val layersInfo = pelnetixService.fetchAllLayersForService(service.service!!)
            // Layers are keyed by their full layer URL so they can be matched against web map
            // layer URLs. Service "s/" with id 3 and service "s" with id 3 both give "s/3".
            val layersInfoMap = layersInfo.associateBy {
                if (it.service?.endsWith("/") == true) {
                    it.service + it.id
                } else {
                    it.service + "/" + it.id
                }
            }

            val fsServices = mutableListOf<MapService>()
            val fsLayers = mutableListOf<MapLayer>()

            // Prepare a map of web map specification layers for quick lookup
            val searchLayerMapDef = webmap?.applicationProperties?.viewing?.search?.layers?.groupBy { it.id }
            // Search settings are grouped by layer or table id. addLayer and the table loop below
            // turn a group's fields into a JSON search definition.
            val searchTableMapDef = webmap?.applicationProperties?.viewing?.search?.tables?.groupBy { it.id }

            // Keyed by feature service URL, so layers of the same service share one MapService.
            // Insertion order is kept when the services are copied into fsServices.
            val webMapLayersMap = LinkedHashMap<String, MapService>()
            // Each operational layer's position becomes its sort order. Sub-layers of a group
            // layer get sort order 0, because the recursive call passes no index.
            webmap?.operationalLayers?.withIndex()?.forEach { (i, it) ->
                // Add layers to a map layer table associated with this service.
                addLayer(service.service!!, webMapLayersMap, fsLayers, it, searchLayerMapDef, layersInfoMap, i)
            }
            fsServices.addAll(webMapLayersMap.values)

            // Tables are grouped by service URL, which is their URL without the last segment.
            // "…/FeatureServer/4" and "…/FeatureServer/5" fall into the same group.
            val tables = webmap?.tables?.groupBy { it.url.substringBeforeLast("/") }
            tables?.forEach { entry ->
                val savedFeatureService = fsServices.find { it.resturl == entry.key }
                // A table group reuses the MapService already built for that URL by an operational
                // layer, so its table layers point at the same service id.
                val fs = savedFeatureService ?: MapService(
                    _id = Sequence.getNextVal().toString(),
                    version = null,
                    active = true,
                    description = "Pelnetix Service",
                    resturl = entry.key,
                    mobileurl = null,
                    username = null,
                    password = null,
                    relatedservice = null,
                    is_secured = 0L,
                    is_idp_enabled = 0L
                )
                entry.value.withIndex().forEach {
                    val layerInfo = layersInfoMap[it.value.url]
                    val searchDefinition =
                        searchTableMapDef?.get(it.value.id)?.map { it.field }?.let {
                            if (it.isEmpty()) null else Json.encodeToString(
                                ListSerializer(SearchField.serializer()),
                                it
                            )
                        }
                    // The layer index is the URL's last segment. If it does not parse, a warning
                    // is logged and the GIS layer id is used instead, or null when there is no GIS
                    // layer.
                    val layerIndex = kotlin.runCatching { it.value.url.substringAfterLast("/").toLong() }
                    layerIndex.exceptionOrNull()?.let { error ->
                        warn("Error parsing layer index for ${it.value.url}: ${error.message}")
                    }
                    // Tables are stored as viewable layers of type "ArcGIS Table", ordered by
                    // their position within their service group.
                    fsLayers.add(
                        MapLayer(
                            _id = Sequence.getNextVal().toString(),
                            mapservice = fs._id,
                            gisLayerName = layerInfo?.name ?: it.value.title,
                            featuretype = "Entity",
                            layerindex = layerIndex.getOrNull() ?: layerInfo?.id?.toLong(),
                            layertype = "ArcGIS Table",
                            viewable = 1,
                            entitytype = layerInfo?.entityType,
                            workorderasset = 1L,
                            identitycolumn = null,
                            sortorder = it.index.toLong(),
                            searchdefinitionjson = searchDefinition,
                            opacity = null,
                            popupinfojson = null,
                            null,
                            online = 0L,
                            webmapitemid = it.value.id,
                            webmapid = service.service,
                            webmaptitle = it.value.title
                        )
                    )
                }
                // The service is added only if no service with this URL is listed yet, so a reused
                // operational-layer service is not stored twice.
                if (fsServices.find { it.resturl == entry.key } == null) {
                    fsServices.add(fs)
                }
            }

            // Save map configuration
            if (webmap != null) {
                // Nothing built above is saved unless the web map specification was downloaded and
                // the Pelnetix application row exists. The write goes to the main config database
                // in one transaction.
                val webMapspecification = mapHelper.getWebMapTitleAndThumbnailFromPortalItem(service.service!!)
                val pelnetixModule = DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE)
                )
                // Save the map data into db
                if (pelnetixModule?.id != null) {
                    configDatabase.transaction {
                        insertWebMapConfigAndLayers(pelnetixModule, service, webMapspecification, fsServices, fsLayers, this)
                    }
                }
            }
        }
    }

    // Walks one operational layer recursively. A group layer adds only its sub-layers, a layer
    // with a URL adds one MapLayer and, if needed, a MapService, and a layer without a URL is
    // skipped.
    private fun addLayer(webmapId: String, urlMapService: MutableMap<String, MapService>, layers: MutableList<MapLayer>, layer: OperationalLayer, searchLayerConfig: Map<String, List<SearchLayer>>?, gisLayersByUrl: Map<String, GISLayer>, index: Int = 0) {
        if (layer.layerType == "GroupLayer") {
            layer.layers?.forEach { subLayer ->
                addLayer(webmapId, urlMapService, layers, subLayer, searchLayerConfig, gisLayersByUrl)
            }
        } else {
            layer.url?.let { layerUrl ->

                val serviceUrl = layerUrl.substringBeforeLast("/FeatureServer") + "/FeatureServer"
                val serviceName = serviceUrl.substringAfter("rest/services/").substringBefore("/FeatureServer")

                // The first layer of a service URL creates its MapService, and later layers of the
                // same URL reuse its id.
                val mapService = urlMapService.getOrPut(serviceUrl) {
                    MapService(
                        Sequence.nextVal.toString(),
                        null,
                        true,
                        serviceName,
                        serviceUrl,
                        null,
                        null,
                        null,
                        null,
                        0L,
                        0L
                    )
                }

                // The GIS layer is matched by exact URL against the keys built in
                // downloadMapConfigForUser. Any textual difference leaves the name, the entity
                // type and the index fallback empty.
                val maintainGisLayer = gisLayersByUrl[layerUrl]

                val searchDefinitions = searchLayerConfig?.get(layer.id)?.map { it.field }
                // The search fields become JSON only when some are present. An empty or missing
                // list stores null.
                val searchDefinitionsJson = if (searchDefinitions.isNullOrEmpty()) null else Json.encodeToString(searchDefinitions)

                // Visibility is stored as viewable 1 or 0, and opacity is taken from the web map.
                // The layer index falls back to the GIS layer id, as it does for tables.
                val mapLayer = MapLayer(
                    _id = Sequence.nextVal.toString(),
                    mapservice = mapService._id,
                    gisLayerName = maintainGisLayer?.name,
                    featuretype = "Entity",
                    layerindex = runCatching { layerUrl.substringAfterLast("/").toLong() }
                        .onFailure { warn("Error parsing layer index for $layerUrl: ${it.message}") }
                        .getOrNull()
                        ?: maintainGisLayer?.id?.toLong(),
                    layertype = layer.layerType,
                    viewable = if (layer.visibility) 1 else 0,
                    entitytype = maintainGisLayer?.entityType,
                    workorderasset = 1,
                    identitycolumn = null,
                    sortorder = index.toLong(),
                    searchdefinitionjson = searchDefinitionsJson,
                    opacity = layer.opacity,
                    popupinfojson = null,
                    spatialreference = null,
                    online = 0L,
                    webmapitemid = layer.id,
                    webmapid = webmapId,
                    webmaptitle = layer.title
                )

                layers.add(mapLayer)
            }
        }
    }

    override suspend fun downloadOfflineMapsForUser(tempDb: Boolean, updateProgress: (Int) -> Unit) {
        val pelnetixApplication = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE))

        // Uses the main database only. It takes the first web map config of the Pelnetix
        // application that has a web map id, and returns early when there is none.
        val webmapId = configDatabase.application_WebMapConfigQueries.selectAll().executeAsList().firstOrNull { webmap -> webmap.applicationid == pelnetixApplication?.id && webmap.webmapid != null }?.webmapid ?: return
        info("Downloading offline map for webmap $webmapId")
        // updateProgress and syncState are passed unchanged to the map helper.
        val offlineMap = mapHelper.downloadOfflineMapsForWebMap(
            true, webmapId, syncState, updateProgress
        )
        if (offlineMap.list.isEmpty()) return
        // A thumbnail is saved under documentRoot as "<portalItemId>.png". Without thumbnail data,
        // fileSaved is false and the row stores no thumbnail name.
        offlineMap.list.forEach { offlineMapData ->
            val fileSaved = offlineMapData.thumbnailData?.let { byteArray ->
                val imageBitmap = byteArray.toImageBitmap()
                fileDependenciesHelperInterface.fileStorage.saveFile(imageBitmap, documentRoot + FILE_PATH_SEPARATOR + offlineMapData.offlineMapArea.portalItemId + ".png")
            } ?: false
            // Read once per area, and stored in seconds as dateUpdated for areas that were
            // downloaded.
            val currentDateSeconds = currentTimestampSeconds
            with(offlineMapData.offlineMapArea) {
                // Every sync writes a row with a fresh sequence id. Not-downloaded areas get a
                // dateUpdated of 0. A null webMapId or portalItemId throws here.
                configDatabase.offlineMapAreaQueries.updateOfflineMapArea(
                    OfflineMapArea(
                        _id = Sequence.nextVal.toString(),
                        dateUpdated = if (downloaded == true) currentDateSeconds else 0,
                        displayName = displayName,
                        portalItemId = portalItemId,
                        size = mapHelper.getOfflineMapAreaSize(webMapId!!, portalItemId!!),
                        webMapId = webMapId,
                        downloaded = downloaded,
                        thumbnail = if (fileSaved == true) portalItemId + ".png" else null,
                    )
                )
            }
        }
    }

    // Clears only the case user domain, before fetchAndPersistCaseUsers downloads the new list.
    private fun deleteLocalCaseDomainValues(database: ConfigDatabase) {
        database.deleteDomainValuesByDomainNames(
            listOf(
                PELNETIX_CASE_USER_DOMAIN_KEY
            )
        )
    }

    // Lists the same six domains that fetchAndPersistEmployeePermissions can write, so each run
    // starts with those domains empty.
    private fun deleteLocalSupervisorAndSubmitToDomainValues(database: ConfigDatabase) {
        database.deleteDomainValuesByDomainNames(
            listOf(
                PELNETIX_INSPECTION_SUBMIT_TO_DOMAIN_KEY,
                PELNETIX_WORKORDER_SUBMIT_TO_DOMAIN_KEY,
                PELNETIX_WORKORDER_SUPERVISOR_DOMAIN_KEY,
                "cw_employee_service_request_submit_to",
                "cw_employee_service_request_initiated_by",
                "cw_employee_service_request_dispatch_to",
            )
        )
    }

    // Flattens depth-first, each parent before its children. Labels A(children B(children C)) and
    // D give A, B, C, D, and a null list returns an empty list.
    private fun loadBusinessCaseLabels(businessCaseLabels: List<BusinessCaseLabelItemBase>?): List<BusinessCaseLabelItemBase> {
        val ret: MutableList<BusinessCaseLabelItemBase> = mutableListOf()
        businessCaseLabels?.forEach { businessCaseLabelItemBase ->
            ret.add(businessCaseLabelItemBase)
            if (businessCaseLabelItemBase.children.isNotEmpty()) {
                ret.addAll(loadBusinessCaseLabels(businessCaseLabelItemBase.children))
            }
        }
        return ret
    }

    private fun handleWorkOrderProjectAttributeVisibility(database: ConfigDatabase, isProjectsAvailable: Boolean) {
        // Looks up the projectSid attribute of the work order classification form in the given
        // database. If the attribute is not found, nothing changes.
        val projectAttribute = database.findByColumnNameAndFormDefinitionId("projectSid", WorkOrderConfigurations.workorderClassificationFormDefinitionId)

        projectAttribute?.let { attr ->
            val updatedAttributeDefinition = attr.copy(visibility = isProjectsAvailable)
            database.updateAttributeDefinition(updatedAttributeDefinition)
        }
    }

    // Opens its own transaction, so in downloadPelnetixConfig the deletion commits before the new
    // category data is inserted.
    fun deleteCategoryAndCategoryValues(
        database: ConfigDatabase
    ) {
        info("Deleting Category and CategoryValues")

        database.transaction {
            deleteCwPriorityCategory(database, this)
        }
    }

    private suspend fun downloadInspectionStatus(filteredPreferences: List<PreferenceDomain>): List<CodeDesc> {
        val statusesResult = pelnetixService.fetchInspectionStatuses()
        // Drops CANCEL and CLOSED in any letter case and keeps statuses with a null code, which
        // compare as empty. It then sorts by code with null codes first, so [closed, OPEN, Cancel,
        // ASSIGN] gives [ASSIGN, OPEN].
        val statuses = statusesResult.filter {
            val code = it.code?.uppercase() ?: ""
            code != "CANCEL" && code != "CLOSED"
        }.sortedBy { it.code }
        statuses.forEach { status ->
            debug("${status.code}, ${status.description}")
        }
        info("")
        var startStatus: String? = null
        var completeStatusJSON: String? = null
        // The start and complete statuses are those whose code equals the matching preference's
        // default value. When one is not found, only an error is logged and the stored preference
        // keeps its earlier value.
        val inspectionStartStatus = filteredPreferences.firstOrNull { it.element == PELNETIX_INSPECTION_START_STATUS_ELEMENT }
        val inspectionCompleteStatus =
            filteredPreferences.firstOrNull { it.element == PELNETIX_INSPECTION_COMPLETE_STATUS_ELEMENT }
        statuses.forEach { status ->
            if (inspectionStartStatus != null && status.code == inspectionStartStatus.defaultValue) {
                // The whole status is stored as JSON. If two statuses share the matching code, the
                // later one overwrites the preference.
                startStatus = Json.encodeToString(CodeDesc.serializer(), status)
                UserPrefUtils.setPref(
                    key = "pk_pelnetix_insp_start_status",
                    value = startStatus ?: ""
                )
                info("Pelnetix Inspection Start Status: ${status.code} (description = '${status.description}')")
            }
            if (inspectionCompleteStatus != null && status.code == inspectionCompleteStatus.defaultValue) {
                completeStatusJSON = Json.encodeToString(CodeDesc.serializer(), status)

                UserPrefUtils.setPref(
                    key = "pk_pelnetix_insp_end_status",
                    value = completeStatusJSON ?: ""
                )
                info("Pelnetix Inspection Complete Status: ${status.code} (description = '${status.description}')")
            }
        }
        if (startStatus == null) {
            errorLog("Warning: Pelnetix Inspection Start Status not found.")
        }
        if (completeStatusJSON == null) {
            errorLog("Warning: Pelnetix Inspection Complete Status not found.")
        }
        return statuses
    }

    private suspend fun downloadInspectionPriorities(): List<CodeDesc> {
        val priorities = pelnetixService.fetchInspectionPriorities()
        // Priorities are not filtered, only sorted by code and logged.
        val inspectionPriorities = priorities.sortedBy { it.code }
        inspectionPriorities.forEach { priority ->
            debug("${priority.code}, ${priority.description}")
        }
        return inspectionPriorities
    }

    private suspend fun downloadWorkorderStatus(
        database: ConfigDatabase,
        filteredPreferences: List<PreferenceDomain>
    ): List<CodeDesc> {
        // Uses the same filtering, sorting and start/complete matching as inspection statuses,
        // under the work order preference keys.
        val workorderStatusResult = pelnetixService.fetchWorkOrderStatuses()
        val statuses =
            workorderStatusResult.filter {
                val code = it.code?.uppercase() ?: ""
                code != "CANCEL" && code != "CLOSED"
            }.sortedBy { it.code }
        statuses.forEach { status ->
            debug("${status.code}, ${status.description}")
        }
        info("")
        var startStatus: String? = null
        var completeStatusJSON: String? = null
        val workOrderStartStatus = filteredPreferences.firstOrNull { it.element == PELNETIX_WORKORDER_START_STATUS_ELEMENT }
        val workOrderCompleteStatus = filteredPreferences.firstOrNull { it.element == PELNETIX_WORKORDER_COMPLETE_STATUS_ELEMENT }
        statuses.forEach { status ->
            if (workOrderStartStatus != null && status.code == workOrderStartStatus.defaultValue) {
                startStatus = Json.encodeToString(CodeDesc.serializer(), status)
                UserPrefUtils.setPref(
                    key = "pk_pelnetix_wo_start_status",
                    value = startStatus ?: ""
                )
                info("Pelnetix WorkOrder Start Status: ${status.code} (description = '${status.description}')")

                // The start status also becomes the default value of the work order form's status
                // attribute, read from the form definition cache. If that form is not cached or
                // has no status attribute, only the preference is written.
                val attributeDefinitionMap =
                    (configCache.formDefinitionAttributeDefinitionsCache[WorkOrderConfigurations.workorderClassificationFormDefinitionId] ?: emptyMap()) as Map<String, AttributeDefinitionData>
                val statusAttribute = attributeDefinitionMap["status"]
                if (statusAttribute != null) {
                    // Written straight to the given database, outside the transaction that later
                    // stores the domain values.
                    val updatedAttributeDefinition = statusAttribute.copy(defaultValue = status.code)

                    // logic to update default value for open status in the attribute definition
                    database.updateAttributeDefinition(updatedAttributeDefinition)
                }
            }
            if (workOrderCompleteStatus != null && status.code == workOrderCompleteStatus.defaultValue) {
                completeStatusJSON = Json.encodeToString(CodeDesc.serializer(), status)
                UserPrefUtils.setPref(
                    key = "pk_pelnetix_wo_end_status",
                    value = completeStatusJSON ?: ""
                )
                info("Pelnetix WorkOrder Complete Status: ${status.code} (description = '${status.description}')")
            }
        }
        if (startStatus == null) {
            errorLog("Warning: Pelnetix WorkOrder Start Status not found.")
        }
        if (completeStatusJSON == null) {
            errorLog("Warning: Pelnetix WorkOrder Complete Status not found.")
        }
        return statuses
    }

    private suspend fun downloadWorkorderPriorities(): List<CodeDesc> {
        val priorities = pelnetixService.fetchWorkOrderPriorities()
        val sortedPriorities = priorities.sortedBy { it.code }
        sortedPriorities.forEach { priority ->
            debug("${priority.code}, ${priority.description}")
        }
        return sortedPriorities
    }

    // Private download helpers that fetch Pelnetix contracts, contractors, service request statuses,
    // caller types, caller titles and districts, plus a helper that maps entity configurations to
    // their UID fields.

    private suspend fun downloadWorkOrderContract(): List<ContractBase> {
        return pelnetixService.fetchWorkOrderContracts()
    }

    private suspend fun downloadContractors(): List<ContractorBase> {
        return pelnetixService.fetchAllContractors()
    }

    private suspend fun downloadServiceRequestStatus(filteredPreferences: List<PreferenceDomain>): List<CodeDesc> {
        // Applies the same filtering and start/complete rules to service requests, using find
        // instead of firstOrNull and the service request preference keys.
        val statusesResult = pelnetixService.fetchServiceRequestStatuses().filter {
            val upperCaseCode = it.code?.uppercase() ?: ""
            upperCaseCode != "CANCEL" && upperCaseCode != "CLOSED"
        }.sortedBy { it.code }

        statusesResult.forEach {
            debug(it.code + ", " + it.description)
        }
        info("")

        val serviceRequestStartStatus =
            filteredPreferences.find { it.element == PELNETIX_SERVICE_REQUEST_START_STATUS_ELEMENT }
        val serviceRequestCompleteStatus =
            filteredPreferences.find { it.element == PELNETIX_SERVICE_REQUEST_COMPLETE_STATUS_ELEMENT }
        var startStatus: String? = null
        var completeStatusJSON: String? = null
        statusesResult.forEach {
            if (serviceRequestStartStatus != null && it.code == serviceRequestStartStatus.defaultValue) {
                startStatus = Json.encodeToString(CodeDesc.serializer(), it)
                UserPrefUtils.setPref("pk_pelnetix_service_request_start_status", startStatus ?: "")
                info("Pelnetix ServiceRequest Start Status: ${it.code} (description = '${it.description}')")
            }
            if (serviceRequestCompleteStatus != null && it.code == serviceRequestCompleteStatus.defaultValue) {
                completeStatusJSON = Json.encodeToString(CodeDesc.serializer(), it)
                UserPrefUtils.setPref("pk_pelnetix_service_request_complete_status", completeStatusJSON ?: "")
                info("Pelnetix ServiceRequest Complete Status: ${it.code} (description = '${it.description}')")
            }
        }
        if (startStatus == null) errorLog("Warning: Pelnetix Service Request Start Status not found.")
        if (completeStatusJSON == null) errorLog("Warning: Pelnetix Service Request Complete Status not found.")

        return statusesResult
    }

    private suspend fun downloadProjectsOverView(): List<ProjectNameDescription> {
        val projectsQuickView = pelnetixService.fetchProjectsOverView(emptyList())
        // Unlike the other lookups, projects are logged at info level as sid and name.
        projectsQuickView.forEach {
            info(it.projectSid.toString() + ", " + it.projectName)
        }
        return projectsQuickView
    }

    private suspend fun downloadServiceRequestCallerTypes(): List<CodeDesc> {
        val callerTypes = pelnetixService.fetchServiceRequestCallerTypes()
        callerTypes.forEach {
            debug(it.code + ", " + it.description)
        }
        return callerTypes
    }

    private suspend fun downloadServiceRequestCallerTitles(): List<CodeDesc> {
        val callerTypes = pelnetixService.fetchServiceRequestCallerTitles()
        callerTypes.forEach {
            debug(it.code + ", " + it.description)
        }
        return callerTypes
    }

    private suspend fun downloadDistricts(): List<CodeDesc> {
        val districts = pelnetixService.fetchDistricts()
        districts.forEach {
            debug(it.code + ", " + it.description)
        }
        return districts
    }

    private fun convertConfigurationToEntityUidFields(entityConfigurations: List<EntityConfiguration>): Map<String, String> {
        // Keeps only the first configuration for each entity type and drops it if either value is
        // null, without trying later ones. Configurations (Pipe, null) followed by (Pipe, PipeId)
        // give no Pipe entry.
        return entityConfigurations.distinctBy { it.entityType }.mapNotNull {
            val entityTypeValue = it.entityType ?: return@mapNotNull null
            val entityUidValue = it.entityUidField ?: return@mapNotNull null
            entityTypeValue to entityUidValue
        }.toMap()
    }

    //region UPLOAD/PUSH
    override suspend fun uploadPelnetixActivities(tempDb: Boolean) {
        // Only activities are pushed here. Attachments go through uploadPelnetixAttachments, so a
        // caller needs both calls.
        allActivitySync.push(pelnetixService)
    }

    override suspend fun uploadPelnetixAttachments(tempDb: Boolean) {
        attachmentSync.activitiesAttachmentPush(pelnetixService)
    }

    //endregion

    //region DELETE
    override fun deletePelnetixConfigsReceivedFromUnityServer(tempDb: Boolean) {
        val thisDb = if (tempDb) configTempDatabase else configDatabase
        info("Deleting Pelnetix classification and related config received from unity server")
        val pelnetixModule = DatabaseUtil.safeExecuteAsOneOrNull(thisDb.applicationQueries.findModuleApplication(PELNETIX_APP_SHORT_CODE))
        // If the Pelnetix application row is missing, the id -1 is used in the lookups below.
        val applicationId = pelnetixModule?.id ?: -1L
        // Acts only when a classification for the CWI short code from the Unity server is found;
        // otherwise nothing is deleted.
        DatabaseUtil.safeExecuteAsOneOrNull(thisDb.domainItemClassificationQueries.findByShortCodeFromUnityServer(ShortCodes.CWI.shortCode))?.let { oldPelnetixClassification ->
            thisDb.transaction {
                with(thisDb) {
                    // The deletes run in one transaction: first the form definition with its
                    // attributes and display groups, then the application's domain item types and
                    // their links, then the classification's module links and the classification
                    // itself. A null formDefinition throws at !!, which rolls the transaction
                    // back.
                    formDefinitionQueries.deleteById(oldPelnetixClassification.formDefinition!!)
                    attributeDefinitionQueries.deleteByFormDefinitionId(oldPelnetixClassification.formDefinition)
                    attributeDisplayGroupQueries.deleteByFormDefinition(oldPelnetixClassification.formDefinition)

                    // The type ids are read before the application links are deleted, because the
                    // deletion of the types needs them.
                    val moduleWorkOrderTypes = application_DomainItemTypeQueries.getApplicationDomainItemTypesByApplicationId(applicationId.toString()).executeAsList()
                    domainItemTypeQueries.deleteByIds(moduleWorkOrderTypes.map { it.domainitemtype_id })
                    application_DomainItemTypeQueries.deleteByApplicationId(applicationId.toString())
                    module_DomainItemClassificationQueries.deleteByClassificationId(oldPelnetixClassification.id)
                    domainItemClassificationQueries.deleteById(oldPelnetixClassification.id)
                }
            }
        }
    }

    private fun deleteCwPriorityCategory(
        thisDb: ConfigDatabase,
        transaction: TransactionWithoutReturn
    ) {
        // Only the category described as cw_priority is removed, together with all of its values.
        // If no such category exists, nothing changes.
        val cwPriorityCategory =
            DatabaseUtil.safeExecuteAsOneOrNull(thisDb.categoryQueries.findByDescription("cw_priority"))
        cwPriorityCategory?.id?.let { categoryId ->
            thisDb.categoryQueries.deleteById(categoryId)
            thisDb.categoryValueQueries.deleteByCategoryId(categoryId)
        }
    }

    //endregion

    //region CLEAR TEMP CACHE
    override fun clearTempCache() {
        commonConfigSyncHelper.clearTempCacheVariables()
    }

    //endregion

    //region TOKEN GETTER
    override suspend fun getTokenPayload(): Boolean {
        // An empty Pelnetix base URL means a non-Pelnetix instance; login succeeds without
        // fetching or decoding any token.
        if (UnityApiConfiguration.pelnetixBaseURL.isNotEmpty()) {
            val token = pelnetixService.getToken()
            // Any non-empty token returns true, whether or not it decodes. A token that does not
            // decode simply stores nothing.
            return if (token.isNotEmpty()) {
                TokenPayloadDecoder.decode(token)?.let { tokenPayload ->
                    when {
                        // When loginName is present, it is stored with employeeSid. When neither
                        // name is present, no credential changes, yet a previously stored sid is
                        // still copied to the preference below.
                        tokenPayload.loginName != null -> {
                            credentialsServiceInterface.setPelnetixEmployeeLoginName(tokenPayload.loginName)
                            credentialsServiceInterface.setPelnetixEmployeeSid(tokenPayload.employeeSid.toString())
                        }

                        tokenPayload.tidLoginName != null -> { // fallback when the token has no "loginName"
                            credentialsServiceInterface.setPelnetixEmployeeLoginName(tokenPayload.tidLoginName)
                            credentialsServiceInterface.setPelnetixEmployeeSid(tokenPayload.empSid.toString())
                        }
                    }
                    // The activity sync reads the employee id from the user preference pk_cw_employee_sid.
                    credentialsServiceInterface.getPelnetixEmployeeSid()?.let { UserPrefUtils.setPref("pk_cw_employee_sid", it) }
                }
                true
            } else {
                warn("pelnetix token not available")
                false
            }
        } else {
            info("Logging in to non-Pelnetix Instance")
            return true
        }
    }

    //endregion

    //region ANALYTICS
    private suspend fun updateAnalytics(enableAnalytics: Boolean) {
        // A missing organisation passes a null id to updateAnalytics.
        val organisation = globalDataRepository.queryOrganisation()
        globalDataRepository.updateAnalytics(
            organisation?.organisationId,
            enableAnalytics
        )
    }

    //endregion

    //region INSERT
    private fun insertAssetGroupsAndEntityTypes(
        thisDb: ConfigDatabase,
        assetAliases: List<CWAssetAliases>,
        cwModules: List<CWModule>,
        cwEntityTypes: List<CWEntity>,
        cwInspTemplateEntityTypes: List<CWInspectionTemplateEntityType>,
        transaction: TransactionWithoutReturn
    ) {
        thisDb.cWModuleQueries.transaction {
            cwModules.forEach {
                thisDb.cWModuleQueries.insert(it)
            }
        }
        thisDb.cWEntityQueries.transaction {
            cwEntityTypes.forEach {
                thisDb.cWEntityQueries.insert(it)
            }
        }
        assetAliases.forEach {
            thisDb.cWAssetAliasesQueries.insert(it)
        }
        thisDb.cWInspectionTemplateEntityTypeQueries.transaction {
            cwInspTemplateEntityTypes.forEach {
                thisDb.cWInspectionTemplateEntityTypeQueries.insert(it)
            }
        }
    }

    private fun insertCategoryAndDomainValues(
        thisDb: ConfigDatabase,
        category: Category,
        domainValues: List<DomainValue>,
        categoryValueList: Set<CategoryValue>,
        transaction: TransactionWithoutReturn
    ) {
        thisDb.categoryQueries.insert(category)
        thisDb.categoryValueQueries.transaction {
            categoryValueList.forEach {
                thisDb.categoryValueQueries.insert(it)
            }
        }
        thisDb.insertDomainValues(domainValues)
    }

    private fun insertStoreroomDomainValues(
        storeroomDomains: List<DomainValue>,
        thisDb: ConfigDatabase,
        transaction: TransactionWithoutReturn
    ) {
        storeroomDomains.forEach { domain ->
            thisDb.domainValueQueries.insertInto(domain)
        }
    }

    private fun insertStoreroomStockValues(
        stockValues: List<StoreroomStock>,
        thisDb: ConfigDatabase,
        transaction: TransactionWithoutReturn
    ) {
        stockValues.forEach { stockValue ->
            thisDb.storeroomStockQueries.insertInto(stockValue)
        }
    }

    private fun insertWebMapConfigAndLayers(
        pelnetixApplication: Application,
        gisServiceInfo: SimpleGisServiceInfo,
        webMapTitleAndThumbnailPair: MapHelperInterface.WebMapTitleAndThumbnail?,
        mapServices: List<MapService>,
        mapLayers: List<MapLayer>,
        transaction: TransactionWithoutReturn
    ) {
        // Inserts or replaces the Pelnetix application's web map config row, using the portal
        // item's title and thumbnail, then inserts every service and layer. All of it goes to the
        // main config database, inside the transaction opened in downloadMapConfigForUser.
        configDatabase.application_WebMapConfigQueries.insertOrReplace(
            Application_WebMapConfig(
                applicationid = pelnetixApplication.id,
                lastmodified = null,
                webmapdefaultextent = null,
                webmapenabled = true.toLong(),
                webmapid = gisServiceInfo.service,
                portalurl = null,
                clientId = null,
                title = webMapTitleAndThumbnailPair?.title,
                thumbnail = webMapTitleAndThumbnailPair?.thumbnailName
            )
        )

        mapServices.forEach { mapService ->
            configDatabase.mapServiceQueries.insertInto(mapService)
        }
        mapLayers.forEach { mapLayer ->
            configDatabase.mapLayerQueries.insertInto(mapLayer)
        }
    }

    //endregion
}
