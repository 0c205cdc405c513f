/*
 * Synchronises construction projects, their statuses, details and images from a remote service
 * into local SQLDelight databases. Two API clients come from MappingOf delegates: one lambda
 * builds a ServiceMappingKey from the stored organisation and the current credentials, and the
 * other builds a client from that key. fetchAndStoreProjects and fetchProjectDetails pass remote
 * and local loaders, plus localized labels, into a ProjectMapper and write its output in one
 * config-database transaction. Statuses are written as domain values, and a project image is saved
 * as a file and recorded in the work database.
 */
package com.welvavex.data.sync.ebuildersync

import app.cash.sqldelight.db.QueryResult
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.MappingOf
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainValueKeyType
import com.welvavex.data.sync.ebuildersync.mappers.ProjectMapper
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import com.welvavex.storage.FileDependenciesHelperInterface
import com.welvavex.work.WorkDatabase
import io.ktor.client.statement.readRawBytes
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.forms.AttributeDefinition
import tables.forms.DomainValue
import tables.Organisation
import kotlin.coroutines.cancellation.CancellationException

class EBuilderProjectRepository(
  private val dispatcher: CoroutineDispatcher,
  private val credentialsService: CredentialsServiceInterface,
  private val globalDataRepository: GlobalDataRepositoryInterface,
  private val fileDependenciesHelper: FileDependenciesHelperInterface,
  private val configCache: ConfigCacheInterface,
) : KoinComponent, EBuilderProjectRepositoryInterface, DbClient {
  private val configDatabase: ConfigDatabase by injectDB()
  private val workDatabase: WorkDatabase by injectDB()

  private val gisApi: EbuilderGisApiInterface? by MappingOf(
    {
      // runBlocking blocks the calling thread until the organisation query returns, because the
      // key lambda is not a suspend function.
      val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
      // With no organisation, the base URL is empty, so the client below is configured with just
      // "/api/geolocation/"; a base URL B gives "B/api/geolocation/".
      val baseUrl = organisation?.gisUrl.orEmpty()
      val tenant = organisation?.tenant.orEmpty()
      val user = credentialsService.userName.orEmpty()
      val sessionId = credentialsService.sessionId.orEmpty()

      ServiceMappingKey(
        baseUrl = baseUrl,
        tenant = tenant,
        user = user,
        sessionId = sessionId,
      )
    },
    { key ->
      val apiConfig = ApiConfiguration("${key.baseUrl}/api/geolocation/")

      get<EbuilderGisApiInterface> { parametersOf(apiConfig, credentialsService) }
    },
  )

  private val ebuilderApi: EbuilderApiInterface? by MappingOf(
    {
      val organisation: Organisation? = runBlocking { globalDataRepository.queryOrganisation() }
      // A non-null AUTOMATION_CONSTRUCT_URL takes precedence over the organisation's URL, and the
      // REST path "/ws/ebRestAPI.svc/" is appended to whichever one is chosen.
      val baseUrl = GlobalState.AUTOMATION_CONSTRUCT_URL ?: organisation?.url.orEmpty()
      val tenant = organisation?.tenant.orEmpty()
      val user = credentialsService.userName.orEmpty()
      val sessionId = credentialsService.sessionId.orEmpty()

      ServiceMappingKey(
        baseUrl = baseUrl,
        tenant = tenant,
        user = user,
        sessionId = sessionId,
      )
    },
    { key ->
      val apiConfig =
        com.welvavex.kmp.ebuilder.api.ApiConfiguration("${key.baseUrl}/ws/ebRestAPI.svc/")
      get<EbuilderApiInterface> { parametersOf(apiConfig, credentialsService) }
    },
  )

  /**
   * Each label is resolved through text() on first access only and then reused for the life of
   * this repository, so the mapper can read them repeatedly.
   */
  private val labelProvider =
    object : ProjectMapper.LabelProvider {
      override val projectLabel: String by lazy { text(SharedRes.strings.project) }

      override val descriptionLabel: String by lazy { text(SharedRes.strings.description) }

      override val addressLabel: String by lazy { text(SharedRes.strings.address) }

      override val statusLabel: String by lazy { text(SharedRes.strings.status) }

      override val startDateLabel: String by lazy { text(SharedRes.strings.start_date) }

      override val targetDateLabel: String
        by lazy { text(SharedRes.strings.project_target_date) }

      override val projectAdminLabel: String by lazy { text(SharedRes.strings.project_admin) }

      override val createDateLabel: String by lazy {
        text(SharedRes.strings.activity_card_create_date)
      }

      override val dueDateLabel: String by lazy { text(SharedRes.strings.activity_card_due_date) }

      override val headerLabel: String
        by lazy {
          text(SharedRes.strings.dpd_workflow_main_section_attribute_display_group_description)
        }
    }

  /**
   * Returns silently if the user id, account id or API client is missing. Non-cancellation
   * failures from mapping or saving are logged and swallowed. CancellationException is rethrown so
   * coroutine cancellation still propagates, since it is itself an Exception.
   */
  override suspend fun fetchAndStoreProjects() =
    withContext(dispatcher) {
      val user = credentialsService.userId ?: return@withContext
      val account = credentialsService.accountId ?: return@withContext
      val api = ebuilderApi ?: return@withContext
      try {
        val localDataLoader = buildProjectLocalDataLoader(user)
        val remoteDataLoader = buildProjectRemoteDataLoader(api, user)
        val projectMapper =
          ProjectMapper(
            accountId = account,
            userId = user,
            remoteDataLoader = remoteDataLoader,
            localDataLoader = localDataLoader,
            labelProvider = labelProvider,
          )

        saveProjectEntities(projectMapper.map())
      } catch (ex: Exception) {
        if (ex is CancellationException) throw ex

        errorLog(ex.message ?: "Error while synchronizing the Welvavex Construct project")
      }
    }

  private fun buildProjectRemoteDataLoader(
    api: EbuilderApiInterface,
    user: String,
  ): ProjectMapper.RemoteDataLoader {
    return object : ProjectMapper.RemoteDataLoader {
      /**
       * Uses the user captured when the loader was built, passes the caller's accountId and three
       * null arguments, and does not use projectId.
       */
      override suspend fun getProjectsHeaders(accountId: String, projectId: String) =
        api.project.getProjects(user, accountId, null, null, null)

      override suspend fun getMultipleProjectDetails(
        accountId: String,
        userId: String,
        page: Int,
      ) =
        try {
          // A failed page is logged and reported to the mapper as an empty list rather than as an
          // exception.
          api.project.getAllProjectsDetails(userId, accountId, page)
        } catch (e: Exception) {
          errorLog("Error while loading all project details", e)
          emptyList()
        }

      override suspend fun getProjectDetails(userId: String, projectId: String) =
        api.project.getProjectDetails(userId, projectId)
    }
  }

  private fun buildProjectLocalDataLoader(user: String): ProjectMapper.LocalDataLoader {
    return object : ProjectMapper.LocalDataLoader {
      override suspend fun getConstructApplications() =
        withContext(Dispatchers.IO) {
          // Runs on Dispatchers.IO and returns the user's child applications matching the filter
          // value "EB".
          configDatabase.applicationQueries.getChildApplicationsWithoutIcon(user, "EB").executeAsList()
        }

      override suspend fun getApplication(applicationId: String) =
        withContext(Dispatchers.IO) {
          configDatabase.applicationQueries.getApplicationsById(applicationId).executeAsOneOrNull()
        }
    }
  }

  /**
   * All writes share one transaction, so a failure rolls back the whole batch. For each
   * application, its form definition's attribute definitions are deleted before the insert, and
   * the new ones are inserted afterwards. This replaces the stored attribute definitions instead
   * of adding to them.
   */
  private fun saveProjectEntities(localEntities: ProjectMapper.LocalEntities) {
    with(configDatabase) {
      transaction {
        localEntities.applications.forEach { application ->
          application.formDefinitionId?.let {
            attributeDefinitionQueries.deleteByFormDefinitionId(it)
          }

          applicationQueries.insertInto(application)
        }
        localEntities.formDefinitions.forEach { formDefinition ->
          formDefinitionQueries.insertInto(formDefinition)
        }
        localEntities.mainDisplayGroups.forEach { displayGroup ->
          attributeDisplayGroupQueries.insertInto(displayGroup)
        }
        localEntities.userApplicationRelationship.forEach { userApplicationRelationship ->
          userAccount_ApplicationQueries.insertInto(userApplicationRelationship)
        }
        localEntities.attributeDefinitions.forEach { attributeDefinition ->
          attributeDefinitionQueries.insertInto(attributeDefinition)
        }
        // Deletions run last, after the inserts. The application row is always removed, but the
        // attribute definitions, display groups, form definition and user links are removed only
        // when formDefinitionId is non-null.
        localEntities.deletedApplications.forEach { project ->
          applicationQueries.deleteApplication(project.id)
          project.formDefinitionId?.let { formDefinitionId ->
            attributeDefinitionQueries.deleteByFormDefinitionId(formDefinitionId)
            attributeDisplayGroupQueries.deleteByFormDefinition(formDefinitionId)
            formDefinitionQueries.deleteById(formDefinitionId)
            userAccount_ApplicationQueries.deleteByApplicationId(project.id)
          }
        }
      }
    }
  }

  override suspend fun fetchAndStoreProjectStatuses() {
    withContext(dispatcher) {
      val api = ebuilderApi ?: return@withContext
      val userid = credentialsService.userId ?: return@withContext
      val accountId = credentialsService.accountId ?: return@withContext

      // The call goes through tryCallApi, and its body is read inside the transaction below.
      val projectStatuses = tryCallApi { api.project.getProjectStatuses(userid, accountId) }

      configDatabase.apply {
        transaction {
          val statuses = projectStatuses.body() ?: return@transaction
          // Existing status values are cleared before reinserting, so statuses the server no
          // longer returns do not linger. If the body is null, the stored statuses are kept.
          domainValueQueries.deleteByDomainNames(listOf("ebuilder_project_status"))
          statuses
            .forEach {
              // Each status id is stored twice, as the string key and as the long key; for
              // example, id 7 becomes key "7" with domain_value_key_long 7 and the LONG key type.
              domainValueQueries.insertInto(
                DomainValue(
                  domain_name = "ebuilder_project_status",
                  key = "${it.id}",
                  value_ = it.name,
                  resource_identifier = null,
                  parent_key = null,
                  domain_value_key_long = it.id.toLong(),
                  domain_value_key_type_id = DomainValueKeyType.LONG.typeId,
                  enabled = 1L,
                  key_2 = null,
                  last_update_timestamp = null,
                )
              )
            }
        }
      }
    }
  }

  /**
   * A database row is written only when the download returned a file name; a failed download
   * leaves the database unchanged.
   */
  override suspend fun fetchProjectImageAndLocation(applicationId: String) {
    withContext(dispatcher) {
      downloadProjectImage(applicationId)?.let { fileName ->
        saveProjectImageToDB(fileName, applicationId)
      }
    }
  }

  /**
   * Unlike fetchAndStoreProjects, exceptions from mapping or saving are not caught here and reach
   * the caller.
   */
  override suspend fun fetchProjectDetails(applicationId: String) {
    withContext(dispatcher) {
      val user = credentialsService.userId ?: return@withContext
      val account = credentialsService.accountId ?: return@withContext
      val api = ebuilderApi ?: return@withContext

      val localDataLoader = buildProjectLocalDataLoader(user)
      val remoteDataLoader = buildProjectRemoteDataLoader(api, user)

      val projectMapper =
        ProjectMapper(
          accountId = account,
          userId = user,
          remoteDataLoader = remoteDataLoader,
          localDataLoader = localDataLoader,
          labelProvider = labelProvider,
        )

      // Maps just the one application and returns it together with its attribute definitions.
      val (application, attributeDefinitions) = projectMapper.map(applicationId = applicationId)

      with(configDatabase) {
        transaction {
          // Deleting the old attribute definitions before inserting the new ones replaces the
          // project's attribute definitions rather than adding to them.
          application.formDefinitionId?.let { formDefinitionId ->
            attributeDefinitionQueries.deleteByFormDefinitionId(formDefinitionId)
          }

          applicationQueries.insertInto(application)
          attributeDefinitions.forEach { attributeDefinition ->
            attributeDefinitionQueries.insertInto(attributeDefinition)
          }
        }
      }

      // The cache is cleared after the transaction so that later reads of form-definition
      // attribute definitions are reloaded rather than served from earlier cached lists.
      configCache.formDefinitionAttributeDefinitionsCache.clear()
    }
  }

  /**
   * Returns null if the client or user id is missing, or if any exception occurs during the
   * request or the file save.
   */
  private suspend fun downloadProjectImage(projectId: String): String? =
    withContext(dispatcher) {
      val api = ebuilderApi ?: return@withContext null
      val userId = credentialsService.userId ?: return@withContext null

      try {
        val response = api.project.getProjectImage(userId, projectId)
        // The response body is read as raw bytes and saved under the name built below. The block's
        // result, the file name, becomes the function's return value.
        response.execute { httpResponse ->
          val fileName = getImageName(projectId)
          fileDependenciesHelper.saveFile(fileName, httpResponse.readRawBytes())
          fileName
        }
      } catch (e: Exception) {
        null
      }
    }

  /**
   * For project id 42 this gives "ProjectImage_42.jpeg".
   */
  private fun getImageName(projectId: String) = "ProjectImage_$projectId.jpeg"

  /**
   * The same file name is used as file_name, name_on_device and cloud_location_url.
   * form_instance_id holds the project id, and last_update_timestamp is the current time in epoch
   * milliseconds.
   */
  private suspend fun saveProjectImageToDB(fileName: String, projectId: String): QueryResult<Long> =
    withContext(dispatcher) {
      workDatabase.fileQueries.addFile(
        file = null,
        file_type_id = 1L,
        file_name = fileName,
        extension = null,
        form_instance_id = projectId,
        name_on_device = fileName,
        cloud_location_url = fileName,
        sync_id = null,
        file_size = null,
        search_time = 0L,
        scope_name_id = 1L,
        local_resource_identifier = null,
        last_update_timestamp = Clock.System.now().toEpochMilliseconds(),
        project_migration_info = null,
      )
    }

  /**
   * Builds a non-multiple "LOCATION" attribute definition with field type FieldTypeGeometry. Its
   * name and caption are the localized project-location text, it is hidden from tables, and its
   * sequence comes from Sequence.nextValStr.
   */
  private fun createLocationAttributeDefinition(
    formDefinitionId: String,
    displayGroupId: String,
  ): AttributeDefinition {
    return newAttributeDefinition(
      name = text(SharedRes.strings.project_location),
      display_group_id = displayGroupId,
      type = "LOCATION",
      caption = text(SharedRes.strings.project_location),
      show_on_table = false,
      calculated = false,
      form_definition_id = formDefinitionId,
      sequence = Sequence.nextValStr,
      scope_id_name_id = 1L,
      field_type_enum_name = "FieldTypeGeometry",
      is_multiple_value = false,
    )
  }
}
