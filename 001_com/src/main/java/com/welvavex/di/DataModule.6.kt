/*
 * Declares a Koin dependency module that tells the container how to build the weather repository.
 * When code asks the container for WeatherRepositoryInterface, Koin runs the single block,
 * resolves a WeatherServiceInterface from the same container and wraps it in a WeatherRepository.
 * Later requests reuse that same instance. The module only takes effect once it is passed to Koin
 * at startup or through loadModules, and a WeatherServiceInterface binding must be available in a
 * loaded module by the time the repository is first requested.
 */
package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.FormDefinitionUtil
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.documents.DocumentsRepository
import com.welvavex.data.repository.documents.DocumentsRepositoryInterface
import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.location.LocationRepository
import com.welvavex.data.repository.location.LocationRepositoryInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.data.repository.weather.WeatherRepository
import com.welvavex.data.repository.weather.WeatherRepositoryInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelper
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepository
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitionsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.common.AssetConfigurationInterface
import com.welvavex.data.sync.common.AttachmentSyncInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.location.UnityLocationManagerInterface
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.weather.WeatherServiceInterface
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.dsl.module

/**
 * The block passed to module only records definitions, so loading this module constructs nothing;
 * each object is created on its first lookup.
 */
val dataModule = module {
    // Because the definition is keyed by the interface type, callers must request
    // WeatherRepositoryInterface; asking for the concrete WeatherRepository type does not match
    // this entry. The single scope means the first request creates the repository and every later
    // request gets that same object.
    single<WeatherRepositoryInterface> {
        // The declared type tells get() which binding to look up. If no WeatherServiceInterface is
        // registered, Koin throws here, on the first repository request, rather than when the
        // module loads.
        val wsi: WeatherServiceInterface = get()
        WeatherRepository(wsi)
    }
}
