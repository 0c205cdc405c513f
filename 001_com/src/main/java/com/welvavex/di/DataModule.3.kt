package com.welvavex.di

import com.welvavex.data.LoginHelper
import com.welvavex.data.PlatformSpecificLoginHelper
import com.welvavex.data.PlatformSpecificLoginHelperInterface
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.UserPreferenceRepository
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.WorkDataRepositoryInterface
import com.welvavex.data.repository.appchooser.ApplicationCounts
import com.welvavex.data.repository.appchooser.ApplicationCountsInterface
import com.welvavex.data.repository.attachments.FeatureAttachmentRepository
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.DomainItemUtilInterface
import com.welvavex.data.repository.domainitem.FilterConfigHelper
import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.repository.util.OperationHandlerInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommonConfigSync
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtil
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSync
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.common.BaseSyncManager
import com.welvavex.data.sync.common.FormDefinitionsSync
import com.welvavex.data.sync.common.GeodatabaseSyncService
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.data.sync.unitysync.DomainItemClassificationsSync
import com.welvavex.data.sync.unitysync.DomainItemTypeSync
import com.welvavex.data.sync.unitysync.UserAccountSync
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.presenter.map.MapRepository
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.unity.api.UnityServiceInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds the sync manager from twelve scope-resolved dependencies passed by position, so their
 * order must match the BaseSyncManager constructor. The unused ParametersHolder is there only to
 * fit the Koin definition signature, as in every factory below.
 */
private fun Scope.createSyncManager(it: ParametersHolder): SyncInterface =
    BaseSyncManager(
        get<ConfigDataRepositoryInterface>(),
        get<PelnetixDataRepositoryInterface>(),
        get<EbuilderDataRepositoryInterface>(),
        get<WorkDataRepositoryInterface>(),
        get<UnityServiceInterface>(),
        get<CredentialsServiceInterface>(),
        get<GeodatabaseSyncService>(),
        get<ConnectivityUtil>(),
        get<SettingsManagerInterface>(),
        get<GlobalDataRepositoryInterface>(),
        get<OperationHandlerInterface>(),
        get<SyncState>()
    )

/**
 * The sync manager resolves SyncState from the scope rather than building its own, so whether both
 * see the same SyncState depends on how this definition is registered.
 */
private fun Scope.createSyncState(it: ParametersHolder): SyncState =
    SyncState(get<ConnectivityUtil>())

private fun Scope.createDomainItemTypeSync(it: ParametersHolder): DomainItemTypeSync =
    DomainItemTypeSync(get<UnityServiceInterface>())

private fun Scope.createDomainItemClassificationsSync(it: ParametersHolder): DomainItemClassificationsSync =
    DomainItemClassificationsSync(get<UnityServiceInterface>())

private fun Scope.createUserAccountSync(it: ParametersHolder): UserAccountSync =
    UserAccountSync(get<UnityServiceInterface>())

private fun Scope.createFormDefinitionsSync(it: ParametersHolder): FormDefinitionsSync =
    FormDefinitionsSync(get<UnityServiceInterface>())

private fun Scope.createApplicationCounts(it: ParametersHolder): ApplicationCountsInterface =
    ApplicationCounts(get<CredentialsServiceInterface>())

private fun Scope.createFeatureAttachmentRepository(it: ParametersHolder): FeatureAttachmentRepositoryInterface =
    FeatureAttachmentRepository(get<FileDependenciesHelperInterface>())

/**
 * Each get() throws at resolution time if the type has no definition in this scope. Here the data
 * helper and attachment repository come from the factories in this file, so they resolve before
 * the map repository can be built.
 */
private fun Scope.createMapRepository(it: ParametersHolder): MapRepository =
    MapRepository(
        get<UserPreferenceRepositoryInterface>(),
        get<CredentialsServiceInterface>(),
        get<ConfigCacheInterface>(),
        get<DomainItemDataHelperInterface>(),
        get<MapHelperInterface>(),
        get<FeatureAttachmentRepositoryInterface>(),
        get<GlobalDataRepositoryInterface>()
    )

/**
 * Takes nothing from the scope, so it can be resolved even before any other definition is
 * registered.
 */
private fun Scope.createUserPreferenceRepository(it: ParametersHolder): UserPreferenceRepositoryInterface =
    UserPreferenceRepository()

private fun Scope.createPlatformSpecificLoginHelper(it: ParametersHolder): PlatformSpecificLoginHelperInterface =
    PlatformSpecificLoginHelper(get<LoginHelper>())

private fun Scope.createDomainItemUtil(it: ParametersHolder): DomainItemUtilInterface =
    DomainItemUtil(get<CredentialsServiceInterface>())

/**
 * Needs WorkOrderTasksInterface, which is not defined in this file, so resolving it fails unless
 * another module supplies that type.
 */
private fun Scope.createDomainItemDataHelper(it: ParametersHolder): DomainItemDataHelperInterface =
    DomainItemDataHelper(
        get<ConfigCacheInterface>(),
        get<MapHelperInterface>(),
        get<WorkOrderTasksInterface>()
    )

/**
 * Resolves DomainItemRepositoryInterface, which is not defined in this file, so another module
 * must register it first.
 */
private fun Scope.createFilterConfigHelper(it: ParametersHolder): FilterConfigHelperInterface =
    FilterConfigHelper(get<ConfigCacheInterface>(), get<DomainItemRepositoryInterface>())

private fun Scope.createCommonConfigSync(it: ParametersHolder): CommonConfigSyncInterface =
    CommonConfigSync(get<PelnetixServiceInterface>(), get<CredentialsServiceInterface>())

private fun Scope.createCommonUtil(it: ParametersHolder): CommonUtilInterface =
    CommonUtil(get<ConfigCacheInterface>(), get<MapHelperInterface>())

/**
 * The four arguments are positional, so reordering them changes which dependency lands in each
 * constructor slot.
 */
private fun Scope.createInspectionTemplatesSync(it: ParametersHolder): InspectionTemplatesSyncInterface =
    InspectionTemplatesSync(
        get<CredentialsServiceInterface>(),
        get<ObservationConfigInterface>(),
        get<InspectionConfigurationsInterface>(),
        get<ConfigCacheInterface>()
    )
