package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.MappingOf
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.ConfigDataRepositoryInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.util.ConnectivityUtil
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.work.WorkDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import tables.Organisation

class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
    private val globalDataRepository: GlobalDataRepositoryInterface,
    private val mapRepository: EBuilderMapRepositoryInterface,
    private val configCache: ConfigCacheInterface,
    private val eBuilderFileRepository: EBuilderFileRepositoryInterface,
    private val configDataRepository: ConfigDataRepositoryInterface,
) : EBuilderWorkflowRepositoryInterface, DbClient {

    private val configDatabase: ConfigDatabase by injectDB()

    private val workDatabase: WorkDatabase by injectDB()

    private val connectivityUtil: ConnectivityUtil by inject()

    // The API client is rebuilt whenever the server URL, tenant, user or session changes.
    private val ebuilderApi: EbuilderApiInterface? by MappingOf({
        val organisation: Organisation? = runBlocking { globalDataRepository.getOrganisation() }
        // The automation URL overrides the organisation URL. With neither set, the key carries an
        // empty base URL.
        val baseUrl = GlobalState.AUTOMATION_CONSTRUCT_URL ?: organisation?.url ?: ""
        val tenant = organisation?.tenant ?: ""
        ServiceMappingKey(baseUrl, tenant, credentialsService.userName ?: "", credentialsService.sessionId ?: "")
    }) { key: ServiceMappingKey ->
        getKoin().getOrNull<EbuilderApiInterface> { parametersOf(key) }
    }

    private val gisApi: EbuilderGisApiInterface? by MappingOf({
        val organisation: Organisation? = runBlocking { globalDataRepository.getOrganisation() }
        val gisUrl = GlobalState.AUTOMATION_CONSTRUCT_URL ?: organisation?.gisUrl ?: ""
        val tenant = organisation?.tenant ?: ""
        ServiceMappingKey(gisUrl, tenant, credentialsService.userName ?: "", credentialsService.sessionId ?: "")
    }) { key: ServiceMappingKey ->
        getKoin().getOrNull<EbuilderGisApiInterface> { parametersOf(key) }
    }

    override suspend fun fetchWorkflowInstanceDetail(
        workflowId: String,
    ): WorkflowInstanceDetails? {
        return withContext(dispatcher) {
            val localWorkflowInstance = DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.domainItemQueries.findByExternalId(workflowId)
            )
            val client = ebuilderApi ?: return@withContext null
            val userId = credentialsService.userId ?: return@withContext null
            // The project id is the part of the local item's type id before the first "---", so
            // "P1---Form" gives "P1". Split always yields at least one element. That means the
            // credentials project id is used only when there is no local row or it has no type id.
            val projectId = localWorkflowInstance?.domainitemtype_id?.split("---")?.firstOrNull()
                ?: credentialsService.projectId
                ?: return@withContext null

            // The local row is marked DOWNLOADING only after client, user and project are
            // resolved. Early null returns therefore leave its sync status untouched.
            localWorkflowInstance?.let {
                workDatabase.domainItemQueries.updateDomainItemSyncStatus("DOWNLOADING", it.internalid)
            }

            try {
                val workflowInstance = client.workflow.getWorkflowInstanceDetails(
                    userId,
                    projectId,
                    workflowId
                )
                // A null from mapping makes the whole call return null, even though the server
                // returned details.
                mapAndSaveInstanceDetails(this, workflowInstance, projectId) ?: return@withContext null
                return@withContext workflowInstance
            } catch (error: Exception) {
                // Rethrow cancellation so a cancelled coroutine stops instead of being logged and
                // turned into a null result. Other exceptions are logged and give null.
                error.takeIf { it is CancellationException }?.run { throw error }
                errorLog("Failed to load Instance Details ", throwable = error)
                return@withContext null
            }
        }
    }

    companion object {
        const val EBUILDER_DRAFT_STATUS_NAME = "DRAFT"
        const val EBUILDER_FORM_STATUS_NAME = "Form"
    }
}
