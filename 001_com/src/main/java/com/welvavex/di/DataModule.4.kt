package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.documents.DocumentsRepositoryInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.sync.cityworkssync.AllActivitySyncHelperInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSync
import com.welvavex.data.sync.cityworkssync.inspections.InspectionSyncInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtil
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationConfig
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationConfigInterface
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitions
import com.welvavex.data.sync.cityworkssync.inspections.observations.ObservationDefinitionsInterface
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepository
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderFileRepository
import com.welvavex.data.sync.ebuildersync.EBuilderFileRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderMapRepository
import com.welvavex.data.sync.ebuildersync.EBuilderMapRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderProjectRepository
import com.welvavex.data.sync.ebuildersync.EBuilderProjectRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepository
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepository
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.trimbleconnect.api.repository.WelvavexConnectRepositoryInterface
import kotlinx.coroutines.CoroutineDispatcher
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin factory functions that build the inspection, observation and eBuilder repositories
// and sync services.
private fun createInspectionSync(scope: Scope, params: ParametersHolder): InspectionSyncInterface {
    // Each scope.get throws if no definition is registered for that interface, so every dependency
    // listed here must be resolvable from this scope before the sync is first requested.
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val allActivitySyncHelper = scope.get<AllActivitySyncHelperInterface>()
    val pelnetixService = scope.get<PelnetixServiceInterface>()
    val configCache = scope.get<ConfigCacheInterface>()
    val attachmentRepository = scope.get<AttachmentRepositoryInterface>()
    val inspectionsDomainItemUtil = scope.get<InspectionsDomainItemUtilInterface>()
    // Arguments are positional and must follow the InspectionSync constructor order.
    return InspectionSync(
        credentialsService,
        allActivitySyncHelper,
        pelnetixService,
        configCache,
        attachmentRepository,
        inspectionsDomainItemUtil
    )
}

/**
 * InspectionsDomainItemUtil is also looked up by createInspectionSync; whether both receive the
 * same instance depends on how that definition is registered.
 */
private fun createInspectionConfigurations(scope: Scope, params: ParametersHolder): InspectionConfigurationsInterface {
    val configCache = scope.get<ConfigCacheInterface>()
    val commonConfigSync = scope.get<CommonConfigSyncInterface>()
    val inspectionsDomainItemUtil = scope.get<InspectionsDomainItemUtilInterface>()
    return InspectionConfigurations(
        configCache,
        commonConfigSync,
        inspectionsDomainItemUtil
    )
}

/**
 * Depends only on credentials and the config cache, so it can be built before any inspection sync
 * or configuration object.
 */
private fun createInspectionsDomainItemUtil(scope: Scope, params: ParametersHolder): InspectionsDomainItemUtilInterface {
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val configCache = scope.get<ConfigCacheInterface>()
    return InspectionsDomainItemUtil(
        credentialsService,
        configCache
    )
}

/**
 * The definitions come from the scope rather than being constructed here, so whatever is
 * registered for ObservationDefinitionsInterface is used.
 */
private fun createObservationConfig(scope: Scope, params: ParametersHolder): ObservationConfigInterface {
    val observationDefinitions = scope.get<ObservationDefinitionsInterface>()
    val configCache = scope.get<ConfigCacheInterface>()
    return ObservationConfig(
        observationDefinitions,
        configCache
    )
}

/**
 * Needs no dependencies, so nothing is resolved from the scope.
 */
private fun createObservationDefinitions(scope: Scope,
                                         params: ParametersHolder): ObservationDefinitionsInterface {
    return ObservationDefinitions()
}

