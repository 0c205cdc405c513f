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
import kotlinx.coroutines.withContext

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

    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    override suspend fun getCaseDomainItemList(): Flow<List<DomainItemListItem>> {
        // Falls back to the global application id when the credentials have no project id, and
        // throws IllegalStateException if both are null. It is resolved once per call, so later
        // emissions keep the same fallback.
        val applicationId = checkNotNull(credentials.getProjectId() ?: GlobalState.currentApplicationId)
        // The case id list is read once, synchronously, when this is called. Later emissions of
        // the returned flow reuse this list and do not pick up new case query results.
        val caseObjectIdList = workDatabase.cWCaseQueryResultsQueries.selectAll().executeAsList()
            .map { StringUtils.getStringOrDefault(it.caObjectId) }
        // The flow re-emits when the queried tables change, and the mapping runs on IO. valueOf
        // throws if a stored status is not the exact name of a DomainItemStatus constant, which
        // fails the flow for the collector.
        return workDatabase.domainItemQueries.findByExternalDomainItemIdsAndRelatedItemTypeAlongWithNewDomainItems(caseObjectIdList, CASE_RELATED_ITEM_TYPE)
            .asFlow().mapToList(Dispatchers.IO).map { domainItems ->
                domainItems.map { domainItemForList ->
                    DomainItemListItem(
                        objectId = StringUtils.getStringOrDefault(domainItemForList.objectId),
                        objectType = StringUtils.getStringOrDefault(domainItemForList.objectType),
                        objectStatus = DomainItemStatus.valueOf(StringUtils.getStringOrDefault(domainItemForList.objectStatus)),
                        relatedItemType = StringUtils.getStringOrDefault(domainItemForList.relatedItemType),
                        relatedApplicationId = domainItemForList.relatedApplicationId ?: applicationId,
                        caseTypeId = domainItemForList.caseTypePropDataId,
                        domainItemLocation = domainItemForList.locations ?: DomainItemLocation(emptyList()),
                        objectDescription = domainItemForList.description,
                        relatedObjectDescription = domainItemForList.relatedObjectDescription ?: "",
                        relatedDomainItemClass = domainItemForList.relatedDomainItemClass,
                        recentlyAddedDomainItem = domainItemForList.recentlyAddedDomainItem,
                        unReadMessageCount = domainItemForList.unReadMessageCount.toInt(),
                    )
                }
            }
    }

    override suspend fun getApplicationWebMapIdsList(applicationId: String): List<Triple<WebMapId, PortalUrl, ClientId>> {
        // executeAsList blocks, so the query is moved onto IO.
        return withContext(Dispatchers.IO) {
            // A row that is disabled, or has no enabled flag, still yields an entry of three
            // nulls. The result therefore has one entry per config row, and callers must skip the
            // null triples.
            val webMapIds = configDatabase.application_WebMapConfigQueries.findApplicationWebMapConfigForApplicationId(applicationId)
                .executeAsList().map {
                    val webmapenabled = it.webmapenabled
                    if (webmapenabled != null && toBoolean(webmapenabled)) {
                        Triple(it.webmapid, it.portalurl, it.clientId)
                    } else {
                        Triple(null, null, null)
                    }
                }
            webMapIds
        }
    }

    override fun existsAnyRowWithCompatibleMapLayerId(): Boolean {
        // executeAsOne throws unless the query returns exactly one row. The query runs on the
        // caller's thread.
        return configDatabase.domainItemTypeMapLayerQueries.existsAnyRowWithCompatibleMapLayerId().executeAsOne()
    }

    override suspend fun loadMoreDomainItems(typeId: String, page: Int, searchInFilter: EBuilderConfigRepository.SearchInFilter, searchText: String, onComplete: (Boolean) -> Unit) {
        val organisation = globalDataRepository.queryOrganisation()
        // With no organisation or a non-eBuilder backend this returns without ever calling
        // onComplete, so callers waiting on it get no signal.
        if (organisation == null || !organisation.isEbuilderBackend()) {
            return
        }
        eBuilderWorkflowRepository.fetchWorkflowsNotInCourt(typeId, searchInFilter, page, searchText = searchText, onComplete = onComplete)
    }

    override suspend fun loadDomainItemDetailsFromServer(domainItemId: String) {
        val organization = globalDataRepository.queryOrganisation()
        // Same backend gate as loadMoreDomainItems: without an eBuilder organisation this does
        // nothing.
        if (organization == null || !organization.isEbuilderBackend()) {
            return
        }
        eBuilderWorkflowRepository.fetchWorkflowInstanceDetail(domainItemId)
    }

}
