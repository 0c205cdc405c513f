/*
 * Builds the Koin module that wires the data layer: each definition binds an interface to one
 * instance, created on the first request and then shared by every later request. Constructor
 * arguments come from get(), which looks up other definitions in the same container, so several
 * helpers end up sharing one config cache and one credentials service. Types such as the config
 * cache, map helper and Pelnetix service have no definition in this module and must come from
 * another module loaded with it, or resolution throws. The JvmName annotation fixes the
 * Java-facing class name of this file's top-level members.
 */
@file:JvmName("DataModuleKt")

package com.welvavex.di

import com.welvavex.data.LoginHelper
import com.welvavex.data.PlatformSpecificLoginHelper
import com.welvavex.data.PlatformSpecificLoginHelperInterface
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.UserPreferenceRepository
import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.DomainItemUtilInterface
import com.welvavex.data.repository.domainitem.FilterConfigHelper
import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommonConfigSync
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtil
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSync
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSync
import com.welvavex.data.sync.cityworkssync.inspections.InspectionTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtil
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationConfig
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationConfigInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitions
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitionsInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import org.koin.core.module.Module
import org.koin.dsl.module

// Koin singletons for the sync, config and domain item helpers.
// Each one resolves its dependencies from the scope.
val dataModule : Module = module {
    // Bound only as the interface type, so asking Koin for the concrete UserPreferenceRepository
    // finds no definition; the same holds for every binding in this module.
    single<UserPreferenceRepositoryInterface> {
        // Create an instance of UserPreferenceRepository
        UserPreferenceRepository()
    }



    single<PlatformSpecificLoginHelperInterface> {
        // Asks for LoginHelper by its concrete class, so that class itself must be registered
        // somewhere in the container, not just an interface it implements.
        PlatformSpecificLoginHelper(
            get<LoginHelper>(),


        )
    }



    single<DomainItemUtilInterface> {
        DomainItemUtil(
            get<CredentialsServiceInterface>(),
        )
    }

    // Gets the same ConfigCacheInterface instance as FilterConfigHelper, CommonUtil and the
    // inspection helpers, because every one of them is a single.
    single<DomainItemDataHelperInterface> {
        DomainItemDataHelper(
            get<ConfigCacheInterface>(),
            get<MapHelperInterface>(),
            get<WorkOrderTasksInterface>()
        )
    }

    single<FilterConfigHelperInterface> {
        FilterConfigHelper(
            get<ConfigCacheInterface>(),
            get<DomainItemRepositoryInterface>()
        )
    }



    // Shares one credentials instance with DomainItemUtil and the inspection helpers;
    // InspectionConfigurations receives this object in turn.
    single<CommonConfigSyncInterface> {
        CommonConfigSync(
            get<PelnetixServiceInterface>(),
            get<CredentialsServiceInterface>()
        )
    }


    single<CommonUtilInterface> {
        CommonUtil(
            get<ConfigCacheInterface>(),
            get<MapHelperInterface>(),
            get<FileDependenciesHelperInterface>()
        )
    }


    // The first request resolves a chain: ObservationConfig pulls in ObservationDefinitions, and
    // InspectionConfigurations pulls in CommonConfigSync and InspectionsDomainItemUtil, each built
    // then if it does not exist yet.
    single<InspectionTemplatesSyncInterface> {
        InspectionTemplatesSync(
            get<CredentialsServiceInterface>(),
            get<ObservationConfigInterface>(),
            get<InspectionConfigurationsInterface>(),
            get<ConfigCacheInterface>()
        )
    }

    // Receives the same InspectionsDomainItemUtil instance that InspectionConfigurations gets, so
    // both sync paths work on one object.
    single<InspectionSyncInterface> {
        InspectionSync(
            get<CredentialsServiceInterface>(),
            get<AllActivitySyncHelperInterface>(),
            get<PelnetixServiceInterface>(),
            get<ConfigCacheInterface>(),
            get<AttachmentRepositoryInterface>(),
            get<InspectionsDomainItemUtilInterface>()
        )
    }

    // Refers to InspectionsDomainItemUtilInterface, which is declared further down; this works
    // because a definition runs at its first get, not in file order.
    single<InspectionConfigurationsInterface> {
        InspectionConfigurations(
            get<ConfigCacheInterface>(),
            get<CommonConfigSyncInterface>(),
            get<InspectionsDomainItemUtilInterface>()
        )
    }

    single<InspectionsDomainItemUtilInterface> {
        InspectionsDomainItemUtil(
            get<CredentialsServiceInterface>(),
            get<ConfigCacheInterface>(),
            )
    }




    //region observation definition

    single<ObservationConfigInterface> {
        // ObservationDefinitions is declared below this, which is fine for the same
        // lazy-resolution reason.
        ObservationConfig(
            get<ObservationDefinitionsInterface>(),
            get<ConfigCacheInterface>()
        )
    }

    single<ObservationDefinitionsInterface> {
        // Takes no dependencies, so it ends the observation chain and cannot form a resolution
        // cycle.
        ObservationDefinitions()
    }


    //endregion
}
