package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.ApiConfiguration
import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.tryCallApi
import com.welvavex.kmp.ebuilder.api.models.workflow.FieldType
import com.welvavex.kmp.ebuilder.api.models.workflow.Value
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowDependencyData
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceField
import com.welvavex.kmp.ebuilder.gis.api.EbuilderGisApiInterface
import com.welvavex.kmp.util.guidFormat
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import tables.action.Action
import tables.forms.AttributeDefinition
import tables.forms.DomainValue
import tables.forms.DomainValueQueries
import tables.workflow.DomainItemStatus
import tables.workflow.DomainItemStatusQueries

class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher
) : EBuilderWorkflowRepositoryInterface, DbClient {

    // Creates the eBuilder REST API client for the given service mapping.
    private fun createEbuilderApi(serviceMapping: ServiceMappingKey): EbuilderApiInterface {
        val apiConfiguration = ApiConfiguration("${serviceMapping.baseUrl}/ws/ebRestAPI.svc/")
        // Koin builds the client with this configuration and the shared credentials service.
        return get { parametersOf(apiConfiguration, credentialsService) }
    }

    // Creates the eBuilder GIS API client for the given service mapping.
    private fun createGisApi(serviceMapping: ServiceMappingKey): EbuilderGisApiInterface {
        val apiConfiguration =
            com.welvavex.kmp.ebuilder.gis.api.ApiConfiguration("${serviceMapping.baseUrl}/api/geolocation/")
        return get { parametersOf(apiConfiguration, credentialsService) }
    }

    /**
     * Radio list, check, multi-select and select fields count as list fields.
     */
    internal fun WorkflowInstanceField.isListField() =
        inputType == FieldType.RADIO_LIST || inputType == FieldType.CHECK ||
            inputType == FieldType.MULTI_SELECT || inputType == FieldType.SELECT

    private suspend fun WorkflowInstanceField.toDomainValue(
        sortOrder: Long,
        workflowId: String,
        workflowTypeId: String,
        isDynamicGridField: Boolean = false
    ): List<DomainValue> =
        withContext(dispatcher) {
            toDomainValueBlock(
                this@toDomainValue,
                isDynamicGridField,
                this@EBuilderWorkflowRepository,
                sortOrder,
                workflowTypeId,
                workflowId
            )
        }

    private suspend fun getProcessFieldDependencies(processId: String): List<WorkflowDependencyData> = withContext(dispatcher) {
        // Missing user, account or project IDs, or no API client, yield an empty list rather than
        // an error, so callers see no dependencies.
        val userId = credentialsService.userId ?: return@withContext emptyList()
        val accountId = credentialsService.accountId ?: return@withContext emptyList()
        val projectId = credentialsService.projectId ?: return@withContext emptyList()
        val eBuilderApi = getEbuilderApi() ?: return@withContext emptyList()
        val response = tryCallApi {
            eBuilderApi.getProcessFieldDependencies(
                userId,
                accountId,
                processId,
                projectId
            )
        }
        // A response without a body also yields an empty list.
        response.body() ?: emptyList()
    }

    private suspend fun WorkflowInstanceDetails.mapActions(
        parentFormDefinitionId: String,
        parentDomainItemTypeId: String,
        toStart: Boolean
    ): List<Pair<Action, ActionFormData>> = coroutineScope {
        mapActionsBlock(
            this@mapActions,
            toStart,
            this@EBuilderWorkflowRepository,
            parentFormDefinitionId,
            parentDomainItemTypeId
        )
    }

    /**
     * The same id is used as id and sequence in both tables, so the status row and its
     * "work_order_status" domain value always pair up by id.
     */
    internal fun insertStatus(
        domainItemStatusQueries: DomainItemStatusQueries,
        domainValueQueries: DomainValueQueries,
        id: String
    ) {
        domainItemStatusQueries.insertInto(
            DomainItemStatus(
                id = id,
                itemIdSequence = id,
                isActive = true,
            )
        )

        // keyType stores the enum ordinal, so reordering ConfigDatabaseUtil.KeyType would change
        // the meaning of rows already stored.
        domainValueQueries.insertInto(
            DomainValue(
                typeId = "work_order_status",
                id = id,
                sequence = id,
                value = null,
                sortValue = null,
                description = null,
                keyType = ConfigDatabaseUtil.KeyType.String.ordinal.toLong(),
                customFieldNumber = 1,
                domainTypeId = null,
                domainSubcategoryId = null
            )
        )
    }

    internal suspend fun buildDynamicGridRowValues(
        valuesJsonElement: JsonElement,
        attributeDefinitions: List<AttributeDefinition>
    ): List<Value> =
        withContext(dispatcher) {
            buildDynamicGridRowValuesBlock(
                valuesJsonElement,
                attributeDefinitions,
                this@EBuilderWorkflowRepository
            )
        }

    // Default value of a field when a workflow is being started; null otherwise.
    private fun WorkflowInstanceField.getDefaultValue(isStartWorkflow: Boolean, sectionValue: Value?): String? =
        if (isStartWorkflow) {
            if (hasTime) {
                // A time field gets no default if either its shown value or its hidden value is
                // empty. A null sectionValue fails both checks, and its isoDate is also null.
                if (sectionValue?.value?.isEmpty() == true || sectionValue?.hiddenValue?.isEmpty() == true) {
                    null
                } else {
                    sectionValue?.isoDate
                }
            } else if (!isLookupField() && fieldId != "Priority") {
                // Plain fields take the shown value. "Priority" is excluded, so it takes the
                // hidden value below like a lookup field.
                sectionValue?.value
            } else if (allowsMultiSelect()) {
                // Multi-select values are stored as a "|"-separated list and encoded as a JSON array
                json.encodeToString(
                    sectionValue?.hiddenValue?.split("|")?.map { if (isLookupField()) it.guidFormat() else it }
                )
            } else {
                // A single lookup value comes from the hidden value in GUID format, not from the
                // shown text.
                sectionValue?.hiddenValue?.guidFormat()
            }
        } else {
            null
        }
}
