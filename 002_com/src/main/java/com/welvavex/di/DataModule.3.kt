/*
 * Builds the eBuilder sync repositories and the service request and work order template syncs.
 * Each factory pulls its collaborators from a Koin scope by type, passes them positionally to the
 * concrete class and returns the result under its interface. The types depend on one another: the
 * data repository takes the project, file, workflow, config and map repositories, and the workflow
 * repository in turn takes the map and file repositories. Lookups happen when a factory runs, so
 * every requested type must resolve in the scope at that moment.
 */
package com.welvavex.di

import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.documents.DocumentsRepositoryInterface
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.sync.cityworkssync.CommonConfigSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurationsInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSync
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestTemplateSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSync
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.common.SyncState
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

/**
 * Composes the top-level eBuilder repository from the five eBuilder repositories built below, plus
 * credentials, the connect repository, the shared SyncState and common utilities. Resolving it
 * triggers resolution of each of those repositories, and through the workflow factory a second
 * lookup of the map and file repositories.
 */
private fun createEbuilderDataRepository(scope: Scope, it: ParametersHolder): EbuilderDataRepositoryInterface {
    return EbuilderDataRepository(
        scope.get<CredentialsServiceInterface>(),
        scope.get<EBuilderProjectRepositoryInterface>(),
        scope.get<EBuilderFileRepositoryInterface>(),
        scope.get<EBuilderWorkflowRepositoryInterface>(),
        scope.get<EBuilderConfigRepositoryInterface>(),
        scope.get<EBuilderMapRepositoryInterface>(),
        scope.get<WelvavexConnectRepositoryInterface>(),
        scope.get<SyncState>(),
        scope.get<CommonUtilInterface>()
    )
}

private fun createEBuilderWorkflowRepository(scope: Scope, it: ParametersHolder): EBuilderWorkflowRepositoryInterface {
    // The arguments are positional, so their order must match the EBuilderWorkflowRepository
    // constructor. The map and file repositories must resolve before this one can be built.
    return EBuilderWorkflowRepository(
        scope.get<CredentialsServiceInterface>(),
        scope.get<CoroutineDispatcher>(),
        scope.get<GlobalDataRepositoryInterface>(),
        scope.get<EBuilderMapRepositoryInterface>(),
        scope.get<ConfigCacheInterface>(),
        scope.get<EBuilderFileRepositoryInterface>(),
        scope.get<ConfigDataRepositoryInterface>()
    )
}

/**
 * Needs only the dispatcher, global data and credentials, so it can be built without any other
 * eBuilder repository.
 */
private fun createEBuilderConfigRepository(scope: Scope, it: ParametersHolder): EBuilderConfigRepositoryInterface {
    return EBuilderConfigRepository(
        scope.get<CoroutineDispatcher>(),
        scope.get<GlobalDataRepositoryInterface>(),
        scope.get<CredentialsServiceInterface>()
    )
}

/**
 * Like the config repository, it asks for no other eBuilder repository, and it additionally takes
 * the file dependency helper and the config cache.
 */
private fun createEBuilderProjectRepository(scope: Scope, it: ParametersHolder): EBuilderProjectRepositoryInterface {
    return EBuilderProjectRepository(
        scope.get<CoroutineDispatcher>(),
        scope.get<CredentialsServiceInterface>(),
        scope.get<GlobalDataRepositoryInterface>(),
        scope.get<FileDependenciesHelperInterface>(),
        scope.get<ConfigCacheInterface>()
    )
}

/**
 * Reaches the documents repository. Both the data and workflow factories request this type, so it
 * must resolve for either of them to succeed.
 */
private fun createEBuilderFileRepository(scope: Scope, it: ParametersHolder): EBuilderFileRepositoryInterface {
    return EBuilderFileRepository(
        scope.get<CoroutineDispatcher>(),
        scope.get<FileDependenciesHelperInterface>(),
        scope.get<CredentialsServiceInterface>(),
        scope.get<DocumentsRepositoryInterface>(),
        scope.get<GlobalDataRepositoryInterface>()
    )
}

/**
 * Wraps MapHelperInterface and is requested by both the data and workflow factories.
 */
private fun createEBuilderMapRepository(scope: Scope, it: ParametersHolder): EBuilderMapRepositoryInterface {
    return EBuilderMapRepository(
        scope.get<GlobalDataRepositoryInterface>(),
        scope.get<CredentialsServiceInterface>(),
        scope.get<CoroutineDispatcher>(),
        scope.get<MapHelperInterface>()
    )
}

/**
 * Depends on the configurations object produced by the factory below. Both of them also take
 * ConfigCacheInterface.
 */
private fun createServiceRequestTemplateSync(scope: Scope, it: ParametersHolder): ServiceRequestTemplateSyncInterface {
    return ServiceRequestTemplateSync(
        scope.get<CredentialsServiceInterface>(),
        scope.get<ServiceRequestConfigurationsInterface>(),
        scope.get<ConfigCacheInterface>()
    )
}

/**
 * Draws on CommonConfigSyncInterface alongside the config cache and credentials.
 */
private fun createServiceRequestConfigurations(scope: Scope, it: ParametersHolder): ServiceRequestConfigurationsInterface {
    return ServiceRequestConfigurations(
        scope.get<ConfigCacheInterface>(),
        scope.get<CommonConfigSyncInterface>(),
        scope.get<CredentialsServiceInterface>()
    )
}

/**
 * Unlike its service request counterpart, it takes no configurations object, only credentials and
 * the config cache.
 */
private fun createWorkOrderTemplatesSync(scope: Scope, it: ParametersHolder): WorkOrderTemplatesSyncInterface {
    return WorkOrderTemplatesSync(
        scope.get<CredentialsServiceInterface>(),
        scope.get<ConfigCacheInterface>()
    )
}