private fun createEbuilderDataRepository(scope: Scope, params: ParametersHolder):
        EbuilderDataRepositoryInterface {
    // The workflow repository resolved below pulls in the map and file repositories itself, so
    // none of these may depend back on the data repository or the lookups would form a cycle that
    // cannot resolve.
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val ebuilderProjectRepository = scope.get<EBuilderProjectRepositoryInterface>()
    val ebBuilderFileRepository = scope.get<EBuilderFileRepositoryInterface>()
    val ebBuilderWorkflowRepository = scope.get<EBuilderWorkflowRepositoryInterface>()
    val ebuilderConfigRepository = scope.get<EBuilderConfigRepositoryInterface>()
    val eBuilderMapRepository = scope.get<EBuilderMapRepositoryInterface>()
    val welvavexConnectRepository = scope.get<WelvavexConnectRepositoryInterface>()

    return EbuilderDataRepository(credentialsService,
        ebuilderProjectRepository,
        ebBuilderFileRepository,
        ebBuilderWorkflowRepository,
        ebuilderConfigRepository,
        eBuilderMapRepository,
        welvavexConnectRepository)

}

/**
 * Needs the map and file repositories, so neither of those may depend on the workflow repository.
 */
private fun createEBuilderWorkflowRepository(scope: Scope, params: ParametersHolder): EBuilderWorkflowRepositoryInterface {
    val credentialsService = scope.get<CredentialsServiceInterface>()
    // The dispatcher is resolved by type alone, so these repositories run on whichever unqualified
    // CoroutineDispatcher is registered.
    val coroutineDispatcher = scope.get<CoroutineDispatcher>()
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()
    val eBuilderMapRepository = scope.get<EBuilderMapRepositoryInterface>()
    val configCache = scope.get<ConfigCacheInterface>()
    val eBuilderFileRepository = scope.get<EBuilderFileRepositoryInterface>()

    return EBuilderWorkflowRepository(credentialsService,
        coroutineDispatcher,
        globalDataRepository,
        eBuilderMapRepository,
        configCache,
        eBuilderFileRepository)
}

private fun createEBuilderConfigRepository(scope: Scope, params: ParametersHolder): EBuilderConfigRepositoryInterface {
    val coroutineDispatcher = scope.get<CoroutineDispatcher>()
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()
    val credentialsService = scope.get<CredentialsServiceInterface>()

    return EBuilderConfigRepository(coroutineDispatcher,
        globalDataRepository,
        credentialsService)
}

private fun createEBuilderProjectRepository(scope: Scope, params: ParametersHolder):
        EBuilderProjectRepositoryInterface {
    val coroutineDispatchers = scope.get<CoroutineDispatcher>()
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()
    val fileDependenciesHelper = scope.get<FileDependenciesHelperInterface>()
    val configCache = scope.get<ConfigCacheInterface>()

    return EBuilderProjectRepository(coroutineDispatchers,
        credentialsService,
        globalDataRepository,
        fileDependenciesHelper,
        configCache)
}

/**
 * Builds on the documents repository and file dependency helper and needs no other eBuilder
 * repository, so the workflow and data repositories can depend on it.
 */
private fun createEBuilderFileRepository(scope: Scope, params: ParametersHolder): EBuilderFileRepositoryInterface {
    val coroutineDispatcher = scope.get<CoroutineDispatcher>()
    val fileDependenciesHelper = scope.get<FileDependenciesHelperInterface>()
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val documentsRepository = scope.get<DocumentsRepositoryInterface>()
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()

    return EBuilderFileRepository(coroutineDispatcher,
        fileDependenciesHelper,
        credentialsService,
        documentsRepository,
        globalDataRepository)
}

/**
 * Has no eBuilder repository dependencies, making it a leaf that the workflow and data
 * repositories can build on.
 */
private fun createEBuilderMapRepository(scope: Scope, params: ParametersHolder): EBuilderMapRepositoryInterface {
    val globalDataRepository = scope.get<GlobalDataRepositoryInterface>()
    val credentialsService = scope.get<CredentialsServiceInterface>()
    val coroutineDispatcher = scope.get<CoroutineDispatcher>()
    val mapHelper = scope.get<MapHelperInterface>()

    return EBuilderMapRepository(globalDataRepository,
        credentialsService,
        coroutineDispatcher,
        mapHelper)
}
