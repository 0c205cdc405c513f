/*
 * Stores, reads and changes domain items and their relationships in the local work database,
 * taking types, forms, attribute definitions, statuses and classifications from the config
 * database and from configCache. List screens get live Flows built from SQLDelight queries, and
 * the mapDomainItemDisplayItem overloads turn each row into a list item. Counts, on-demand loading
 * and workflow actions go either to the Pelnetix query-result tables or to
 * eBuilderWorkflowRepository, depending on the current module and the stored organisation.
 * Creating an item runs createEmptyDomainItem, then saveDomainItem, which folds form values into
 * the values_json map and builds child items and relationships, then
 * persistDomainItemAndRelationships and updateDomainItemTreeToCompleteState inside work database
 * transactions. Many methods read the shared GlobalState application and classification ids, and
 * switchClassification writes the classification id back.
 */
package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.util.toBoolean
import com.welvavex.data.sync.cityworkssync.CASE_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepository
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.StringUtils
import com.welvavex.presenter.login.isEbuilderBackend
import com.welvavex.presenter.map.MapRepository
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.withContext
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.repository.workflow.signature.DocumentSignatureInfo
import com.welvavex.data.repository.workflow.signature.EnvelopeState
import com.welvavex.kmp.util.info
import tables.DomainItem
import tables.DomainItemRelationship
import tables.workflow.DomainItemStatus
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.data.repository.isPelnetixClassification
import com.welvavex.kmp.util.warn
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import tables.domain.DomainItemClassification
import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.kmp.util.errorLog
import com.welvavex.data.sync.cityworkssync.CaseAllAttributes
import com.welvavex.data.sync.cityworkssync.CaseEditableAttributes
import com.welvavex.data.sync.cityworkssync.CaseTaskAllAttributes
import com.welvavex.data.sync.cityworkssync.CaseTaskEditableAttributes
import com.welvavex.data.sync.cityworkssync.CaseViolationAllAttributes
import com.welvavex.data.sync.cityworkssync.CaseViolationEditableAttributes
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.InspectionAllAttributes
import com.welvavex.data.sync.cityworkssync.InspectionEditableAttributes
import com.welvavex.data.sync.cityworkssync.ServiceRequestEditableAttributes
import com.welvavex.data.sync.cityworkssync.WorkOrderEditableAttributes
import com.welvavex.data.sync.cityworkssync.WorkorderAllAttributes
import com.welvavex.data.sync.forms.SmartFormsConfigurations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlinx.serialization.json.JsonElement
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.sync.cityworkssync.FORMS_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.mapLatest
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.FeatureInfo
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.json
import kotlinx.serialization.decodeFromString
import com.welvavex.data.repository.domainitem.DomainItemConstants.Companion.DomainItemSource
import com.welvavex.data.repository.util.truncateToSeconds
import com.welvavex.data.sync.cityworkssync.CASE_VIOLATION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.PELNETIX_APP_SHORT_CODE
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.presenter.domainitem.NavDomainItemModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import tables.workflow.DomainItemType
import com.welvavex.data.Sequence
import com.welvavex.presenter.domainitem.GisAssetModel
import com.welvavex.trimbleconnect.api.models.ModelObjectDetails
import com.welvavex.trimbleconnect.api.models.decodeObjectFromBase64
import kotlinx.serialization.builtins.nullable
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_COMPLETED
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_FAILED
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_NOT_STARTED
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_STARTED
import tables.FindDomainItemsForUsersAndApplication
import com.esri.core.geometry.Geometry
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.getLayerUrl
import com.welvavex.kmp.util.debug
import tables.FindDomainItemsForApplication
import tables.forms.FormDefinition
import tables.map.FeatureLayerDefinition
import com.welvavex.data.sync.ebuildersync.DPDDomainItemClassification
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tables.classification.CategoryValue
import app.cash.sqldelight.TransactionWithoutReturn
import com.welvavex.data.repository.isPelnetixAssetClassification
import org.koin.core.Koin

/** The web map id, portal url and client id of an application's web map config row. */
typealias WebMapId = String?
typealias PortalUrl = String?
typealias ClientId = String?

/**
 * Repository that loads and provides domain items.
 */
class DomainItemRepository(
    private val credentials: CredentialsServiceInterface,
    private val domainItemUtil: DomainItemUtilInterface,
    private val cwCaseDomainItemUtil: CaseDomainItemUtilInterface,
    private val cwWorkOrdersDomainItemUtil: WorkOrdersDomainItemUtilInterface,
    private val cwInspectionsDomainItemUtil: InspectionsDomainItemUtilInterface,
    private val cwServiceRequestDomainItemUtil: ServiceRequestDomainItemUtilInterface,
    private val configCache: ConfigCacheInterface,
    private val formDefinitionUtil: FormDefinitionUtilInterface,
    private val mapRepository: MapRepository,
    private val commonUtil: CommonUtilInterface,
    private val domainItemDataHelper: DomainItemDataHelperInterface,
    private val eBuilderWorkflowRepository: EBuilderWorkflowRepositoryInterface,
    private val globalDataRepository: GlobalDataRepositoryInterface,
) : DomainItemRepositoryInterface, DbClient {

    // Obtained through the injectDB delegate. Read for applications, item types, statuses,
    // attribute definitions, web map settings and map layer links whenever configCache is not
    // used.
    internal val configDatabase: ConfigDatabase by injectDB()
    // Holds the user's domain items, their relationships, attachments and the Pelnetix
    // query-result tables; every insert, update and delete issued by this class targets this
    // database.
    internal val workDatabase: WorkDatabase by injectDB()

    // The case object ids are read once, synchronously, when this is called. Later changes to the
    // case query-result table therefore do not change which external ids the returned flow filters
    // on; only changes to the domain item rows make it re-emit.
    override suspend fun getCaseDomainItemList(): Flow<List<DomainItemListItem>> {
        // Throws IllegalStateException when the credentials have no project id and there is no
        // global application id either.
        checkNotNull(credentials.getProjectId() ?: GlobalState.currentApplicationId)
        // A null caObjectId is replaced by getStringOrDefault's default instead of being dropped,
        // so the list has one entry per result row.
        val caseObjectIdList = workDatabase.cWCaseQueryResultsQueries.selectAll().executeAsList()
            .map { StringUtils.getStringOrDefault(it.caObjectId) }
        // The flow re-emits when the queried tables change. Each emitted list is mapped to list
        // items by CaseDomainItemListFlow, which drops the items that cannot be mapped.
        return CaseDomainItemListFlow(
            workDatabase.domainItemQueries.findByExternalDomainItemIdsAndRelatedItemTypeAlongWithNewDomainItems(caseObjectIdList, CASE_RELATED_ITEM_TYPE)
                .asFlow().mapToList(Dispatchers.IO),
            this
        )
    }

    // Returns one triple per web map config row of the application, in query order. A row whose
    // webmapenabled flag is null or false still adds a triple of three nulls, so callers must skip
    // those entries rather than rely on the list size.
    override suspend fun getApplicationWebMapIdsList(applicationId: String): List<Triple<WebMapId, PortalUrl, ClientId>> {
        return withContext(Dispatchers.IO) {
            val webMapIds = configDatabase.application_WebMapConfigQueries.findApplicationWebMapConfigForApplicationId(applicationId)
                .executeAsList().map {
                    val webmapenabled = it.webmapenabled
                    // The flag column is nullable, so toBoolean is only applied after the null
                    // check.
                    if (webmapenabled != null && toBoolean(webmapenabled)) {
                        Triple(it.webmapid, it.portalurl, it.clientId)
                    } else {
                        Triple(null, null, null)
                    }
                }
            webMapIds
        }
    }

    // executeAsOne expects the query to give exactly one boolean row; it runs synchronously on the
    // caller's thread.
    override fun existsAnyRowWithCompatibleMapLayerId(): Boolean {
        return configDatabase.domainItemTypeMapLayerQueries.existsAnyRowWithCompatibleMapLayerId().executeAsOne()
    }

    // Pages further workflows of one type from the server. When no organisation is stored, or it
    // is not an eBuilder backend, it returns without ever calling onComplete, so callers waiting
    // on that callback get no answer.
    override suspend fun loadMoreDomainItems(typeId: String, page: Int, searchInFilter: EBuilderConfigRepository.SearchInFilter, searchText: String, onComplete: (Boolean) -> Unit) {
        val organisation = globalDataRepository.queryOrganisation()
        if (organisation == null || !organisation.isEbuilderBackend()) {
            return
        }
        // Page, filter and search text are passed through unchanged; onComplete is handed to the
        // workflow repository, which decides when to invoke it.
        eBuilderWorkflowRepository.fetchWorkflowsNotInCourt(typeId, searchInFilter, page, searchText = searchText, onComplete = onComplete)
    }

    // Refreshes one workflow instance from the server and does nothing outside eBuilder backends;
    // the id is passed to fetchWorkflowInstanceDetail exactly as given.
    override suspend fun loadDomainItemDetailsFromServer(domainItemId: String) {
        val organization = globalDataRepository.queryOrganisation()
        if (organization == null || !organization.isEbuilderBackend()) {
            return
        }
        eBuilderWorkflowRepository.fetchWorkflowInstanceDetail(domainItemId)
    }

    
    /**
     * Items with an external id are already synced, so they only get a bulk status update.
     * Unsynced items go through deleteMarkedDomainItem instead.
     */
    override fun markDomainItemForDeletion(internalId: Long) {
        info("Setting domain item with internalId: $internalId as DELETED")
        // The lookup is read as a list, so an unknown id yields an empty list and only the bulk
        // update below runs, with no ids.
        val domainItems = workDatabase.domainItemQueries.findByInternalId(internalId).executeAsList()
        val directlyDeleteDomainItems = domainItems.filter { di -> di.externaldomainitemid != null } // domain items that have already been synced
        // List subtraction removes every element equal to one in directlyDeleteDomainItems,
        // leaving only the rows whose externaldomainitemid is null.
        val domainItemsToBeMarkedDeleted = domainItems - directlyDeleteDomainItems //domain items that have not yet been synced
        
        if (domainItemsToBeMarkedDeleted.isNotEmpty()) {
            // Each unsynced item is deleted in its own transaction, so if one fails the deletions
            // already made stay committed.
            domainItemsToBeMarkedDeleted.forEach { domainItem ->
                workDatabase.transaction {
                    deleteMarkedDomainItem(this@DomainItemRepository, domainItem, this)
                }
            }
        }
        
        val syncedDomainItemIds = directlyDeleteDomainItems.map { domainItem ->
            domainItem.internalid
        }
        // Synced rows are not removed here; they stay in the table and only get their delete
        // status set. The call runs even when the id list is empty.
        workDatabase.domainItemQueries.updateDeleteStatusForDomainItems(syncedDomainItemIds)
    }
    
    // Overwrites the sync status column of one row; the string is stored as given, without
    // checking it against known values.
    override fun updateDomainItemSyncStatus(internalId: Long, syncStatus: String) {
        workDatabase.domainItemQueries.updateDomainItemSyncStatus(
            syncStatus = syncStatus,
            internalid = internalId
        )
    }
    
    /**
     * Method to retrieve the associated forms(domain items) that are in draft state for the parent domain item id.
     **/
    override fun getAssociatedFormDomainItemsInDraftState(parentDomainItemId: Long): List<DomainItemRelationship> {
        // hasRelatedDomainItemsInCreateFlow reads the same query to decide whether a new item has
        // linked relationships.
        return workDatabase.domainItemRelationshipQueries.findNewRelatedDomainItemRelationships(parentDomainItemId)
            .executeAsList()
    }
    
    /**
     * Method to delete an associated domain item with the given status.
     **/
    override fun deleteDomainItemByIdAndStatus(internalId: Long, status: Status) {
        // Only a row whose id and status both match is removed; a row in any other status stays.
        // The status is stored and compared by its enum name.
        workDatabase.domainItemQueries.deleteByIdAndStatus(internalid = internalId, status = status.name)
    }
    
    override fun getDomainItemStatusById(id: String): DomainItemStatus? {
        // The lambda is the logging callback handed to DatabaseUtil.safeExecuteAsOneOrNull; the
        // method returns whatever that helper gives, null when there is no single status row.
        return DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.domainItemStatusQueries.findDomainItemStatusById(id)
        ) { info("Failed to execute getDomainItemStatusById query for id=$id") }
    }
    
