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
 * Definitions here are resolved lazily, when first requested, so their order in this module does
 * not matter, and a missing dependency only fails at that first request.
 */
val dataModule = module {
    // Registered only under the interface type, so asking Koin for the concrete
    // AllActivitySyncHelper class does not find this definition.
    single<AllActivitySyncHelperInterface> {
        // The explicit type on each val tells the reified get() which definition to look up;
        // without it the type cannot be inferred before the constructor call.
        val cci: ConfigCacheInterface = get()
        val cui: CommonUtilInterface = get()
        val ccsi: CommonConfigSyncInterface = get()
        val cdiui: CaseDomainItemUtilInterface = get()
        val odi: ObservationDefinitionsInterface = get()
        val wotsi: WorkOrderTemplatesSyncInterface = get()
        val itsi: InspectionTemplatesSyncInterface = get()
        val srtsi: ServiceRequestTemplateSyncInterface = get()
        val cfci: CustomFieldConfigInterface = get()
        val idiui: InspectionsDomainItemUtilInterface = get()
        val wodiui: WorkOrdersDomainItemUtilInterface = get()
        val srdiui: ServiceRequestDomainItemUtilInterface = get()
        val fchi: FilterConfigHelperInterface = get()
        val woti: WorkOrderTasksInterface = get()
        AllActivitySyncHelper(
            cci,
            cui,
            ccsi,
            cdiui,
            odi,
            wotsi,
            itsi,
            srtsi,
            cfci,
            idiui,
            wodiui,
            srdiui,
            fchi,
            woti
        )
    }
    // One instance per Koin container, built on first request, so its resolved dependencies are
    // also fixed for the container's lifetime.
    single<PelnetixDataRepositoryInterface> {
        val cci: CaseConfigurationsInterface = get()
        val ctci: CaseTaskConfigurationsInterface = get()
        val cvci: CaseViolationConfigurationsInterface = get()
        val ctsi: CaseTemplateSyncInterface = get()
        val csi: PelnetixServiceInterface = get()
        val itsi: InspectionTemplatesSyncInterface = get()
        val ici: InspectionConfigurationsInterface = get()
        val wotsi: WorkOrderTemplatesSyncInterface = get()
        val woti: WorkOrderTasksInterface = get()
        val srtsi: ServiceRequestTemplateSyncInterface = get()
        val cfci: CustomFieldConfigInterface = get()
        val woci: WorkOrderConfigurationsInterface = get()
        val srci: ServiceRequestConfigurationsInterface = get()
        val aci: AssetConfigurationInterface = get()
        // AllActivitySyncInterface is a different type from the AllActivitySyncHelperInterface
        // bound above, so that definition does not satisfy this lookup.
        val aasi: AllActivitySyncInterface = get()
        val ccsi: CommonConfigSyncInterface = get()
        // This is named cci1 because cci is already the case configurations; it must stay in the
        // seventeenth constructor position.
        val cci1: ConfigCacheInterface = get()
        val mhi: MapHelperInterface = get()
        val asi: AttachmentSyncInterface = get()
        // Named csi1 because csi is already the Pelnetix service; the two are unrelated types.
        val csi1: CredentialsServiceInterface = get()
        val state: SyncState = get()
        val gdri: GlobalDataRepositoryInterface = get()
        val fdhi: FileDependenciesHelperInterface = get()
        // Arguments are positional, so reordering them compiles only where adjacent parameter
        // types happen to match.
        PelnetixDataRepository(
            cci,
            ctci,
            cvci,
            ctsi,
            csi,
            itsi,
            ici,
            wotsi,
            woti,
            srtsi,
            cfci,
            woci,
            srci,
            aci,
            aasi,
            ccsi,
            cci1,
            mhi,
            asi,
            csi1,
            state,
            gdri,
            fdhi
        )
    }
    single<FormDefinitionUtilInterface> {
        val cci: ConfigCacheInterface = get()
        FormDefinitionUtil(cci)
    }
    single<DocumentsRepositoryInterface> {
        // Looked up without a qualifier, so this takes the unnamed CoroutineDispatcher definition,
        // not any named one.
        val dispatcher: CoroutineDispatcher = get()
        val util: ConnectivityUtil = get()
        val fdhi: FileDependenciesHelperInterface = get()
        val csi: CredentialsServiceInterface = get()
        val gdri: GlobalDataRepositoryInterface = get()
        DocumentsRepository(dispatcher, util, fdhi, csi, gdri)
    }
    single<LocationRepositoryInterface> {
        val ulmi: UnityLocationManagerInterface = get()
        val smi: SettingsManagerInterface = get()
        LocationRepository(ulmi, smi)
    }
    single<WeatherRepositoryInterface> {
        val wsi: WeatherServiceInterface = get()
        WeatherRepository(wsi)
    }
}