// Fetches the item's location from the workflow server and writes it back under the item's
// externalid. It returns early when there is no organisation, the backend is not eBuilder, the
// internal id is unknown, or the item has no external id yet.
override suspend fun loadDomainItemLocation(domainItemId: Long) {
        val organisation = globalDataRepository.queryOrganisation() ?: return
        if (!organisation.isEbuilderBackend()) return // Only process for eBuilder
        
        val domainItem = getDomainItem(domainItemId)
        if (domainItem == null) {
            return
        }
        
        val externalId = domainItem.domainItem?.externalid
        if (externalId == null) {
            return
        }

        // The fetched location is passed on even when it is null; updateWorkflowInstanceLocation
        // decides what a null location means.
        val location = eBuilderWorkflowRepository.fetchWorkflowInstanceLocation(externalId)
        eBuilderWorkflowRepository.updateWorkflowInstanceLocation(externalId, location)
    }
    


    // Rows chosen by getUnsyncedDomainItems, read synchronously on the caller's thread.
    override fun getUnSyncedDomainItems(): List<DomainItem> {
        return workDatabase.domainItemQueries.getUnsyncedDomainItems().executeAsList()
    }

    // Runs on the IO dispatcher; a null result from the workflow repository gives null here.
    override suspend fun getWorkflowInstanceSignatureLink(internalId: Long): DocumentSignatureInfo? {
        return withContext(Dispatchers.IO) {
            eBuilderWorkflowRepository.getInstanceSignatureLink(internalId)
                ?.let {
                    // The envelope state crosses between the two enum types by ordinal, so both
                    // must list their states in the same order; reordering either one maps a state
                    // to a different value.
                    DocumentSignatureInfo(
                        it.envelopeState.let { state ->
                            EnvelopeState.fromInt(state.ordinal)
                        },
                        it.signatureUrl
                    )
                }
        }
    }

    // Runs one workflow action on the item and returns the updated row from the workflow
    // repository; with no organisation or a non-eBuilder backend it returns null without calling
    // anything.
    override suspend fun processWorkflowInstance(
        internalId: Long,
        actionId: String,
    ): DomainItem? {
        val organisation = globalDataRepository.queryOrganisation() ?: return null
        if(!organisation.isEbuilderBackend()) return null
        // Only process for eBuilder
        return eBuilderWorkflowRepository.processWorkflowInstance(internalId, actionId)
    }



    // True for any application whose short code differs from PELNETIX_APP_SHORT_CODE, and also
    // when the application row is not found. checkNotNull throws IllegalStateException when
    // neither credentials nor GlobalState gives an application id.
    override fun shouldShowAllActivityTypes(): Boolean {
        val moduleId = checkNotNull(credentials.projectId ?: GlobalState.currentApplicationId)
        val application = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.applicationQueries.getApplicationsById(moduleId)
        )
        return application?.shortCode != PELNETIX_APP_SHORT_CODE
    }

    // True only when an organisation is stored and it is an eBuilder backend.
    override suspend fun shouldAddAssetsToCreateTypesOnly(): Boolean {
        val organisation = globalDataRepository.queryOrganisation() ?: return false
        return organisation.isEbuilderBackend()
    }
    
    // Unlike shouldShowAllActivityTypes, a missing application id returns false here instead of
    // throwing.
    override fun showBadgeOnActivityType(): Boolean {
        val moduleId = credentials.projectId ?: GlobalState.currentApplicationId ?: return false
        val application = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.applicationQueries.getApplicationsById(moduleId)
        )
        
        // Badge is shown for CWM applications whose parent app is not "EB"
        return application?.shortCode == PELNETIX_APP_SHORT_CODE && application.parentAppId != "EB"
    }


    // The current classification picks the counting source: Pelnetix classifications count from
    // the six query-result tables plus unsynced items, and every other classification counts
    // domain item rows through DomainItemCountsFlow.
    override fun getDomainItemCounts(): Flow<List<DomainItemCount?>> {
        // With no current classification the cache is looked up under "-1". If that lookup returns
        // null, the non-Pelnetix branch below is used.
        val classificationId = configCache.domainItemClassificationCache.get(GlobalState.currentClassificationId ?: "-1")

        return if (classificationId != null && classificationId.isPelnetixClassification()) {
            // This is the seven-flow private combine below. It emits once each of the seven flows
            // has emitted, then again whenever any of them changes; a count query with no row
            // gives null in its position.
            combine(
                workDatabase.cWCaseQueryResultsQueries
                    .findDefaultCaseCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWCaseTaskQueryResultsQueries
                    .findDefaultCaseTaskCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWCaseViolationQueryResultsQueries
                    .findDefaultCaseViolationCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWInspectionQueryResultsQueries
                    .findDefaultInspectionCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWWorkOrderQueryResultsQueries
                    .findDefaultWorkorderCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.cWServiceRequestQueryResultsQueries
                    .findDefaultServiceRequestCount()
                    .asFlow()
                    .mapToOneOrNull(Dispatchers.IO),
                workDatabase.domainItemQueries
                    .findCountOfUnsyncedDomainItems()
                    .asFlow()
                    .mapToList(Dispatchers.IO),
            ) { caseCount, caseTaskCount, caseViolationCount, inspectionCount, workOrderCount, serviceRequestCount, unsyncedCounts ->
                // Per-type Pelnetix counts, each with its unsynced item count added
                domainItemCounts(
                    caseCount,
                    caseTaskCount,
                    caseViolationCount,
                    inspectionCount,
                    workOrderCount,
                    serviceRequestCount,
                    unsyncedCounts
                )
            }
        } else {
            // flowOn also moves the summing per classification onto IO.
            DomainItemCountsFlow(
                workDatabase.domainItemQueries.getDomainItemCounts()
                    .asFlow()
                    .mapToList(Dispatchers.IO),
                this
            ).flowOn(Dispatchers.IO)
        }
    }

    // Returns null, not a flow of zero, outside eBuilder backends. The flow emits the number of
    // rows matching the given id and emits again whenever the domain item table changes.
    override suspend fun getNumberOfSyncedItemsForClassification(classificationId: String): Flow<Int>? {
        val orgInfo = globalDataRepository.queryOrganisation()

        return if (orgInfo != null && orgInfo.isEbuilderBackend()) {
            // For eBuilder backends, count items for the given classification
            workDatabase.domainItemQueries
                .findByDomainItemTypeId(classificationId)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .map { domainItems -> domainItems.size }
        } else {
            null
        }
    }

    // Same test as shouldAddAssetsToCreateTypesOnly: true only for a stored organisation on an
    // eBuilder backend.
    override suspend fun supportsOnDemandLoading(): Boolean {
        val orgInfo = globalDataRepository.queryOrganisation()
        return orgInfo != null && orgInfo.isEbuilderBackend()
    }

    // flowOf() with no values completes without emitting, so collectors receive no list at all,
    // not an empty one, when there is no application id or the backend is not eBuilder.
    override suspend fun getDomainItemClassificationsFlow(): Flow<List<DomainItemClassification>> {
        val appId = credentials.projectId ?: GlobalState.currentApplicationId
        if (appId == null) return flowOf()

        val orgInfo = globalDataRepository.queryOrganisation()
        if (orgInfo != null && orgInfo.isEbuilderBackend()) {
            // For eBuilder backends, read from database
            return configDatabase.domainItemClassificationQueries
                .getByApplicationId(appId)
                .asFlow()
                .mapToList(Dispatchers.IO)
        }

        return flowOf()
    }

    // Asks the workflow repository for the start details of a type; any other backend only logs a
    // warning.
    override suspend fun fetchDomainItemStartDetails(domainItemTypeId: String) {
        val orgInfo = globalDataRepository.queryOrganisation()
        if (orgInfo == null || !orgInfo.isEbuilderBackend()) {
            warn("DomainItemRepository.fetchDomainItemStartDetails: Not supported for non-eBuilder backend")
            return
        }

        eBuilderWorkflowRepository.fetchWorkflowStartDetails(domainItemTypeId)
    }


    // Links a child item to a parent under one of the parent form's FieldTypeDomainItems
    // attributes and stores the link with status COMPLETE and the Null link type. With no
    // attribute id passed, it is taken from the parent's form: a single such attribute is used as
    // is; otherwise the one named in a DomainItemTypeMapLayer row for the parent and child types
    // is chosen.
    override suspend fun addDomainItemRelationshipForChildDomainItem(
        parentInternalId: Long,
        childInternalId: Long,
        pDomainItemsAttributeId: String?
    ) {
        info(
            "addDomainItemRelationship " +
                    "parent: $parentInternalId child: $childInternalId attribute: $pDomainItemsAttributeId"
        )
        // Starts from the passed id; the nested lookups below only run when it is null.
        var domainItemsAttributeId = pDomainItemsAttributeId
        // attributeDefinitionId is not always provided, so we need to find the appropriate attribute definition
        if (domainItemsAttributeId == null) {
            // Find all the attribute definitions on the form of the parent domain item.
            getDomainItem(parentInternalId)?.let { parent ->
                parent.domainItem?.let { parentDomainItem ->
                    parentDomainItem.domainitemtype_id?.let { domainItemTypeId ->
                        configCache.domainItemTypeCache[domainItemTypeId]?.let { domainItemType ->
                            val formDefinitionId = domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
                                domainItemStatusId = parentDomainItem.domainitemstatus_id,
                                domainItemTypeId = domainItemTypeId,
                                requiresUserAction = parentDomainItem.requiresUserAction
                            )?._id
                            // This return ends the whole method: no relationship is inserted and
                            // the exception further down is not thrown.
                            if (formDefinitionId == null) {
                                errorLog("DomainItemRepository.addDomainItemRelationship: Could not find form definition for domain item type $domainItemTypeId")
                                return
                            }
                            // Form attributes come from the cache keyed by form definition id; a
                            // cache miss leaves the attribute id null, which ends in the exception
                            // below.
                            val formAttributeDefinitions: Collection<AttributeDefinitionData>? =
                                configCache.formDefinitionAttributeDefinitionsCache[formDefinitionId]?.values
                            formAttributeDefinitions?.let {
                                // If there is only one FieldTypeDomainItems attribute on the parent,
                                // always use that
                                val domainItemAttributeDefinitions =
                                    formAttributeDefinitions.filter { it.fieldType == FieldType.FieldTypeDomainItems }
                                // Example: a form with exactly one FieldTypeDomainItems attribute
                                // uses it for any child type. A form with two or more, or with
                                // none, goes to the map-layer lookup, where an empty candidate
                                // list can only give null.
                                if (domainItemAttributeDefinitions.count() == 1) {
                                    domainItemAttributeDefinitions.first().let {
                                        info(
                                            "addDomainItemRelationship found exactly one FieldTypeDomainItems on the parent, using that: " +
                                                    "${it.id} ${it.columnName} ${it.aliasName}"
                                        )
                                        domainItemsAttributeId = domainItemAttributeDefinitions.first().id
                                    }
                                } else {
                                    // Otherwise, find the domain item type of the child and compare to the list of compatible domain item types on the DomainItemTypeMapLayer
                                    getDomainItem(childInternalId)?.domainItem?.domainitemtype_id?.let { childDomainItemTypeId ->
                                        val domainItemTypeMapLayers =
                                            configDatabase.domainItemTypeMapLayerQueries.findByDomainItemTypeAndCompatibleDomainItemType(
                                                domainItemTypeId = domainItemTypeId,
                                                compatibleDomainItemTypeId = childDomainItemTypeId
                                            )
                                                .executeAsList()
                                        // Check if any are on the form
                                        val domainItemsAttribute =
                                            domainItemAttributeDefinitions.firstOrNull { attributeDefinition ->
                                                domainItemTypeMapLayers.any { domainItemTypeMapLayer ->
                                                    domainItemTypeMapLayer.attributeDefinition == attributeDefinition.id
                                                }
                                            }
                                        // The branches differ only in what they log; the attribute
                                        // id is assigned below in both cases and becomes null when
                                        // nothing matched.
                                        if (domainItemsAttribute != null) {
                                            info(
                                                "addDomainItemRelationship " +
                                                        "found suitable attribute definition for domain item relationship: ${domainItemsAttribute.id} ${domainItemsAttribute.columnName} ${domainItemsAttribute.aliasName}"
                                            )
                                        } else {
                                            errorLog(
                                                "addDomainItemRelationship failed to find suitable attribute definition for domain item relationship. " +
                                                        "Found ${domainItemTypeMapLayers.size} DomainItemTypeMapLayer records, but none had: domainItemTypeId = $domainItemTypeId compatibleDomainItemTypeId = $childDomainItemTypeId and an attributeDefinition present in form ${domainItemType.formdefinition}"
                                            )
                                        }
                                        // Null here when none of the form's domain-items
                                        // attributes appears in a compatible map layer row, which
                                        // leads to the exception below.
                                        domainItemsAttributeId = domainItemsAttribute?.id
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached with a null id whenever a lookup failed: an unknown parent or child, a parent
        // without a type, a type missing from the cache, or no matching attribute.
        if (domainItemsAttributeId == null) {
            errorLog("Could not find suitable attribute definition for domain item relationship.")
            throw IllegalStateException("Could not find suitable attribute definition for domain item relationship. $parentInternalId $childInternalId")
        }
        // Add the child.
        val domainItemRelationship = DomainItemRelationship(
            childDomainItem = childInternalId,
            linkType = DomainItemRelationshipType.Null.ordinal.toLong(),
            parentAttributeDefinition = domainItemsAttributeId,
            parentDomainItem = parentInternalId,
            status = "COMPLETE"
        )

        // The child id is stored as childDomainItem and the parent id as parentDomainItem, with the attribute that
        // links them.
        workDatabase.domainItemRelationshipQueries.insertFullObject(
            domainItemRelationship
        )
    }


    // Turns form values into the item's values_json and relationship rows. Non-domain-item
    // attributes are written per Pelnetix source from that source's attribute enum, all of them on
    // create and only the editable ones on edit; every attribute whose column is not a source
    // column is then stored as a template attribute. With saveImmediately false the items and
    // relationships are returned for the caller to persist; otherwise they are written, the tree
    // is completed and null is returned, as it is for null domainItemData.
    override fun saveDomainItem(
        isCreate: Boolean,
        domainItemData: DomainItemData?,
        attributesCustomFieldMap: Map<String, CustomFieldData>,
        domainItemStatus: String,
        saveImmediately: Boolean
    ): Pair<List<DomainItemRelationship>, List<DomainItem>>? {
        domainItemData?.let { di ->
            val domainItemTypeId = di.domainitemtype_id
            // The type may be missing from the cache; then the classification id is null, the
            // background job switches nothing and the smart-forms display name is not built.
            val domainItemTypeData = configCache.domainItemTypeCache[domainItemTypeId]
            val domainItemClassificationId = domainItemTypeData?.domain_item_classification_id
            // This is the item's own map, and the puts below change it in place. An item stored
            // with no values_json (one pulled from the server) starts from an empty map.
            val valueJsonMap = di.values_json?.valuesMap ?: mutableMapOf()
            // Null for types without a Pelnetix source, which then take the empty else branch of
            // the when below.
            val typeSource =
                configCache.pelnetixDomainItemTypeSourceCache[domainItemTypeId]
            // Stays empty for non-Pelnetix types and for service requests, so for them every entry
            // of attributesCustomFieldMap is also written as a template attribute further down.
            var activityAllAttributes = listOf<String>()
            val attributesWithoutFieldTypeDomainItems =
                attributesCustomFieldMap.filter { it.value.fieldType != FieldType.FieldTypeDomainItems }
            val typeDomainItemsAttributes =
                attributesCustomFieldMap.filter { it.value.fieldType == FieldType.FieldTypeDomainItems }
            val domainItemRelationships = arrayListOf<DomainItemRelationship>()
            val childDomainItems = arrayListOf<DomainItem>()

            // Each domain-items value is expected to be a map from attribute id to display items;
            // values of any other shape add no children or relationships.
            typeDomainItemsAttributes.forEach {
                val domainItemValues = it.value.value
                if (domainItemValues is Map<*, *>) {
                    // Relationships use domainItemData's internalid, which the copy further down
                    // keeps, so they stay valid for the saved row.
                    val relationshipsAndChildDomainItems = createChildDomainItemsAndRelationships(
                        domainItemData, domainItemValues as Map<String, List<DomainItemDisplayItem>>
                    )

                    domainItemRelationships.addAll(relationshipsAndChildDomainItems.first)
                    childDomainItems.addAll(relationshipsAndChildDomainItems.second)
                }
            }
            // Only a create that completes the item starts this job. It runs on a new IO scope not
            // tied to any caller, so it outlives this method and its outcome is never returned to
            // the caller.
            if (isCreate && domainItemStatus == "COMPLETE") {
                CoroutineScope(Dispatchers.IO).launch {
                    val hasRelatedDomainItems =
                        hasRelatedDomainItemsInCreateFlow(di.internalid, domainItemRelationships)

                    // async followed at once by await acts like a direct call. The classification
                    // is switched only when the item has no linked relationships and is found
                    // stored as COMPLETE.
                    val resultSaveInBackground = async { saveInBackground(domainItemData)}.await()
                   if(!hasRelatedDomainItems && resultSaveInBackground)
                       switchClassification(domainItemClassificationId)
                }
            }
            // Each branch fills activityAllAttributes with that source's column names, which keeps
            // those columns out of the template attributes written after the when.
            when (typeSource) {
                PelnetixDomainItemSource.PELNETIX_CASE -> {
                    activityAllAttributes = cwCaseDomainItemUtil.getCaseAttributeColumns()
                    // Create writes every case attribute present in the form map; edit writes only
                    // the editable ones, so the other stored case values stay unchanged.
                    val caseAttributes =
                        if (isCreate) CaseAllAttributes.values() else CaseEditableAttributes.values()
                    caseAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            // toDatabaseString runs with the attribute's baseAbstractType as
                            // receiver, and encodeJsonMapValue then decides whether the text is
                            // stored as a JSON string or parsed as JSON.
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { toDatabaseString(it) }

                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                        }
                    }
                    // The asset fields are copied after the attribute loop, so they overwrite any
                    // same-named case values written by it.
                    updateAssetToCase(valueJsonMap, childDomainItems)
                }
                // Case tasks follow the case pattern but copy no asset fields and have no status
                // side effect.
                PelnetixDomainItemSource.PELNETIX_CASE_TASK -> {
                    activityAllAttributes = cwCaseDomainItemUtil.getCaseTaskAttributeColumns()
                    val caseTaskAttributes = (if (isCreate) {
                        CaseTaskAllAttributes.values()
                    } else {
                        CaseTaskEditableAttributes.values()
                    })
                    caseTaskAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { toDatabaseString(it) }

                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                        }
                    }

                }
                // Case violations follow the same pattern as case tasks, choosing all or editable
                // attributes by isCreate.
                PelnetixDomainItemSource.PELNETIX_CASE_VIOLATION -> {
                    activityAllAttributes = cwCaseDomainItemUtil.getCaseViolationAttributeColumns()
                    val caseViolationAttributes =
                        if (isCreate) CaseViolationAllAttributes.values() else CaseViolationEditableAttributes.values()
                    caseViolationAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { toDatabaseString(it) }

                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                        }
                    }

                }
                PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                    activityAllAttributes = cwInspectionsDomainItemUtil.getInspectionAttributeColumns()
                    val inspectionAttributes =
                        if (isCreate) InspectionAllAttributes.values() else InspectionEditableAttributes.values()
                    inspectionAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { toDatabaseString(it) }
                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                            // When this field is the column named by
                            // DomainItemUtil.Property.workOrderStatus and its new value equals the
                            // inspection complete status code, the completion update is applied to
                            // the same map after the status itself has been written.
                            if (field.name == DomainItemUtil.Property.workOrderStatus.columnName()) {
                                val inspectionCompleteStatus =
                                    cwInspectionsDomainItemUtil.getInspectionCompleteStatus()

                                if (valueFieldString.equals(inspectionCompleteStatus?.code)) {
                                    cwInspectionsDomainItemUtil.updateOnInspectionCompleteStatus(
                                        valueJsonMap as MutableMap<String, JsonElement>?
                                    )
                                }
                            }
                        }
                    }
                    // Like the case branch, the asset fields are written last and overwrite any
                    // same-named inspection values.
                    updateAssetToInspection(valueJsonMap, childDomainItems)
                }
                PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                    activityAllAttributes = cwWorkOrdersDomainItemUtil.getWorkorderAttributeColumns()
                    val workOrderAttributes =
                        if (isCreate) WorkorderAllAttributes.values() else WorkOrderEditableAttributes.values()
                    workOrderAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { toDatabaseString(it) }
                            valueJsonMap?.put(
                                field.name,
                                encodeJsonMapValue(attrDef, valueFieldString)
                            )
                            // Same completion rule as inspections, compared against the work order
                            // end status code.
                            if (field.name == DomainItemUtil.Property.workOrderStatus.columnName()) {
                                val workOrderEndStatus =
                                    cwWorkOrdersDomainItemUtil.getWorkOrderEndStatus()

                                if (valueFieldString.equals(workOrderEndStatus?.code)) {
                                    cwWorkOrdersDomainItemUtil.updateOnWorkOrderCompleteStatus(
                                        valueJsonMap as MutableMap<String, JsonElement>?
                                    )
                                }
                            }
                        }
                    }

                }
                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                    // Service requests use the editable attribute set on both create and edit, and
                    // leave activityAllAttributes empty.
                    val ServiceRequestAttributes = ServiceRequestEditableAttributes.values()
                    ServiceRequestAttributes.forEach { field ->
                        attributesWithoutFieldTypeDomainItems[field.name]?.let {
                            val attrDef = it.attributeDefinition
                            val valueFieldString =
                                with(attrDef.baseAbstractType) { toDatabaseString(it) }
                                valueJsonMap?.put(field.name, encodeJsonMapValue(attrDef, valueFieldString))
                            if (field.name == DomainItemUtil.Property.workOrderStatus.columnName()) {
                                val serviceRequestCompleteStatus =
                                    cwServiceRequestDomainItemUtil.getServiceRequestCompleteStatus()
                                // Same completion rule again, using the service request complete
                                // status code.
                                if (valueFieldString.equals(serviceRequestCompleteStatus?.code)) {
                                    cwServiceRequestDomainItemUtil.updateOnServiceRequestCompleteStatus(valueJsonMap as MutableMap<String, JsonElement>?)
                                }
                            }
                        }
                    }

                }
                else -> {}
            }

            // Stays null except for smart forms, and even then it is only used when the item has
            // no display name yet.
            var displayName: String? = null

            // Every save marks the row UNSYNCED, whatever domainItemStatus is passed.
            val status = "UNSYNCED"

            // save template attributes
            val templateAttributes =
                attributesCustomFieldMap.filter { !activityAllAttributes.contains(it.value.attributeDefinition.columnName) }
            // Template values are keyed by column name, not by the attributesCustomFieldMap key.
            // Domain-items attributes whose column is not a source column are written here too.
            templateAttributes.forEach { (_, customField) ->
                valueJsonMap?.put(
                    customField.attributeDefinition.columnName,
                    encodeJsonMapValue(
                        customField.attributeDefinition,
                        with(customField.attributeDefinition.baseAbstractType) {
                            toDatabaseString(customField)
                        })
                )
            }

            // update display name for Smart forms
            if (domainItemClassificationId == SmartFormsConfigurations.smartFormsClassificationId && domainItemTypeData?.formdefinition != null) {
                // Example: for a smart form type with no display_attribute, described as Permit,
                // and an item whose externalid is A1, the display name becomes "Permit - A1"; with
                // a display attribute it is computed from the values gathered so far.
                val valueMap = configCache.formDefinitionsCache.get(domainItemTypeData.formdefinition)
                if (!valueMap?.display_attribute.isNullOrEmpty()) {
                    displayName =
                        formDefinitionUtil.getDisplayName(
                            valueMap.display_attribute,
                            formAttributeValuesMap = valueJsonMap?.filter { it.key != null || it.value != null }
                                ?.toMap() as Map<String, JsonElement>,
                            formDefinition = valueMap
                        )
                } else {
                    displayName =
                        "${domainItemTypeData.description} - ${domainItemData.externalid}"
                }
            }
            // update domain item
            val updatedDomainItemData = domainItemData.copy(
                lastupdated = Clock.System.now().toEpochMilliseconds(),
                values_json = ValuesJson(valuesMap = valueJsonMap),
                status = domainItemStatus,
                displayname = if (domainItemData.displayname.isNullOrEmpty()) displayName else domainItemData.displayname,
                syncStatus = status
            )

            // The stored row is built from this copy, so the new timestamp, the UNSYNCED sync
            // status and the passed status are what get written.
            val updatedDomainItem = updatedDomainItemData.toDomainItem()

            // Completing first removes any DRAFT row with the same internal id; the completed row
            // is written afterwards, here or by the caller.
            if (domainItemStatus == "COMPLETE")
                deleteDraftedDomainItem(domainItemInternalId = updatedDomainItem.internalid)
            // The parent is placed after its GeoServices children, and
            // persistItemsAndRelationships writes items in this order.
            val domainItems = childDomainItems + updatedDomainItem

            // createAndSaveDraftDomainItemsForEachAsset takes this path to gather several items
            // into one transaction.
            if (!saveImmediately) return Pair(domainItemRelationships, domainItems)

            persistDomainItemAndRelationships(domainItemRelationships, domainItems)
            // Has an effect only when the stored status is COMPLETE; drafts skip the tree update.
            updateDomainItemTreeToCompleteState(updatedDomainItem)
        }
        return null
    }


    /**
     * Reports whether the created item now stands in the work database with the COMPLETE status.
     */
    private suspend fun saveInBackground(domainItemData: DomainItemData): Boolean =
        withContext(Dispatchers.IO) {
            // findDomainItemWithCompleteStatus reads synchronously, hence the IO context.
            findDomainItemWithCompleteStatus(domainItemData.internalid) != null
        }

    // Example: an item whose type source is PELNETIX_WORKORDER gives "WO". Cases, case tasks,
    // violations, types without a Pelnetix source and null data all give an empty prefix.
    override fun getDomainItemStatusPrefix(domainItemData: DomainItemData?): String {
        return domainItemData?.let {
            val type = configCache.pelnetixDomainItemTypeSourceCache.get(it.domainitemtype_id)
            when (type) {
                PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                    "INSP"
                }

                PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                    "WO"
                }

                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                    "SR"
                }

                else -> {
                    ""
                }
            }
        } ?: ""
    }

    // GlobalState is read by the counts, sort and filter lookups in this class, so switching here
    // changes what those return; a null id leaves the current classification unchanged.
    override fun switchClassification(domainItemClassificationId: String?) {
        domainItemClassificationId?.apply {
            if (GlobalState.currentClassificationId != this) {
                GlobalState.currentClassificationId = this
            }
        }
    }

    // Only relationships with a link type that is neither null nor the Null ordinal count, both
    // among those passed in and among those found by findNewRelatedDomainItemRelationships. Plain
    // attribute links made with the Null type never make this true.
    override fun hasRelatedDomainItemsInCreateFlow(
        domainItemInternalId: Long,
        domainItemRelationships: List<DomainItemRelationship>
    ): Boolean {
        //If domainItem has relationships, then we need to return true indicating we have relationships
        if (domainItemRelationships.any { it.linkType != null && it.linkType != DomainItemRelationshipType.Null.ordinal.toLong() }) {
            return true
        }

        //if we have no relationships, then we need to check for new relationships
        return workDatabase.domainItemRelationshipQueries.findNewRelatedDomainItemRelationships(
            domainItemInternalId
        ).executeAsList().any {
            it.linkType != null && it.linkType != DomainItemRelationshipType.Null.ordinal.toLong()
        }
    }

    private fun updateDomainItemTreeToCompleteState(updatedDomainItem: DomainItem) {
        if (updatedDomainItem.status == "COMPLETE") {
            // Form drafts are read before the transaction while their status still reads DRAFT;
            // their ids are used afterwards to complete their attachments.
            val formDraftDomainItems =
                workDatabase.domainItemQueries.findChildrenByDomainItemId(updatedDomainItem.internalid)
                    .executeAsList()
                    .filter { it.status == "DRAFT" && it.relateditemtype == FORMS_RELATED_ITEM_TYPE }
            // All completion updates share one transaction, so the attachments, child drafts,
            // relationships and form attachments change together or not at all.
            workDatabase.transaction {
                completeDomainItemTree(
                    this@DomainItemRepository,
                    updatedDomainItem = updatedDomainItem,
                    formDraftDomainItems = formDraftDomainItems,
                    transaction = this
                )
            }
        }
    }

    // Only the first child is read, so with several assets the case takes its entity and feature
    // fields from the first in childDomainItems order. Nothing is copied when the child has no
    // values map.
    @Suppress("UnusedPrivateMember")
    private fun updateAssetToCase(
        valuesJsonMap: MutableMap<String?, JsonElement?>?,
        childDomainItems: List<DomainItem>
    ) {
        if (childDomainItems.isNotEmpty()) {
            //Take Asset domain item from child domain item
            val assetDomainItem = childDomainItems.first()
            //Take Values_json object from child domain item and assign to map
            val assetInfo = assetDomainItem.values_json?.valuesMap
            //Append asset location detail to map.
            if (valuesJsonMap != null && assetInfo != null) {
                valuesJsonMap["entitySid"] = assetInfo["entitySid"]
                valuesJsonMap["entityUid"] = assetInfo["entityUid"]
                valuesJsonMap["entityType"] = assetInfo["entityType"]
                valuesJsonMap["featureType"] = assetInfo["featureType"]
                valuesJsonMap["featureUid"] = assetInfo["featureUid"]
                valuesJsonMap["featureId"] = assetInfo["featureId"]
            }
        }
    }

    // Unlike updateAssetToCase, a child with no values map still writes the six keys, each set to
    // null, replacing any values they held.
    @Suppress("UnusedPrivateMember")
    private fun updateAssetToInspection(
        valueJsonMap: MutableMap<String?, JsonElement?>?,
        childDomainItems: List<DomainItem>
    ) {
        if (childDomainItems.isNotEmpty()) {
            //Take Asset domain item from child domain item
            val assetDomainItem = childDomainItems.first()
            //Take Values_json object from child domain item and assign to map
            val assetInfo = assetDomainItem.values_json?.valuesMap
            //Append asset location detail to map.
            valueJsonMap?.apply {
                this["entitySid"] = assetInfo?.get("entitySid")
                this["entityUid"] = assetInfo?.get("entityUid")
                this["entityType"] = assetInfo?.get("entityType")
                this["featureType"] = assetInfo?.get("featureType")
                this["featureUid"] = assetInfo?.get("featureUid")
                this["featureId"] = assetInfo?.get("featureId")
            }
        }
    }

    // Removes the DRAFT row of the item. When checkForSavedDmainItem is true it then reports
    // whether a COMPLETE row with the same id exists, and a check that gives no result counts as
    // false; with the flag false it returns false.
    override fun deleteDraftedDomainItem(
        domainItemInternalId: Long,
        checkForSavedDmainItem: Boolean
    ): Boolean {
        workDatabase.domainItemQueries.deleteByIdAndStatus(
            domainItemInternalId,
            "DRAFT"
        )
        // Checks if DomainItem exists in "COMPLETE" state
        if (checkForSavedDmainItem) {
            return DatabaseUtil.safeExecuteAsOneOrNull(
                workDatabase.domainItemQueries
                    .checkIfDomainItemExists(
                        domainItemInternalId,
                        "COMPLETE"
                    )
            ) ?: false
        }
        return false
    }

    // Drafted GeoServices and form children are deleted together with the parent's DRAFT
    // relationships, and unsynced comment children are deleted together with their relationships.
    override fun discardChildDomainItems(domainItemInternalId: Long) {
        val children = workDatabase.domainItemQueries
            .findChildrenByDomainItemId(domainItemInternalId)
            .executeAsList()

        val draftedAssets = children.filter {
            (
                it.relateditemtype == "GeoServices" ||
                    it.relateditemtype == FORMS_RELATED_ITEM_TYPE
                ) && it.status == "DRAFT"
        }

        // The relationship delete runs outside the transaction above, after it has committed.
        if (draftedAssets.isNotEmpty()) {
            workDatabase.transaction {
                discardDraftedAssets(
                    this@DomainItemRepository,
                    draftedAssets = draftedAssets,
                    transaction = this
                )
            }

            //Delete parent child domain items relationships
            workDatabase.domainItemRelationshipQueries
                .deleteByParentDomainItemAndStatus(domainItemInternalId, "DRAFT")
        }

        // Comments are recognised by a domainitemstatus_id equal to the resolved text of
        // dpd_workflow_comment_domain_item_displayname, the same string resource
        // addDPDNewCommentAsDomainItem uses.
        val unsyncedComments = children.filter {
            it.sync_status == "UNSYNCED" &&
                it.domainitemstatus_id == SharedRes.strings.dpd_workflow_comment_domain_item_displayname.text()
        }
        if (unsyncedComments.isNotEmpty()) {
            workDatabase.transaction {
                deleteUnsyncedComments(unsyncedComments, this@DomainItemRepository, this)
            }

            // Relationships are removed by child id, so every link pointing at a removed comment
            // goes, not only the one from this parent.
            workDatabase.domainItemRelationshipQueries.deleteByChildDomainItems(
                unsyncedComments.map {
                    it.internalid
                }
            )
        }
    }

    // Throws IllegalStateException when neither credentials nor GlobalState gives an application
    // id.
    override fun getClassificationDomainItemTypeIdsMap(): Map<String, List<String>> {
        return domainItemUtil.getClassificationDomainItemTypeIdsMap(
            checkNotNull(credentials.projectId ?: GlobalState.currentApplicationId)
        )
    }

    // Supervisors see every item of the application, other users only their own. Type ids come
    // either from the given map, emitted once as a single flattened list, or from the live list of
    // the application's parent types.
    override suspend fun getDomainItemsList(
        classificationDomainItemTypeIdsMap: Map<String, List<String>>?
    ): Flow<List<DomainItemListItem>> {
        val moduleId: String = checkNotNull(credentials.projectId ?: GlobalState.currentApplicationId)

        // With no matching user account an empty flow is returned, which completes without
        // emitting; credentials.userId must be non-null or the !! throws.
        val userAccount =
            DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.userAccountQueries.findById(credentials.userId!!)
            ) ?: return emptyFlow<List<DomainItemListItem>>()

        // An empty list marks a supervisor and selects findDomainItemsForApplication below.
        val userIds = arrayListOf<String>().apply {
            if (userAccount.is_supervisor.not()) add(userAccount._id)
        }

        val domainItemTypeIdsFlow: Flow<List<String>> =
            classificationDomainItemTypeIdsMap?.let {
                // Example: {"c1": ["t1", "t2"], "c2": ["t3"]} emits ["t1", "t2", "t3"] once and
                // completes; the query started from that list stays live.
                listOf(it.values.flatten()).asFlow()
            } ?: getDomainItemTypeStateFlow()

        return if (userIds.isEmpty()) {
            findDomainItemsForApplication(
                domainItemTypeIds = domainItemTypeIdsFlow,
                moduleId = moduleId
            )
        } else {
            findDomainItemsForUsersAndApplication(
                userIds = userIds,
                domainItemTypeIds = domainItemTypeIdsFlow,
                moduleId = moduleId
            )
        }
    }

    // Pelnetix modules select items by the ids found in the saved query-result tables; all other
    // modules filter by user and type ids.
    private suspend fun findDomainItemsForUsersAndApplication(
        userIds: List<String>,
        domainItemTypeIds: Flow<List<String>>,
        moduleId: String
    ): Flow<List<DomainItemListItem>> {
        val currentModule = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.applicationQueries.getApplicationsById(moduleId)
        )

        // In a Pelnetix module, items are picked by saved query ids and external ids. The userIds
        // and domainItemTypeIds arguments are not used in this branch.
        return if (currentModule != null && with(ConfigDatabaseUtil) { currentModule.isPelnetixModule() }) {
            // Query ids are taken from the current value of QueriesRepository.queryIdMap, and a
            // classification without a saved query becomes -1. They are read once here, so later
            // changes to the map do not reach this flow.
            val caseQueryId =
                QueriesRepository.queryIdMap.value.value[CaseConfigurations.caseClassificationId]?.toLong()
                    ?: -1
            val caseTaskQueryId =
                QueriesRepository.queryIdMap.value.value[CaseTaskConfigurations.caseTaskClassificationId]?.toLong()
                    ?: -1
            val caseViolationQueryId =
                QueriesRepository.queryIdMap.value.value[CaseViolationConfigurations.caseViolationClassificationId]?.toLong()
                    ?: -1
            val inspQueryId =
                QueriesRepository.queryIdMap.value.value[InspectionConfigurations.inspectionClassificationId]?.toLong()
                    ?: -1
            val woQueryId =
                QueriesRepository.queryIdMap.value.value[WorkOrderConfigurations.workorderClassificationId]?.toLong()
                    ?: -1
            val srQueryId =
                QueriesRepository.queryIdMap.value.value[ServiceRequestConfigurations.serviceRequestClassificationId]?.toLong()
                    ?: -1

            // transformLatest drops the previous database query whenever a new set of external ids
            // arrives.
            getExternalDomainItemIdsFromQueryResults(QueriesRepository.queryIdMap.value.value)
                .transformLatest { externalDomainItemIds ->
                    FindDomainItemsByIdsTransform(
                        this@DomainItemRepository,
                        caseQueryId,
                        caseTaskQueryId,
                        caseViolationQueryId,
                        inspQueryId,
                        woQueryId,
                        srQueryId,
                        moduleId
                    )(this, externalDomainItemIds)
                }
        } else {
            info("findDomainItemsForUsersAndApplication called")
            // Each new type id list cancels the previous query through transformLatest, and flowOn
            // moves the upstream and the transform onto IO.
            domainItemTypeIds.transformLatest { domainItemTypeIds ->
                DomainItemRepositoryFindDomainItemsForUsersAndApplicationFlatMapLatest2(
                    this@DomainItemRepository,
                    userIds,
                    moduleId
                )(this, domainItemTypeIds)
            }.flowOn(Dispatchers.IO)
        }
    }

    // Live ids of the application's parent domain item types for the current user; mapToList runs
    // the query on Dispatchers.Main. Throws when no application id is available.
    private fun getDomainItemTypeStateFlow(): Flow<List<String>> {
        val moduleId = credentials.projectId ?: GlobalState.currentApplicationId
        val userId = credentials.userId
        checkNotNull(moduleId)
        return configDatabase.domainItemTypeQueries
            .getApplicationDomainItemTypes(
                applicationId = moduleId,
                parent = true,
                userId = userId
            )
            .asFlow()
            .mapToList(Dispatchers.Main)
            .map { domainItemTypes -> domainItemTypes.map { it._id } }
    }


    // Joins the six query-result id lists into one list in the order cases, case tasks,
    // violations, inspections, work orders, service requests; null ids are dropped and the rest
    // become strings. A classification missing from queryIdMap passes a null query id to that
    // table's query.
    private fun getExternalDomainItemIdsFromQueryResults(queryIdMap: Map<String,Int?>): Flow<List<String>> {
        val caseObjectIds = workDatabase.cWCaseQueryResultsQueries.getCaObjectIds(queryIdMap[CaseConfigurations.caseClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id.caObjectId?.toString() } }
        val caseTaskIds = workDatabase.cWCaseTaskQueryResultsQueries.getCaTaskIds(queryIdMap[CaseTaskConfigurations.caseTaskClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id.caTaskId?.toString() } }
        val caseViolationIds = workDatabase.cWCaseViolationQueryResultsQueries.getCaViolationIds(queryIdMap[CaseViolationConfigurations.caseViolationClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id.caViolationId?.toString() } }
        val inspectionsIds = workDatabase.cWInspectionQueryResultsQueries.getInspectionIds(queryIdMap[InspectionConfigurations.inspectionClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id.inspectionId?.toString() } }
        val workOrderIds = workDatabase.cWWorkOrderQueryResultsQueries.getWorkOrderIds(queryIdMap[WorkOrderConfigurations.workorderClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id.workOrderSid?.toString() } }
        val serviceRequestIds = workDatabase.cWServiceRequestQueryResultsQueries.getServiceRequestIds(queryIdMap[ServiceRequestConfigurations.serviceRequestClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id.requestId?.toString() } }
        // The six-flow overload emits only after every table has given its first list, then on any
        // change. Example: ["7"], [], [], ["12"], [], [] gives ["7", "12"].
        return (combine(caseObjectIds, caseTaskIds, caseViolationIds, inspectionsIds, workOrderIds, serviceRequestIds) {
            caObjectIds, caTaskIds, caViolationIds, inspectionIds, workorderIds, serviceRequestIds ->
            caObjectIds + caTaskIds + caViolationIds + inspectionIds + workorderIds + serviceRequestIds
        })
    }

    // A missing form definition, type or classification returns null and logs which lookup failed,
    // so list builders drop the item. A present card_config is decoded as CardConfig, and a
    // decoding error propagates to the flow's collector.
    internal suspend fun mapDomainItemDisplayItem(domainItem: DomainItem, featureInfoMap: Map<String, FeatureInfo>?): DomainItemListItem? {
        val formDefinition = domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
            domainItem.domainitemstatus_id,
            domainItem.domainitemtype_id,
            domainItem.requires_user_action,
        ) ?: run {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find form definition for domain item $domainItem")
            return null
        }

        val domainItemType = domainItemDataHelper.getDomainItemTypeById(domainItem.domainitemtype_id) ?: run {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find domainItemType for domain item $domainItem")
            return null
        }

        val domainItemClassification = domainItemDataHelper.getDomainItemClassificationById(domainItemType.domain_item_classification_id) ?: run {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find classification for domain item $domainItem")
            return null
        }

        val cardConfig = formDefinition.card_config?.let {
            json.decodeFromString<CardConfig>(it)
        }

        val geometry = domainItem.geometry?.let { MapGeometry.parseJsonGeometry(it) }

        return domainItem.toDomainItemDisplayItem(
            domainItemType.domain_item_classification_id,
            domainItemClassification.alias ?: "",
            domainItemClassification.shortCode ?: "",
            formDefinition,
            cardConfig,
            featureInfoMap?.get(domainItem.domainitemtype_id),
            geometry
        )
    }

    // Each new type id list replaces the previous query; items whose mapping returns null are
    // dropped, and no feature info is attached.
    private fun findDomainItemsForApplication(domainItemTypeIds: Flow<List<String>>, moduleId: String): Flow<List<DomainItemListItem>> {
        return domainItemTypeIds.flatMapLatest { typeIds ->
            workDatabase.domainItemQueries.findDomainItemsForApplication(typeIds)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .map { domainItems ->
                    domainItems.mapNotNull { domainItem ->
                        mapDomainItemDisplayItem(domainItem, null)
                    }
                }
        }
    }

    // relateditemid1 is read as entity/objectId. Example: "LayerA/42" with a layer named L gives
    // the key "GEODATABASE-42--L", and an empty entity makes the key end in "--null". The text
    // needs at least one slash, or reading index 1 throws.
    override suspend fun featureDomainItemHasEdits(domainItemData: DomainItemData?): Boolean {
        if (domainItemData != null) {
            domainItemData.relateditemid1?.let { entityIdPairString ->
                val entityIdPair = entityIdPairString.split("/")
                val entity = entityIdPair[0]
                val objectId = entityIdPair[1]
                val mapLayer = if (entity.isNotEmpty()) {
                    mapRepository.getMapLayer(entity)
                } else null
                val key = "GEODATABASE-" + objectId + "--" + mapLayer?.gisLayerName
                return UserPrefUtils.getBooleanPref(key, false)
            }
        }
        return false
    }

    // Uses the same entity/objectId split as featureDomainItemHasEdits; false when there is no
    // data or no relateditemid1.
    override suspend fun setFeatureAsUnSynced(domainItemData: DomainItemData?): Boolean {
        if (domainItemData != null) {
            domainItemData.relateditemid1?.let { entityIdPairString ->
                val entityIdPair = entityIdPairString.split("/")
                val entity = entityIdPair[0]
                val objectId = entityIdPair[1]
                return mapRepository.setFeatureAsUnsynced(objectId, entity, false)
            }
        }
        return false
    }

    // Child asset types of Pelnetix cases, inspections, work orders and service requests resolve
    // the layer through the map repository and the entity's uid field. Any other item passes the
    // part before the last slash as the layer address. Null when nothing resolves.
    override suspend fun getFeatureAttributesOfChildDomainItem(domainItemData: DomainItemData?): Map<AttributeDefinitionData, Any?>? {
        if (domainItemData?.domainitemtype_id == CaseConfigurations.caseChildDomainItemTypeId ||
            domainItemData?.domainitemtype_id == InspectionConfigurations.inspectionChildDomainItemTypeId ||
            domainItemData?.domainitemtype_id == WorkOrderConfigurations.workorderChildDomainItemTypeId ||
            domainItemData?.domainitemtype_id == ServiceRequestConfigurations.serviceRequestChildDomainItemTypeId) {
            // Example: "WaterMain/105" gives entity WaterMain and object id 105; with no map layer
            // info the method falls through to null.
            domainItemData.relateditemid1?.let { entityIdPairString ->
                val entityIdPair = entityIdPairString.split("/")
                val entity = entityIdPair[0]
                val objectId = entityIdPair[1]
                info("Finding map layer info for entity $entity")
                val mapLayerInfo = mapRepository.getMapLayerInfo(entity)
                info("Finding map layer info for entity $entity complete. MapLayerInfo: $mapLayerInfo")
                val cwEntities = configDatabase.cWEntityQueries.findByCodes(listOfNotNull(
                    mapLayerInfo?.mapLayer?.entitytype
                )).executeAsList()
                val cwEntity = cwEntities.firstOrNull()
                info("Found cwEntity: $cwEntity (of total: ${cwEntities.size})")
                if (mapLayerInfo != null) {
                    return mapRepository.mapHelperInterface.queryFeatureDetails(
                        mapLayerInfo.aliasNames,
                        mapLayerInfo.featureLayerUrl,
                        objectId,
                        cwEntity?.entityUidField
                    )
                }
            }
        } else {
            // Example: "a/b/17" gives entity "a/b" and object id "17"; without any slash both
            // parts are the whole string.
            val entity = domainItemData?.relateditemid1?.substringBeforeLast("/")
            val objectId = domainItemData?.relateditemid1?.substringAfterLast("/")
            if (entity != null) {
                return mapRepository.mapHelperInterface.queryFeatureDetails(
                    listOf(),
                    entity,
                    objectId,
                    null
                )
            }
        }
        return null
    }

    // Emits the item, or null once the row is gone, each time the domain item table changes.
    override fun getDomainItemFlow(internalId: Long): Flow<DomainItemDisplayItem?> {
        return workDatabase.domainItemQueries.findByInternalId(internalId).asFlow().mapToOneOrNull(Dispatchers.IO)
            .map { domainItem ->
                domainItem?.let { DomainItemDisplayItem(it.toDomainItemData()) }
            }
    }

    // Synchronous one-shot read; null when the id is unknown.
    override fun getDomainItem(internalId: Long): DomainItemDisplayItem? {
        return workDatabase.domainItemQueries.findByInternalId(internalId).safeExecuteAsOneOrNull()?.let {
            DomainItemDisplayItem(it.toDomainItemData())
        }
    }

    // Reads the parent through findParents as a single row, giving null when there is none.
    override fun getParentDomainItem(childDomainItemInternalId: Long): DomainItem? {
        return workDatabase.domainItemQueries.findParents(childDomainItemInternalId).safeExecuteAsOneOrNull()
    }


    /**
     * Starts from createEmptyDomainItemData and then adds values and row fields depending on the
     * type's source. For Pelnetix sources this also depends on the Pelnetix sub-source. navModel
     * may be null. It is only used for the violation parent and the entity type.
     */
    override fun createEmptyDomainItem(
        domainItemId: Long,
        domainItemType: DomainItemType,
        navModel: NavDomainItemModel?
    ): DomainItemDisplayItem {
        val domainItemRow = createEmptyDomainItemData(domainItemId, domainItemType)
        // A type missing from this cache takes the else branch, so it can only receive the smart
        // forms defaults.
        val domainItemTypeSource: DomainItemSource? = configCache.domainItemTypeSourceCache.get(domainItemType._id)
        // This is the row's own map. The branches fill it in and it is attached again at the end,
        // so the values stay even when a branch returns domainItemRow unchanged.
        val valueJsonMap = domainItemRow.values_json?.valuesMap ?: mutableMapOf()

        val updatedRow = when (domainItemTypeSource) {
            DomainItemSource.PELNETIX_ACTIVITY -> {
                val pelneTixSource = configCache.pelnetixDomainItemTypeSourceCache
                    .get(domainItemType._id)
                when (pelneTixSource) {
                    PelnetixDomainItemSource.PELNETIX_CASE -> {
                        // A new case uses the row's externalid for both caObjectId and caseNumber.
                        valueJsonMap["caObjectId"] = JsonPrimitive(domainItemRow.externalid)
                        valueJsonMap["caseNumber"] = JsonPrimitive(domainItemRow.externalid)
                        valueJsonMap["caseTypeDesc"] = JsonPrimitive(domainItemType.description)
                        valueJsonMap["initiatedBy"] = JsonPrimitive(credentials.getPelnetixUserId())

                        // Business case defaults are set only when a label row exists for the
                        // type.
                        DatabaseUtil.safeExecuteAsOneOrNull(
                            configDatabase.cWBusinessCaseLabelQueries
                                .findByDomainItemTypeId(domainItemType._id)
                        )?.let { businessCaseInfo ->
                            valueJsonMap["busCaseId"] =
                                JsonPrimitive(businessCaseInfo.busCaseId)
                            valueJsonMap["caseTypeId"] =
                                JsonPrimitive(businessCaseInfo.caseTypeId)
                            valueJsonMap["subTypeId"] =
                                JsonPrimitive(businessCaseInfo.subTypeId)
                            valueJsonMap["acceptedBy"] =
                                JsonPrimitive(businessCaseInfo.defaultAcceptedBy)
                            valueJsonMap["caseStatusId"] =
                                JsonPrimitive(businessCaseInfo.defaultCaseStatusId)
                            valueJsonMap["caseAssignedTo"] =
                                JsonPrimitive(businessCaseInfo.defaultAssignedTo)
                        }
                        // The creation time is cut to whole seconds before encoding.
                        valueJsonMap["dateCreated"] = Json.encodeToJsonElement(
                            Clock.System.now().truncateToSeconds()
                        )

                        // The case starts in CaseConfigurations.startStatusId with the case
                        // related item type and the case ByIds endpoint.
                        domainItemRow.copy(
                            domainitemstatus_id = CaseConfigurations.startStatusId,
                            externaldomainitemurl = UnityApiConfiguration.getPelnetixBaseURL() + "Services/PLL/CaseObject/ByIds",
                            relateditemtype = CASE_RELATED_ITEM_TYPE
                        )
                    }

                    PelnetixDomainItemSource.PELNETIX_CASE_VIOLATION -> {

                        // The parent is found from navModel's related internal id; with no
                        // navModel the id is getLongOrDefault's default.
                        val parentDomainItem = DatabaseUtil.safeExecuteAsOneOrNull(
                            workDatabase.domainItemQueries
                                .findByInternalId(
                                    ValueUtils.getLongOrDefault(
                                        navModel?.relatedDomainItemInternalId
                                    )
                                )
                        )
                        if (parentDomainItem != null) {
                            val parentDomainItemAttributeDefinitions =
                                configCache.attributeDefinitionsByDomainItemTypeCache
                                    .get(Pair(parentDomainItem.domainitemtype_id, true))?.values
                            // The parent's attribute whose column is cw_case_violations is the one
                            // the violation is linked under.
                            val parentViolationAttributeDefinition =
                                parentDomainItemAttributeDefinitions?.find { it.columnName == "cw_case_violations" }

                            // need to create domain item relationship between domain item & parentDomainItem
                            if (parentViolationAttributeDefinition != null) {
                                // This COMPLETE link is inserted at once, while the violation
                                // itself exists only in memory and has not been saved.
                                workDatabase.domainItemRelationshipQueries
                                    .insertFullObject(
                                        DomainItemRelationship(
                                            domainItemRow.internalid,
                                            DomainItemRelationshipType.Null.ordinal.toLong(),
                                            parentViolationAttributeDefinition.id,
                                            parentDomainItem.internalid,
                                            "COMPLETE"
                                        )
                                    )
                            }

                            // also copy case specific data (case object id, case no etc) from parent domain item to child
                            valueJsonMap["caObjectId"] = JsonPrimitive(parentDomainItem.externalid)
                            // Case fields are read from the parent through
                            // DomainItemDataHelper.get; caseTypeId is converted with
                            // getLongOrDefault when missing or not numeric.
                            valueJsonMap["caseNumber"] = JsonPrimitive(
                                StringUtils.getStringOrNull(
                                    DomainItemDataHelper.run { parentDomainItem.get("caseNumber") }
                                )
                            )
                            valueJsonMap["caseTypeId"] = JsonPrimitive(
                                ValueUtils.getLongOrDefault(
                                    DomainItemDataHelper.run { parentDomainItem.get("caseTypeId") }
                                )
                            )
                            valueJsonMap["caseTypeDesc"] = JsonPrimitive(
                                StringUtils.getStringOrNull(
                                    DomainItemDataHelper.run { parentDomainItem.get("caseTypeDesc") }
                                )
                            )
                            valueJsonMap["parentDomainItemTypeId"] =
                                JsonPrimitive(parentDomainItem.domainitemtype_id)
                        }
                        valueJsonMap["dateIssued"] = Json.encodeToJsonElement(
                            Clock.System.now().truncateToSeconds()
                        )
                        valueJsonMap["issuedBy"] =
                            JsonPrimitive(credentials.getPelnetixUserId())

                        // Without a violation type row the values set above stay, but the row
                        // keeps the default status, url and related item type.
                        val violationType = DatabaseUtil.safeExecuteAsOneOrNull(
                            configDatabase.cWViolationTypeQueries
                                .findByDomainItemTypeId(domainItemType._id)
                        )
                        violationType?.let {
                            valueJsonMap["remedialText"] =
                                JsonPrimitive(it.remedialText)
                            valueJsonMap["violationDesc"] =
                                JsonPrimitive(it.violationDesc)
                            valueJsonMap["violationId"] =
                                JsonPrimitive(ValueUtils.getLongOrDefault(it.violationId))
                            valueJsonMap["violationText"] =
                                JsonPrimitive(it.violationText)
                            valueJsonMap["violationType"] =
                                JsonPrimitive(it.violationType)

                            domainItemRow.copy(
                                domainitemstatus_id = CaseConfigurations.caseChildStatusNeedsAction,
                                externaldomainitemurl = UnityApiConfiguration.getPelnetixBaseURL() + "Services/PLL/CaseViolations/ByIds",
                                relateditemtype = CASE_VIOLATION_RELATED_ITEM_TYPE
                            )
                        } ?: domainItemRow
                    }


                    PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {

                        // requestId is set to the row's internalid.
                        valueJsonMap["requestId"] =
                            JsonPrimitive(domainItemRow.internalid)

                        valueJsonMap["description"] =
                            JsonPrimitive(domainItemType.description)

                        // applyToEntity is written only when navModel carries an entity type.
                        navModel?.let {
                            it.entityType?.let { entity ->
                                valueJsonMap["applyToEntity"] =
                                    Json.encodeToJsonElement(navModel.entityType!!)
                            }
                        }

                        // problemSid comes from the service request template for the type, if one
                        // exists.
                        DatabaseUtil.safeExecuteAsOneOrNull(
                            configDatabase.cWServiceRequestTemplateQueries
                                .findByDomainItemTypeId(domainItemType._id)
                        )?.let {
                            valueJsonMap["problemSid"] = JsonPrimitive(it.problemSid)
                        }


                        // Service requests and work orders keep the status id from
                        // createEmptyDomainItemData.
                        domainItemRow.copy(
                            externaldomainitemurl = UnityApiConfiguration.getPelnetixBaseURL() + "Services/AMS/ServiceRequest/ByIds",
                            relateditemtype = SERVICEREQUEST_RELATED_ITEM_TYPE
                        )
                    }

                    PelnetixDomainItemSource.PELNETIX_WORKORDER -> {

                        valueJsonMap["workOrderId"] =
                            JsonPrimitive(domainItemRow.internalid)

                        valueJsonMap["description"] =
                            JsonPrimitive(domainItemType.description)

                        navModel?.let {
                            it.entityType?.let { entity ->
                                valueJsonMap["applyToEntity"] =
                                    Json.encodeToJsonElement(navModel.entityType!!)
                            }
                        }

                        // work order type id -> template id
                        val workOrderTemplateId =
                            configDatabase.cW_WOTemplateBaseQueries
                                .selectAll()
                                .executeAsList()
                                .associateBy({ it.workOrderTypeId }, { it.woTemplateId?.toString() })[domainItemType._id] ?: ""


                        // The template id is found by matching the type id against workOrderTypeId
                        // over all template rows; associateBy keeps the last row per type, and
                        // with no match an empty string is stored.
                        valueJsonMap["woTemplateId"] =
                            Json.encodeToJsonElement(workOrderTemplateId)

                        domainItemRow.copy(
                            externaldomainitemurl = UnityApiConfiguration.getPelnetixBaseURL() + "Services/AMS/WorkOrder/ByIds",
                            relateditemtype = WORKORDER_RELATED_ITEM_TYPE
                        )
                    }

                    PelnetixDomainItemSource.PELNETIX_INSPECTION -> {

                        valueJsonMap["inspectionId"] =
                            JsonPrimitive(domainItemRow.internalid)

                        valueJsonMap["inspTemplateName"] =
                            JsonPrimitive(domainItemType.description)

                        // For inspections the navigation entity type goes into entityType instead
                        // of applyToEntity.
                        navModel?.let {
                            it.entityType?.let { entity ->
                                valueJsonMap["entityType"] =
                                    Json.encodeToJsonElement(navModel.entityType!!)
                            }
                        }

                        domainItemRow.copy(
                            externaldomainitemurl = UnityApiConfiguration.getPelnetixBaseURL() + "Services/AMS/Inspection/ByIds",
                            relateditemtype = INSPECTION_RELATED_ITEM_TYPE
                        )
                    }

                    else -> {
                        // Any other Pelnetix source leaves both the row and the values map as
                        // created.
                        domainItemRow
                    }
                }
            }

            else -> {
                // Smart forms defaults apply only to items whose source is not PELNETIX_ACTIVITY
                // and whose classification matches smartFormsClassificationId.
                if (domainItemType.domain_item_classification_id == SmartFormsConfigurations.smartFormsClassificationId) {
                    // Smart form items start as DRAFT with a fixed status id string and the forms
                    // related item type.
                    domainItemRow.copy(
                        domainitemstatus_id = "SMART_FORMS_DEFAULT_DOMAIN_ITEM_STATUS_ID",
                        status = "DRAFT",
                        relateditemtype = FORMS_RELATED_ITEM_TYPE
                    )
                } else {
                    domainItemRow
                }
            }
        }

        // Both the creator and the owner are set to the logged-in user, and values_json is
        // replaced by the filled map.
        return DomainItemDisplayItem(
            domainItem = updatedRow.copy(
                createdbyuser_id = credentials.getUserId(),
                user_id = credentials.getUserId(), // for created domain item, userid is always userid of logged in user
                values_json = ValuesJson(valueJsonMap)
            )
        )
    }

    // Creates one draft parent per GIS asset, each with that single asset as its child, and writes
    // them all in one transaction at the end. An unknown type does nothing.
    override suspend fun createAndSaveDraftDomainItemsForEachAsset(
        domainItemTypeId: String,
        gisAssetModels: List<GisAssetModel>
    ) {
        val domainItemType = configCache.domainItemTypeCache.get(domainItemTypeId) ?: return
        val relationshipsList = mutableListOf<DomainItemRelationship>()
        val domainItemList = mutableListOf<DomainItem>()
        gisAssetModels.forEach { gisAssetModel ->
            val rootFormDefinition =
                domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
                    domainItemType.initialstatus_id,
                    domainItemTypeId,
                    true
                )?._id
            // This return leaves the whole method from inside forEach, so items already prepared
            // for earlier assets are not saved either.
            if (rootFormDefinition == null) {
                errorLog("DomainItemRepository.createAndSaveDraftDomainItemsForEachAsset: Could not find form definition for domain item type $domainItemTypeId")
                return
            }
            val attributeDefinitions = configCache.formDefinitionAttributeDefinitionsCache[rootFormDefinition]?.values ?: emptyList()
            // Each parent takes a sequence value before its child is created, so ids are drawn
            // parent, child, parent, child.
            val displayItem = createEmptyDomainItem(Sequence.getNextVal(), domainItemType, null)
            var domainItemData = displayItem.domainItem.copy(status = "DRAFT")
            // Only this asset is passed, so the map holds at most one attribute key with one
            // child.
            val childDomainItemsMap = createChildDomainItemInstances(domainItemType._id, listOf(gisAssetModel))
            val defaultValueMap = domainItemDataHelper.getDefaultValues(domainItemTypeId = domainItemType._id, attributeDefinitions = attributeDefinitions)
            // Defaults, the empty item and its child assets are combined into the form attributes
            // that saveDomainItem receives as attributesCustomFieldMap.
            val attributes = domainItemDataHelper.getNewDomainItemFormAttributes(domainItemTypeId = domainItemType._id, attributeDefinitions = attributeDefinitions, defaultValues = defaultValueMap, emptyDomainItem = displayItem.domainItem, childAssetDomainItems = childDomainItemsMap, relatedDomainItem = null).toMutableMap()
            // With saveImmediately false the items and relationships come back instead of being
            // written; the DRAFT status keeps saveDomainItem from starting its background
            // completion job.
            val info = saveDomainItem(isCreate = true, domainItemData = domainItemData, attributesCustomFieldMap = attributes, domainItemStatus = "DRAFT", saveImmediately = false)
            if (info != null) {
                relationshipsList.addAll(info.first)
                domainItemList.addAll(info.second)
            }
        }
        // The classification switches once for the whole batch, before the writes and even when no
        // asset was processed.
        switchClassification(domainItemType.domain_item_classification_id)
        persistDomainItemAndRelationships(relationshipsList, domainItemList)
    }

    // Builds child asset items grouped by the parent attribute that will hold them. Each asset
    // uses the first map layer link of the parent type whose compatible layer equals the asset's
    // entity type; for Pelnetix case, work order and service request types the first link is used
    // whatever the entity type.
    override fun createChildDomainItemInstances(
        domainItemTypeId: String,
        childGisAssetModels: List<GisAssetModel>?
    ): Map<String, List<DomainItemDisplayItem>> {
        val childDomainItemsMap = mutableMapOf<String, ArrayList<DomainItemDisplayItem>>()

        // Pelnetix case, work order and service request types accept any map layer.
        val isTypeCaseSource = configCache.pelnetixDomainItemTypeSourceCache.get(domainItemTypeId)
            ?.equals(PelnetixDomainItemSource.PELNETIX_CASE) ?: false
        val isTypeWorkOrderSource = configCache.pelnetixDomainItemTypeSourceCache.get(domainItemTypeId)
            ?.equals(PelnetixDomainItemSource.PELNETIX_WORKORDER) ?: false
        val isTypeServiceRequestSource = configCache.pelnetixDomainItemTypeSourceCache.get(domainItemTypeId)
            ?.equals(PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST) ?: false

        // A null asset list gives an empty map.
        childGisAssetModels?.forEach { gisModel ->
            configCache.domainItemTypeMapLayerByDomainItemTypeCache.get(domainItemTypeId)?.find {
                // The layer must match the asset's entity type unless the type comes from Pelnetix.
                (it.compatibleMapLayerId == gisModel.entityType ||
                        isTypeCaseSource ||
                        isTypeWorkOrderSource ||
                        isTypeServiceRequestSource)
            }.also { map ->
                if (map != null) {
                    // The chosen link must have compatibleDomainItemTypeId set, or the !! throws
                    // NullPointerException.
                    map.compatibleDomainItemTypeId!!.let { childDomainItemTypeId ->
                        val childDomainItemDisplayItem = createChildDomainItemInstance(
                            childDomainItemTypeId,
                            gisModel
                        )
                        // A link without attributeDefinition, or a child type missing from the
                        // cache, leaves the asset out of the map without logging.
                        map.attributeDefinition?.also { attributeId ->
                            if (childDomainItemDisplayItem != null) {
                                val childDomainItemsList =
                                    childDomainItemsMap.getOrPut(attributeId) { ArrayList() }
                                childDomainItemsList.add(childDomainItemDisplayItem)
                                childDomainItemsMap[attributeId] = childDomainItemsList
                            }
                        }
                    }
                } else {
                    errorLog("Unable to Create ChildDomainItem - failed to find DomainItemTypeMapLayer DomainItemTypeId- $domainItemTypeId")
                }
            }
        }
        // The logged count is the number of attribute keys, not the number of children.
        info("Total ChildDomainItem Instance created  - ${childDomainItemsMap.size} ")

        return childDomainItemsMap.toMap()
    }

    // Builds an unsaved GeoServices child for one asset, or null when the child type is not
    // cached.
    private fun createChildDomainItemInstance(
        childDomainItemTypeId: String,
        gisAssetModel: GisAssetModel
    ): DomainItemDisplayItem? {
        val domainItemType: DomainItemType? = configCache.domainItemTypeCache.get(childDomainItemTypeId)
        info("Creating ChildDomainItem instance for TypeId - ${domainItemType?._id}")
        if (domainItemType != null) {
            var domainItemData = createEmptyDomainItemData(Sequence.getNextVal(), domainItemType)
            val jsonObject = domainItemData.values_json?.valuesMap ?: mutableMapOf()

            gisAssetModel.entitySid?.let {
                jsonObject.put("entitySid", JsonPrimitive(it))
            }
            gisAssetModel.entityType?.let {
                jsonObject.put("entityType", JsonPrimitive(it))
            }
            gisAssetModel.entityUid?.let {
                jsonObject.put("entityUid", JsonPrimitive(it))
            }
            gisAssetModel.featureId?.let {
                jsonObject.put("featureId", JsonPrimitive(it))
            }
            gisAssetModel.featureType?.let {
                jsonObject.put("featureType", JsonPrimitive(it))
            }
            gisAssetModel.featureUid?.let {
                jsonObject.put("featureUid", JsonPrimitive(it))
            }

            // ADDED marks the asset in its values as newly attached.
            jsonObject.put("ASSET_SYNC_STATUS", JsonPrimitive("ADDED"))

            // Example: entityType "Pipe" and entitySid 9 give relateditemid1 "Pipe/9", the
            // entity/objectId form that featureDomainItemHasEdits and setFeatureAsUnSynced split.
            // A type without initialstatus_id gets the status id "-1".
            domainItemData = domainItemData.copy(
                createdbyuser_id = credentials.userId,
                lastupdatedbyuser_id = credentials.userId,
                domainitemstatus_id = domainItemType.initialstatus_id ?: "-1",
                geometry = gisAssetModel.geometry,
                displayname = "#" + gisAssetModel.entityUid,
                displaytype = gisAssetModel.displayType,
                relateditemid2 = gisAssetModel.featureType,
                relateditemtype = "GeoServices",
                relateditemid1 = gisAssetModel.entityType + "/" + gisAssetModel.entitySid,
                values_json = ValuesJson(jsonObject)
            )
            return DomainItemDisplayItem(domainItemData)
        } else {
            return null
        }
    }

    // Each encoded entry is decoded and written under the same associated_models key, so the last
    // model in the list is what remains; a model that decodes to null is stored as JSON null. A
    // null list only logs an error.
    override fun add3dModelsObjectsToValuesJson(
        encodedChild3DAssetModels: List<String>?,
        domainItemData: DomainItemData?
    ) {
        encodedChild3DAssetModels?.forEach { childAsset3dModel ->
            val modelObjectDetails: ModelObjectDetails? =
                decodeObjectFromBase64(childAsset3dModel)
            val childDomainItemsMap: MutableMap<String?, JsonElement?> =
                domainItemData?.values_json?.valuesMap ?: mutableMapOf()
            childDomainItemsMap["associated_models"] =
                json.encodeToJsonElement(
                    ModelObjectDetails.serializer().nullable,
                    modelObjectDetails
                )
            // With null domainItemData the map is built but stored nowhere.
            domainItemData?.values_json = ValuesJson(valuesMap = childDomainItemsMap)
        } ?: errorLog("Unable to add associated models to ${domainItemData?.internalid}")
    }

    // Same lookup as getDomainItem.
    override fun findDomainItem(domainItemInternalId: Long): DomainItemDisplayItem? {
        return workDatabase.domainItemQueries.findByInternalId(
            domainItemInternalId
        ).safeExecuteAsOneOrNull()?.let {
            val domainItemDisplayItem = DomainItemDisplayItem(it.toDomainItemData())
            domainItemDisplayItem
        }
    }

    // Null unless a row with this id has status COMPLETE.
    override fun findDomainItemWithCompleteStatus(domainItemInternalId: Long): DomainItem? {
        return workDatabase.domainItemQueries.findByIdAndStatus(
            domainItemInternalId,
            "COMPLETE"
        ).safeExecuteAsOneOrNull()
    }

    // Children grouped by the parent attribute linking them; children linked without an attribute
    // share the empty-string key. Emits again on table changes.
    override fun getRelatedDomainItems(internalId: Long): Flow<Map<String, List<DomainItemDisplayItem>>> {
        return workDatabase.domainItemQueries.findChildrenWithParentAttributeByDomainItemId(internalId)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { children ->
                children.groupBy(
                    keySelector = { it.parentAttributeDefinition ?: "" },
                    valueTransform = { DomainItemDisplayItem(it.toDomainItemData()) }
                )
            }
    }


    // Maps status id to group name for the four mobile groups and leaves out statuses in any other
    // group; a status listed in several rows keeps the last one read.
    override fun getDomainItemStatusGroups(): HashMap<String, Name> {
        val groupStatus = HashMap<String, Name>()
        configDatabase.domainItemStatus_GroupQueries.selectAll()
            .executeAsList()
            .map { it.toDomainItemStatusGroupData() }
            .forEach { wosg ->
                when (wosg.getGroupName()) {
                    MOBILE_NOT_STARTED,
                    MOBILE_STARTED,
                    MOBILE_COMPLETED,
                    MOBILE_FAILED -> groupStatus[wosg.domainItemStatusId] = wosg.getGroupName()
                    else -> return@forEach
                }
            }
        return groupStatus
    }

    /**
     * Parent Pelnetix inspections take their group from the inspection status and ignore
     * groupStatus.
     */
    override fun getRelatedDomainItemStatus(domainItemData: DomainItemData, groupStatus: HashMap<String, Name>): Name {
        return if (cwInspectionsDomainItemUtil.isParentPelnetixInspection(domainItemData)) {
            val inspectionStatus = cwInspectionsDomainItemUtil.getParentInspectionStatus(domainItemData)
            cwInspectionsDomainItemUtil.getPelnetixInspectionStatusGroup(inspectionStatus)
        } else {
            // A status missing from groupStatus counts as MOBILE_NOT_STARTED.
            groupStatus[domainItemData.domainitemstatus_id] ?: MOBILE_NOT_STARTED
        }
    }

    override fun getAssetGeometry(domainItemData: DomainItemData?, featureGeometry: MapGeometry?): MapGeometry? {
        // The feature geometry passed in is preferred; the stored JSON geometry is parsed only
        // when it is null.
        return featureGeometry ?: domainItemData?.geometry?.let { MapGeometry.parseJsonGeometry(it) }
    }

    // The result has exactly one key, attributeId, whose list is empty when no children match.
    override fun getRelatedDomainItemsByInternalIdAndAttributeId(
        internalId: Long,
        attributeId: String
    ): Map<String, List<DomainItemDisplayItem>> {
        val domainItemList = workDatabase
            .domainItemQueries
            .findChildrenByDomainItemIdAndAttributeDefinitionId(
                domainItemId = internalId,
                attributeDefinition = attributeId
            )
            .executeAsList()
            .map {
                DomainItemDisplayItem(domainItem = it.toDomainItemData())
            }
        return mapOf(attributeId to domainItemList)
    }

    // Children keyed by the attribute linking them to the parent; children linked without an
    // attribute are left out.
    override suspend fun getChildDomainItemsForParent(internalId: Long): Map<String, List<DomainItemDisplayItem>> {
        return withContext(Dispatchers.IO) {
            val domainItems = workDatabase
                .domainItemQueries
                .findChildrenWithParentAttributeByDomainItemId(internalId)
                .executeAsList()
                .groupBy { domain ->
                    domain.parentAttributeDefinition
                }
                .filterKeys { it != null }
                .mapValues {
                    // The query returns only the raw domain item columns.
                    it.value.map { domain ->
                        DomainItemDisplayItem(
                            domainItem = DomainItemData(
                                user_id = domain.user_id,
                                internalid = domain.internalid,
                                version = domain.version,
                                geometry = domain.geometry,
                                externalid = domain.externalid,
                                domainitemtype_id = domain.domainitemtype_id,
                                domainitemstatus_id = domain.domainitemstatus_id,
                                domainitempriority_id = domain.domainitempriority_id,
                                domainitemreason_id = domain.domainitemreason_id,
                                organisationalunit_id = domain.organisationalunit_id,
                                address_id = domain.address_id,
                                notes = domain.notes,
                                creationdate = domain.creationdate,
                                createdbyuser_id = domain.createdbyuser_id,
                                lastupdated = domain.lastupdated,
                                lastupdatedbyuser_id = domain.lastupdatedbyuser_id,
                                assignedtouser_id = domain.assignedtouser_id,
                                extras = domain.extras,
                                projectedstartdate = domain.projectedstartdate,
                                projectedenddate = domain.projectedenddate,
                                extensions = domain.extensions,
                                server_id = domain.server_id,
                                is_new = domain.is_new,
                                values_json = domain.values_json,
                                displaytype = domain.displaytype,
                                displayname = domain.displayname,
                                externaldomainitemurl = domain.externaldomainitemurl,
                                externaldomainitemid = domain.externaldomainitemid,
                                status = domain.status,
                                relateditemtype = domain.relateditemtype,
                                relateditemid1 = domain.relateditemid1,
                                relateditemid2 = domain.relateditemid2,
                                subtenant = domain.subtenant,
                                guid = domain.guid,
                                syncStatus = domain.sync_status
                            )
                        )
                    }
                }

            // Null keys were filtered out above, so the map can be viewed with non-null keys
            @Suppress("UNCHECKED_CAST")
            domainItems as? Map<String, List<DomainItemDisplayItem>> ?: emptyMap()
        }
    }

    // Null when the attribute is not cached.
    override fun getAttributeAliasNameForAttributeId(attributeId: String): String? {
        return configCache.attributeDefinitionDataByIdCache.get(attributeId)?.aliasName
    }

    // A single row for the server id and status, or null.
    override fun getDomainItemByServerIdAndStatus(
        serverId: String,
        status: String
    ): DomainItem? {
        return with(DatabaseUtil) {
            workDatabase.domainItemQueries.findByServerIdAndStatus(
                server_id = serverId,
                status = status
            ).safeExecuteAsOneOrNull()
        }
    }

    // Same conversion as the DomainItem overload, for rows of the users-and-application query. A
    // missing type or classification returns null without logging; only a missing form definition
    // is logged.
    internal suspend fun mapDomainItemDisplayItem(
        domainItemEntity: FindDomainItemsForUsersAndApplication,
        featureInfoMap: Map<String, FeatureInfo>?
    ): DomainItemListItem? {
        val domainItemType =
            domainItemDataHelper.getDomainItemTypeById(domainItemEntity.domainitemtype_id) ?: return null
        val domainItemClassification =
            domainItemDataHelper.getDomainItemClassificationById(domainItemType.domain_item_classification_id)
                ?: return null
        val formDefinition =
            domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
                domainItemEntity.domainitemstatus_id,
                domainItemEntity.domainitemtype_id,
                domainItemEntity.requires_user_action
            )

        if (formDefinition == null) {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find form definition for domain item $domainItemEntity")
            return null
        }

        val cardConfig: CardConfig? = formDefinition.card_config?.let { cardConfigJsonString ->
            json.decodeFromString(CardConfig.serializer(), cardConfigJsonString)
        }

        val mapGeometry: MapGeometry? = domainItemEntity.geometry?.let { MapGeometry.parseJsonGeometry(it) }

        return domainItemEntity.toDomainItemDisplayItem(
            classificationId = domainItemType.domain_item_classification_id,
            classificationLabel = domainItemClassification.alias
                ?: "",
            classificationShortCode = domainItemClassification.shortCode
                ?: "",
            formDefinition = formDefinition,
            cardConfig = cardConfig,
            featureInfo = featureInfoMap?.get(domainItemEntity.domainitemtype_id),
            mapGeometry = mapGeometry
        )
    }


    /**
     * Returns feature info, if feature is a work order
     */
    internal suspend fun getWorkOrderFeatureInfo(
        moduleId: String,
        domainItemTypeAndStatuses: Collection<Pair<String, String>>,
    ): Map<String, FeatureInfo>? {
        // Feature info per form definition id, so a form shared by several types has its info
        // built once.
        val formDefinitionFeatureInfo = LinkedHashMap<String, FeatureInfo>()

        // Map from domain item type id to work order feature info
        val workOrderTypeFormDefinitions = LinkedHashMap<String, FeatureInfo>()

        // Each pair is (type id, status id); pairs whose type or form definition cannot be found
        // are skipped.
        for (typeAndStatusPair in domainItemTypeAndStatuses) {
            // Cache values are cast with as?, so a value of another type counts as a miss and the
            // pair is skipped.
            val domainItemTypeData = configCache.domainItemTypeCache.get(typeAndStatusPair.first) as? DomainItemType
                ?: continue

            // Get the form definition which corresponds to this domain item
            val formDefinitionId = (
                domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
                    domainItemStatusId = typeAndStatusPair.second,
                    domainItemTypeId = typeAndStatusPair.first,
                    requiresUserAction = true,
                ) as? FormDefinition
                )?._id ?: continue

            // Find work order map layer selection for this form definition
            var workOrderMapLayerSelection =
                configCache.mapLayerSelectionByFormDefinitionCache.get(
                    Pair(
                        formDefinitionId,
                        moduleId,
                    ),
                ) as? MapLayerSelectionDomainModel

            // Without a selection tied to the form, the first of the module's WorkOrderDetail
            // selections is used. If the module has none, the whole call returns null and drops
            // anything gathered for earlier pairs.
            if (workOrderMapLayerSelection == null) {
                // If no specific form definition is defined, check for a basic work order map layer selection
                val workOrderMapLayerSelections = mapRepository.getMapLayerSelections(
                    moduleId,
                    MapLayerType.WorkOrderDetail,
                    true,
                ) as? Set<MapLayerSelectionDomainModel>

                if (workOrderMapLayerSelections.isNullOrEmpty()) {
                    return null
                }

                workOrderMapLayerSelection = workOrderMapLayerSelections.first()
            }

            var featureInfo = formDefinitionFeatureInfo[domainItemTypeData.formdefinition]

            if (featureInfo == null) {
                val map =
                    configCache.formDefinitionAttributeDefinitionsCache.get(
                        formDefinitionId,
                    ) as? LinkedHashMap<String?, AttributeDefinitionData>
                val attributeDefinitions = map?.values
                val geometryField = getGeometryFieldName(formDefinitionId, attributeDefinitions)
                val description =
                    formDefinitionUtil.getItemType(formDefinitionId = formDefinitionId)
                // layerUrl must be non-null for the cache lookup below, which uses !!.
                val layerUrl =
                    workOrderMapLayerSelection.maplayer?.getLayerUrl()
                val featureLayerDefinition =
                    (
                        configCache.featureLayerDefinitionCache.get(
                            Pair<String, String?>(layerUrl!!, null),
                        ) as? List<FeatureLayerDefinition>
                        )?.firstOrNull()

                val defaultRenderer = featureLayerDefinition?.renderer
                val fallbackRenderer =
                    mapRepository.getFallbackRendererJson(featureLayerDefinition?.geometrytype)
                val displayFieldName = featureLayerDefinition?.displayfieldname ?: ""
                // Display attribute names come from the layer's own renderer, with the fallback
                // renderer for its geometry type passed alongside.
                val displayAttributeNames = mapRepository.mapHelperInterface.getRendererFieldNames(
                    mapRepository.getRendererJsonString(defaultRenderer),
                    fallbackRenderer,
                )

                // The geometry type is fixed to Point, and the info is editable without
                // attachments.
                featureInfo = FeatureInfo(
                    mapLayerSelection = workOrderMapLayerSelection,
                    editable = true,
                    description = description ?: "",
                    displayName = displayFieldName,
                    geometryType = Geometry.Type.Point,
                    geometryFieldName = geometryField ?: "",
                    allowAttachments = false,
                    displayAttributeNames = displayAttributeNames,
                    lastUpdatedFieldName = null,
                )
                formDefinitionFeatureInfo[formDefinitionId] = featureInfo
            }
            workOrderTypeFormDefinitions[typeAndStatusPair.first] = featureInfo
        }
        // Keyed by type id; types that shared a form definition point at the same FeatureInfo.
        return workOrderTypeFormDefinitions
    }

    // Here the form definition is checked and logged first, then type and classification are
    // looked up without logging, and card_config is decoded inline.
    internal suspend fun mapDomainItemDisplayItem(
        domainItemEntity: FindDomainItemsForApplication,
        featureInfoMap: Map<String, FeatureInfo>?,
    ): DomainItemListItem? {
        val formDefinition = domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
            domainItemEntity.domainitemstatus_id,
            domainItemEntity.domainitemtype_id,
            domainItemEntity.requires_user_action,
        )

        if (formDefinition == null) {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find form definition for domain item $domainItemEntity")
            return null
        }

        val domainItemType =
            domainItemDataHelper.getDomainItemTypeById(domainItemEntity.domainitemtype_id)
                ?: return null

        val domainItemClassification =
            domainItemDataHelper.getDomainItemClassificationById(domainItemType.domain_item_classification_id)
                ?: return null

        return domainItemEntity.toDomainItemDisplayItem(
            classificationId = domainItemType.domain_item_classification_id,
            classificationLabel = domainItemClassification.alias ?: "",
            classificationShortCode = domainItemClassification.shortCode ?: "",
            formDefinition = formDefinition,
            cardConfig = formDefinition.card_config?.let {
                json.decodeFromString(
                    CardConfig.serializer(),
                    it,
                )
            },
            featureInfo = featureInfoMap?.get(domainItemEntity.domainitemtype_id),
            mapGeometry = domainItemEntity.geometry?.let { MapGeometry.parseJsonGeometry(it) },
        )
    }

    /**
     * Finds and returns geometry field name
     */
    private fun getGeometryFieldName(
        formDefinitionId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>?,
    ): String? {
        // Returns the column of the last attribute whose type string equals FieldTypeGeometry's
        // toString, or null when none matches or the list is null.
        var geometryField: String? = null

        if (attributeDefinitions != null) {
            for (attributeDefinition in attributeDefinitions) {
                val fieldType = attributeDefinition.type

                if (FieldType.FieldTypeGeometry.toString().equals(fieldType)) {
                    geometryField = attributeDefinition.columnName
                    debug("Form definition " + formDefinitionId + " has geometry field '" + geometryField + "'")
                }
            }
        }

        return geometryField
    }

    /**
     * Determines if domain item is unsynced by comparing the sync status of domain item and its child domain items.
     * @param domainItem domain item to check
     * @return true if domain item is unsynced
     */

    override fun isDomainItemUnsynced(domainItem: DomainItemData?): Boolean {
        if (domainItem == null) {
            return false
        }
        // Outside Pelnetix work activity only the item's own status counts, and drafts are
        // treated as unsynced too.
        if (!commonUtil.isPelnetixWorkActivity()) {
            return (domainItem.syncStatus == "UNSYNCED")
        }

        // Check if domain item is unsynced
        val domainItemUnsynced = domainItem.syncStatus ==
            "UNSYNCED"

        // Check if any child domain items unsynced
        val relatedDomainItems =
            workDatabase.domainItemQueries.findChildrenWithParentAttributeByDomainItemId(
                domainItem.internalid,
            ).executeAsList()

        // Example: a synced parent with one UNSYNCED child whose status is COMPLETE reports true;
        // an UNSYNCED parent still in DRAFT with only draft children reports false.
        val unsyncedChildrenExists = relatedDomainItems.filter {
            it.sync_status == "UNSYNCED" && it.status != "DRAFT"
        }

        return (
            (
                domainItemUnsynced &&
                    domainItem.status != "DRAFT"
                ) || unsyncedChildrenExists.size > 0
            )
    }

    // Wraps persistItemsAndRelationships in one work database transaction, so all items and links
    // are written together or not at all.
    private fun persistDomainItemAndRelationships(
        persistedRelationships: List<DomainItemRelationship>,
        persistedDomainItemEntities: List<DomainItem>,
    ) {
        info("Inserting DomainItems(size - ${persistedDomainItemEntities.size}) and Relationships (size - ${persistedRelationships.size})")
        // Persist domain items and their relationships
        workDatabase.transaction {
            persistItemsAndRelationships(persistedRelationships, persistedDomainItemEntities, this@DomainItemRepository, this)
        }
    }


    // Creates the relationships between a domain item and its child domain items, based on the child's domain item type.
    // Only GeoServices children are returned as new domain items.
    private fun createChildDomainItemsAndRelationships(domainItemData: DomainItemData, fieldDomainItemValue: Map<String, List<DomainItemDisplayItem>>): Pair<List<DomainItemRelationship>, List<DomainItem>> {
        val childDomainItems = mutableListOf<DomainItem>()
        val relationShips = mutableListOf<DomainItemRelationship>()
        var relatedAttributeInChildDomainItemForm: String?
        fieldDomainItemValue.forEach { (attributeId, domainItemList) ->
            domainItemList.forEach { domainItemDisplayItem ->
                val childDomainItemData = domainItemDisplayItem.domainItem
                // GeoServices children are new rows, so they are returned for saving and linked
                // parent to child with the Null link type.
                if (childDomainItemData.relateditemtype == "GeoServices"){
                    childDomainItems.add(childDomainItemData.toDomainItem())
                    relationShips.add(
                        DomainItemRelationship(
                            parentDomainItem = domainItemData.internalid,
                            linkType = DomainItemRelationshipType.Null.ordinal.toLong(),
                            parentAttributeDefinition = attributeId,
                            childDomainItem = childDomainItemData.internalid,
                            status = "DRAFT"
                        )
                    )
                } else {
                    // Smart form children are linked under the host form's associatedForms
                    // attribute; when the host type has no form definition no link is made.
                    if ((configCache.domainItemTypeCache.get(childDomainItemData.domainitemtype_id) as DomainItemType?)?.domain_item_classification_id == SmartFormsConfigurations.smartFormsClassificationId){
                        val hostDomainItemType = configCache.domainItemTypeCache.get(domainItemData.domainitemtype_id) as DomainItemType?
                        hostDomainItemType?.formdefinition?.let {
                            val relatedAttributeInHostDomainItemForm =
                                (configCache.formDefinitionAttributeDefinitionsCache.get(it) as LinkedHashMap<String, AttributeDefinitionData>?)
                                    ?.get("associatedForms")?.id
                            relationShips.add(
                                DomainItemRelationship(
                                    parentDomainItem = domainItemData.internalid,
                                    linkType = DomainItemRelationshipType.Null.ordinal.toLong(),
                                    parentAttributeDefinition = relatedAttributeInHostDomainItemForm,
                                    childDomainItem = childDomainItemData.internalid,
                                    status = "DRAFT"
                                )
                            )
                        }
                    }else{
                        // Other children get two DRAFT rows: one with the child as parent under
                        // the child form's cw_ attribute, and one with this item as parent under
                        // attributeId. Link types are Child and Parent respectively, or Related
                        // for both when the child's linkType is Related.
                        val linkType = childDomainItemData.linkType
                        val childRelation = if (linkType == DomainItemRelationshipType.Related){
                            linkType.ordinal.toLong()
                        } else {
                            DomainItemRelationshipType.Child.ordinal.toLong()
                        }
                        // The child's attributes come from the cache keyed by its type and
                        // requiresUserAction, which counts as true when null.
                        val attributeDefinitionData =
                            configCache.attributeDefinitionsByDomainItemTypeCache.get(Pair(childDomainItemData.domainitemtype_id, childDomainItemData.requiresUserAction ?: true)) as LinkedHashMap<String, AttributeDefinitionData>?
                        when (configCache.pelnetixDomainItemTypeSourceCache.get(domainItemData.domainitemtype_id) as PelnetixDomainItemSource?){
                            // Example: when this item's source is PELNETIX_INSPECTION, the child's
                            // cw_inspections attribute id is used; a type without a Pelnetix
                            // source gives null.
                            PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> relatedAttributeInChildDomainItemForm = attributeDefinitionData?.get("cw_servicerequests")?.id
                            PelnetixDomainItemSource.PELNETIX_INSPECTION -> relatedAttributeInChildDomainItemForm = attributeDefinitionData?.get("cw_inspections")?.id
                            PelnetixDomainItemSource.PELNETIX_WORKORDER -> relatedAttributeInChildDomainItemForm = attributeDefinitionData?.get("cw_workorders")?.id
                            PelnetixDomainItemSource.PELNETIX_CASE -> relatedAttributeInChildDomainItemForm = attributeDefinitionData?.get("cw_cases")?.id
                            else -> relatedAttributeInChildDomainItemForm = null
                        }
                        relationShips.add(
                            DomainItemRelationship(
                                parentDomainItem = childDomainItemData.internalid,
                                linkType = childRelation,
                                parentAttributeDefinition = relatedAttributeInChildDomainItemForm,
                                childDomainItem = domainItemData.internalid,
                                status = "DRAFT"
                            )
                        )
                        val parentRelation = if (linkType == DomainItemRelationshipType.Related){
                            linkType.ordinal.toLong()
                        } else {
                            DomainItemRelationshipType.Parent.ordinal.toLong()
                        }
                        relationShips.add(
                            DomainItemRelationship(
                                parentDomainItem = domainItemData.internalid,
                                linkType = parentRelation,
                                parentAttributeDefinition = attributeId,
                                childDomainItem = childDomainItemData.internalid,
                                status = "DRAFT"
                            )
                        )
                    }
                }
            }
        }
        return Pair(relationShips, childDomainItems)
    }
    // Sortable attributes come from the sort config of the current classification's form
    // definition, in config order, and the first one gets true as the last argument. No
    // classification, or one without a form definition, gives an empty list.
    override fun getAllSortableAttributes(): List<SortOptionsListState> {
        val classKey = (configCache.domainItemClassificationCache.get((GlobalState.currentClassificationId ?: "-1")) as DomainItemClassification?)?.formDefinition ?: return emptyList()
        val attributesDefMap = configCache.formDefinitionAttributeDefinitionsCache.get(classKey) as LinkedHashMap<String, AttributeDefinitionData>?
        val sortableAttributes = formDefinitionUtil.getSortConfig(classKey )?.sortableAttributes
        return sortableAttributes?.withIndex()?.map { (index, item) ->
            val attributeDefinition = attributesDefMap?.get(item.columnName)
            SortOptionsListState(
                attributeDefinition?.columnName ?: "",
                attributeDefinition?.aliasName ?: "",
                item.descendingDescription ?: "",
                item.ascendingDescription ?: "",
                false,
                index == 0
            )
        } ?: emptyList()
    }

    // The filter config is looked up for the domain item list type and the current classification
    // with the other key parts null; an uncached key gives an empty list.
    override fun getAllFiltersAttributes(): List<FilterOption> {
        val filterConfig = configCache.filterConfigCache.get(
            FilterKey(
                DomainItemListType.DOMAIN_ITEM,
                GlobalState.currentClassificationId,
                null,
                null,
                null,
            )
        ) as FilterConfig?
        return filterConfig?.filterableAttributes ?: emptyList()
    }
    // A null or unknown id gives null.
    override fun getCategoryValue(categoryId: String?): CategoryValue? {
        return categoryId?.let {
            configCache.categoryValueByIdCache.get(it) as CategoryValue?
        }
    }
    // Builds a local comment item, COMPLETE and UNSYNCED, and links it as a Child under the parent
    // form's comments attribute. The comment type is found by internal name; domainItemTypeId and
    // statusId only serve to find the parent's form.
    override suspend fun addDPDNewCommentAsDomainItem(commentDomainItemId: Long, commentText: String, isPrivate: Boolean, domainItemTypeId: String, parentDomainItemId: Long, statusId: String) {
        val commentDomainItemTypeId = configDatabase.domainItemTypeQueries.getDomainTypeIdByInternalName("WorkflowCommentsInternalName").safeExecuteAsOneOrNull()
        // Without the comments type nothing is created and nothing is logged.
        if (commentDomainItemTypeId == null) {
            return
        }
        val userId = credentials.getUserId()
        // The arguments are positional, so their order must match DomainItem's column order
        // exactly.
        val commentDomainItem = DomainItem(
            userId,
            commentDomainItemId,
            -1L,
            null,
            Sequence.getNextValStr(),
            commentDomainItemTypeId,
            text(SharedRes.strings.dpd_workflow_comment_domain_item_displayname),
            null,
            null,
            null,
            null,
            null,
            Clock.System.now().toEpochMilliseconds(),
            userId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            true,
            ValuesJson(
                buildJsonObject{
                    // The values hold the comment text, the private flag, the current time in
                    // epoch milliseconds and fixed id and user name texts.
                    put("comment_text", commentText)
                    put("comment_id", "commentID")
                    put("comment_username", "You")
                    put("comment_date", Clock.System.now().toEpochMilliseconds())
                    put("comment_isPrivate", isPrivate)
                }.toMutableMap()
            ),
            null,
            text(SharedRes.strings.dpd_workflow_comment_domain_item_displayname),
            null,
            null,
            "COMPLETE",
            DPDDomainItemClassification.WORKFLOW_COMMENTS.domainItemClassificationString,
            null,
            null,
            null,
            null,
            "UNSYNCED",
            null,
        )
        val formDefinitionId = domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
            domainItemStatusId = statusId,
            domainItemTypeId = domainItemTypeId,
            requiresUserAction = true
        )?._id

        if(formDefinitionId!=null){
            // executeAsOne needs exactly one comments attribute on the parent's form; otherwise it
            // throws before anything is inserted.
            val parentCommentsAttributeDefinitionId = configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId( "comments", formDefinitionId).executeAsOne().id
            // Create a relationship between domain item and parent
            val relationship = DomainItemRelationship(
                childDomainItem = commentDomainItem.internalid,
                linkType = DomainItemRelationshipType.Child.ordinal.toLong(),
                parentAttributeDefinition = parentCommentsAttributeDefinitionId,
                parentDomainItem = parentDomainItemId,
                status = "COMPLETE",
            )
            // Save commentDomainItem and relationship in database
            workDatabase.domainItemQueries.insert(commentDomainItem)
            // The two inserts are not wrapped in a transaction; the item is stored first, then its
            // relationship.
            workDatabase.domainItemRelationshipQueries.insertFullObject(relationship)
        } else {
            errorLog("DomainItemRepository.addDPDNewCommentAsDomainItem: Could not find form definition for domain item type $domainItemTypeId")
        }
    }



    // True when every filter option matches. It returns true early, without checking the remaining
    // options, when the item, its form or any filtered attribute cannot be found, so such items
    // are kept.
    override suspend fun doesDomainItemMatchFilterConfig(domainItemId: Long, isChildDomainItem: Boolean, filterOptionsList: List<FilterOption>): Boolean {
        // get DomainItemData domainItem
        val domainItem = getDomainItem(domainItemId)?.domainItem

        // get FormDefinition formDefinition
        val formDefinition = domainItem?.domainitemtype_id?.let { domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(domainItem.domainitemstatus_id, it, domainItem.requiresUserAction) }
        if (formDefinition == null) {
            warn("Failed to find form definition for domain item: $domainItemId")
            return true
        }

        for (filterOption in filterOptionsList) {
            // get CustomFieldData customField from domainItem using filter.columnName
            val columnName = filterOption.columnName ?: ""
            val customField = domainItemDataHelper.getCustomFieldData(columnName, formDefinition._id, domainItem)
            if (customField == null) {
                warn("Failed to find attribute on domain item: $columnName formDefinition ${formDefinition._id}")
                return true
            }

            // get the attribute type of customField
            val attributeType = customField.attributeDefinition.baseAbstractType
            // Matching is left to the attribute's base type, which also receives
            // isChildDomainItem.
            if (!attributeType.matches(customField, filterOption, isChildDomainItem)) {
                return false
            }
        }
        return true
    }

    // Reads the parent's associated asset rows once, in query order.
    override fun findAssociatedAssets(parentDomainItemId: Long): List<DomainItemDisplayItem> {
        val didList = workDatabase.domainItemQueries.findAssociatedAssetsByParentId(parentDomainItemId).executeAsList()
            .map { DomainItemDisplayItem(it.toDomainItemData()) }
        return didList
    }

    override fun isAssetQueriesSupported(): Boolean {
          val cache = configCache.domainItemClassificationCache
          // With no current classification the key "-1" is looked up instead; a missing or
          // non-Pelnetix classification makes this return false.
          val didClassification = (
                  cache.get(GlobalState.currentClassificationId ?: "-1") as DomainItemClassification?)

        return didClassification?.isPelnetixAssetClassification() == true
    }

    // Resolves the attribute id to its form definition through two caches; null at any missing
    // step.
    override fun getFormDefinitionFromAttributeDefinitionId(attributeDefinitionId: String?): FormDefinition? {
        if (attributeDefinitionId == null) {
            warn("AttributeDefinitionId is null")
            return null
        }
        val attributeDefinition: AttributeDefinitionData? =
            (configCache.attributeDefinitionDataByIdCache.get(attributeDefinitionId) as AttributeDefinitionData?)

        return attributeDefinition?.formdefinition?.let { formId ->
            (
                    configCache.formDefinitionsCache.get(formId) as FormDefinition?)
        }
    }

    // Typed combine over six flows
    private fun <T1, T2, T3, T4, T5, T6, R> combine(
        flow: Flow<T1>,
        flow2: Flow<T2>,
        flow3: Flow<T3>,
        flow4: Flow<T4>,
        flow5: Flow<T5>,
        flow6: Flow<T6>,
        transform: suspend (T1, T2, T3, T4, T5, T6) -> R
    ): Flow<R> = combine(
        flow, flow2, flow3, flow4, flow5, flow6
    ) { args: Array<*> ->
        @Suppress("UNCHECKED_CAST")
        transform(
            args[0] as T1,
            args[1] as T2,
            args[2] as T3,
            args[3] as T4,
            args[4] as T5,
            args[5] as T6
        )
    }

    // Typed combine over seven flows
    private fun <T1, T2, T3, T4, T5, T6, T7, R> combine(
        flow: Flow<T1>,
        flow2: Flow<T2>,
        flow3: Flow<T3>,
        flow4: Flow<T4>,
        flow5: Flow<T5>,
        flow6: Flow<T6>,
        flow7: Flow<T7>,
        transform: suspend (T1, T2, T3, T4, T5, T6, T7) -> R
    ): Flow<R> = combine(
        flow,
        flow2,
        flow3,
        flow4,
        flow5,
        flow6,
        flow7
    ) { args: Array<*> ->
        @Suppress("UNCHECKED_CAST")
        transform(
            args[0] as T1,
            args[1] as T2,
            args[2] as T3,
            args[3] as T4,
            args[4] as T5,
            args[5] as T6,
            args[6] as T7
        )
    }

    // Null, or a field type not stored as JSON, becomes a JSON string or JSON null; JSON-typed
    // fields have their text parsed, so malformed text throws. Example: "5" for a text field
    // stores the string "5", while [1,2] for a JSON field stores an array.
    private fun encodeJsonMapValue(
        attributeDefinition: AttributeDefinitionData,
        value: String?
    ): JsonElement = if (value == null || !FieldType.fromString(attributeDefinition.type).isStoredAsJson()) {
        Json.encodeToJsonElement(value)
    } else {
        Json.parseToJsonElement(value)
    }

    // Chooses DbClient's getKoin implementation explicitly for this class.
    override fun getKoin(): Koin = super<DbClient>.getKoin()

    // Removes the row and every relationship in which it is the child.
    private fun deleteMarkedDomainItem(
        repository: DomainItemRepository,
        domainItem: DomainItem,
        transaction: TransactionWithoutReturn
    ) {
        repository.workDatabase.domainItemQueries.deleteById(
            domainItem.internalid
        )
        repository.workDatabase.domainItemRelationshipQueries.deleteByChildDomainItem(
            domainItem.internalid
        )
    }

    private fun logMissingDomainItemStatus(id: String, it: IllegalStateException) {
        errorLog("DomainItemRepository.getDomainItemStatusById: No DomainItemStatus found for id: $id")
    }

    // Moves the item's attachments, its GeoServices and form child drafts and its draft
    // relationships to complete, then the attachments of each form draft child collected by the
    // caller.
    private fun completeDomainItemTree(
        repository: DomainItemRepository,
        updatedDomainItem: DomainItem,
        formDraftDomainItems: List<DomainItem>,
        transaction: TransactionWithoutReturn
    ) {
        repository.workDatabase.attachmentQueries.updateDraftsToComplete(
            updatedDomainItem.internalid
        )
        repository.workDatabase.domainItemQueries.updateChildDraftsToComplete(
            "GeoServices",
            updatedDomainItem.internalid // parent id
        )
        repository.workDatabase.domainItemQueries.updateChildDraftsToComplete(
            FORMS_RELATED_ITEM_TYPE,
            updatedDomainItem.internalid // parent id
        )
        repository.workDatabase.domainItemRelationshipQueries.updateDraftsToComplete(updatedDomainItem.internalid)
        formDraftDomainItems.forEach {
            repository.workDatabase.attachmentQueries.updateDraftsToComplete(it.internalid)
        }
    }

    // Deletes the listed ids only where their status is still DRAFT.
    private fun discardDraftedAssets(
        repository: DomainItemRepository,
        draftedAssets: List<DomainItem>,
        transaction: TransactionWithoutReturn
    ) {
        with(repository.workDatabase.domainItemQueries) {
            deleteByIdsAndStatus(
                draftedAssets.map { it.internalid },
                "DRAFT"
            )
        }
    }

    // One delete statement per comment, all inside the caller's transaction.
    private fun deleteUnsyncedComments(
        unsyncedComments: List<DomainItem>,
        repository: DomainItemRepository,
        transaction: TransactionWithoutReturn
    ) {
        unsyncedComments.forEach { domainItem ->
            repository.workDatabase.domainItemQueries.deleteById(domainItem.internalid)
        }
    }

    // Relationships are written before items, each row through updateOrInsert, all inside the
    // caller's transaction.
    private fun persistItemsAndRelationships(
        relationships: List<DomainItemRelationship>,
        domainItems: List<DomainItem>,
        repository: DomainItemRepository,
        transaction: TransactionWithoutReturn
    ) {
        relationships.forEach {
            repository.workDatabase.domainItemRelationshipQueries.updateOrInsert(it)
        }
        domainItems.forEach {
            repository.workDatabase.domainItemQueries.updateOrInsert(it)
        }
    }
}
