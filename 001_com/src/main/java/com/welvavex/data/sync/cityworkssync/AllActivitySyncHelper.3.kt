package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clears the locally stored work activity for one saved Pelnetix query. The query type recorded
 * with its stored results decides which result table, endpoint and deletion steps apply.
 */
class AllActivitySyncHelper : AllActivitySyncHelperInterface, DbClient {

    /**
     * Runs on Dispatchers.IO. A queryId with no stored result rows is a no-op: nothing is deleted
     * and the saved query is not updated.
     */
    override suspend fun clearWorkActivityForQueryId(queryId: Int) {
        withContext(Dispatchers.IO) {
            val pelnetixQueryResults = workDatabase.getCWQueryResultsQueries()
                .findByQueryId(queryId.toLong()).executeAsList()
            if (pelnetixQueryResults.isNotEmpty()) {
                // The type is read from the first result row only, so every row for a queryId is
                // expected to carry the same type.
                val queryType = pelnetixQueryResults[0].queryType
                info("Clearing work activity for queryId $queryId")
                // The branches compare exact strings and are independent ifs. A type matching none
                // of them deletes nothing and leaves the saved query unchanged.
                if (queryType == "Case Object") {
                    val casesToBeDeletedList = workDatabase.getCWCaseQueryResultsQueries()
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val casesIdList =
                        casesToBeDeletedList.map { casesToBeDeleted -> (casesToBeDeleted.caObjectId).toString() }
                    debug("Deleting Cases: $casesIdList")
                    // Domain items are matched on both external id and this base URL. An item with
                    // the same external id under another endpoint is not picked up.
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/PLL/Case/ByIds"
                    // This lookup runs before the transaction opens, so its result is fixed before
                    // any row is deleted.
                    val parentDomainItemsList: List<Long> =
                        workDatabase.getDomainItemQueries()
                            .findIdsByExternalDomainItemIdsAndBaseURL(
                                casesIdList,
                                baseURL
                            )
                            .executeAsList()
                    // SQLDelight rolls the whole block back if any step throws. The deletes and
                    // the saved-query update therefore commit together or not at all.
                    workDatabase.transaction {
                        val domainItemChildExternalIdList =
                            workDatabase.getDomainItemQueries().getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemsList
                            ).executeAsList().mapNotNull {
                                // Children with a null externalid are dropped. A non-numeric
                                // externalid makes toLong throw, which rolls the transaction back.
                                it.externalid?.toLong()
                            }
                        // This reads the case result rows for this queryId, so it has to run
                        // before deleteByQueryId below removes them.
                        val stringIds = workDatabase.getCWCaseQueryResultsQueries().getByCaObjectIdIn(
                            domainItemChildExternalIdList, queryId.toLong()
                        ).executeAsList().map {
                            it.caObjectId.toString()
                        }
                        // The case object ids are mapped back to internal domain item ids, which
                        // is the form deletePelnetixDomainItemByParent takes.
                        val domainItemIds = workDatabase.getDomainItemQueries().getInternalIdsByExternalIds(
                            stringIds
                        ).executeAsList()
                        // For each parent, the child rows are handled before deleteDomainItemTree
                        // removes the parent's tree.
                        parentDomainItemsList.forEach { domainItemId ->
                            workDatabase.getDomainItemQueries()
                                .deletePelnetixDomainItemByParent(
                                    domainItemId,
                                    domainItemIds
                                )
                            WorkDatabaseUtil.deleteDomainItemTree(
                                workDatabase,
                                domainItemId,
                                Status.COMPLETE
                            )
                        }
                        // The result rows are removed only after every lookup that reads them
                        // inside this transaction.
                        workDatabase.getCWCaseQueryResultsQueries().deleteByQueryId(queryId.toLong())
                        // Runs inside the same transaction, so the saved query is only updated if
                        // all the deletes above succeed.
                        workDatabase.getCWSavedQueriesQueries().update(0L, queryId.toLong())
                    }
                }
                // Same steps as the case object branch, using the case task result table and the
                // CaseTask endpoint.
                if (queryType == "Case Task") {
                    val caTasksToBeDeletedList = workDatabase.getCWCaseTaskQueryResultsQueries()
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val caTasksIdList =
                        caTasksToBeDeletedList.map { casesToBeDeleted -> (casesToBeDeleted.caTaskId).toString() }
                    debug("Deleting Case Tasks: $caTasksIdList")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/PLL/CaseTask/ByIds"
                    val parentDomainItemsList: List<Long> =
                        workDatabase.getDomainItemQueries()
                            .findIdsByExternalDomainItemIdsAndBaseURL(
                                caTasksIdList,
                                baseURL
                            )
                            .executeAsList()
                    workDatabase.transaction {
                        val domainItemChildExternalIdList =
                            workDatabase.getDomainItemQueries().getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemsList
                            ).executeAsList().mapNotNull {
                                it.externalid?.toLong()
                            }
                        // Must run before the case task rows for this queryId are deleted further
                        // down.
                        val stringIds = workDatabase.getCWCaseTaskQueryResultsQueries().getByCaTaskIdIn(
                            domainItemChildExternalIdList, queryId.toLong()
                        ).executeAsList().map {
                            it.caTaskId.toString()
                        }
                        val domainItemIds = workDatabase.getDomainItemQueries().getInternalIdsByExternalIds(
                            stringIds
                        ).executeAsList()
                        parentDomainItemsList.forEach { domainItemId ->
                            workDatabase.getDomainItemQueries()
                                .deletePelnetixDomainItemByParent(
                                    domainItemId,
                                    domainItemIds
                                )
                            WorkDatabaseUtil.deleteDomainItemTree(
                                workDatabase,
                                domainItemId,
                                Status.COMPLETE
                            )
                        }
                        workDatabase.getCWCaseTaskQueryResultsQueries().deleteByQueryId(queryId.toLong())
                        workDatabase.getCWSavedQueriesQueries().update(0L, queryId.toLong())
                    }
                }
                // Same steps as the case object branch, using the case violation result table and
                // the CaseViolations endpoint.
                if (queryType == "Case Violations") {
                    val caViolationToBeDeletedList = workDatabase.getCWCaseViolationQueryResultsQueries()
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val caViolationIdList =
                        caViolationToBeDeletedList.map { casesToBeDeleted -> (casesToBeDeleted.caViolationId).toString() }
                    debug("Deleting Case Violations $caViolationIdList")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/PLL/CaseViolations/ByIds"
                    val parentDomainItemsList: List<Long> =
                        workDatabase.getDomainItemQueries()
                            .findIdsByExternalDomainItemIdsAndBaseURL(
                                caViolationIdList,
                                baseURL
                            )
                            .executeAsList()
                    workDatabase.transaction {
                        val domainItemChildExternalIdList =
                            workDatabase.getDomainItemQueries().getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemsList
                            ).executeAsList().mapNotNull {
                                it.externalid?.toLong()
                            }
                        // Must run before the violation rows for this queryId are deleted further
                        // down.
                        val stringIds = workDatabase.getCWCaseViolationQueryResultsQueries().getByViolationIdIn(
                            domainItemChildExternalIdList, queryId.toLong()
                        ).executeAsList().map {
                            it.caViolationId.toString()
                        }
                        val domainItemIds = workDatabase.getDomainItemQueries().getInternalIdsByExternalIds(
                            stringIds
                        ).executeAsList()
                        parentDomainItemsList.forEach { domainItemId ->
                            workDatabase.getDomainItemQueries()
                                .deletePelnetixDomainItemByParent(
                                    domainItemId,
                                    domainItemIds
                                )
                            WorkDatabaseUtil.deleteDomainItemTree(
                                workDatabase,
                                domainItemId,
                                Status.COMPLETE
                            )
                        }
                        workDatabase.getCWCaseViolationQueryResultsQueries().deleteByQueryId(queryId.toLong())
                        workDatabase.getCWSavedQueriesQueries().update(0L, queryId.toLong())
                    }
                }
                // Same steps as the case branches, using the inspection result table and the
                // Inspection endpoint.
                if (queryType == "Inspection") {
                    val inspectionsToBeDeleted = workDatabase.getCWInspectionQueryResultsQueries()
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val inspectionIds = inspectionsToBeDeleted.map { it.inspectionId.toString() }
                    debug("Deleting inspections $inspectionIds")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/Inspection/ByIds"

                    val parentDomainItemsIds = workDatabase.getDomainItemQueries()
                        .findIdsByExternalDomainItemIdsAndBaseURL(inspectionIds, baseURL)
                        .executeAsList()
                    workDatabase.transaction {
                        val parentExternalIdsToBeDeleted =
                            workDatabase.getDomainItemQueries().getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemsIds
                            ).executeAsList().mapNotNull { it.externalid?.toLong() }

                        // Reads inspection rows for this queryId, so it precedes deleteByQueryId
                        // in the same transaction.
                        val shouldNotBeDeletedExternalIds =

                            workDatabase.getCWInspectionQueryResultsQueries()
                                .getByInspectionIdIn(
                                    parentExternalIdsToBeDeleted,
                                    queryId.toLong()
                                ).executeAsList()
                                .map { it.inspectionId.toString() }

                        // Each of these internal ids is passed with every parent to
                        // deletePelnetixDomainItemByParent.
                        val shouldNotBeDeletedInternalIds =
                            workDatabase.getDomainItemQueries()
                                .getInternalIdsByExternalIds(shouldNotBeDeletedExternalIds)
                                .executeAsList()

                        parentDomainItemsIds.forEach { parentId ->
                            workDatabase.getDomainItemQueries().deletePelnetixDomainItemByParent(
                                parentId,
                                shouldNotBeDeletedInternalIds
                            )
                            WorkDatabaseUtil.deleteDomainItemTree(workDatabase, parentId, Status.COMPLETE)
                        }
                        workDatabase.getCWInspectionQueryResultsQueries().deleteByQueryId(queryId.toLong())
                        workDatabase.getCWSavedQueriesQueries().update(0L, queryId.toLong())
                    }
                }
                // Unlike the case and inspection branches, this branch does not call
                // deletePelnetixDomainItemByParent. It only calls deleteDomainItemTree.
                if (queryType == "Work Order") {
                    val workordersToBeDeleted = workDatabase.getCWWorkOrderQueryResultsQueries()
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val workorderIds = workordersToBeDeleted.map { it.workOrderSid.toString() }
                    debug("Deleting workorders $workorderIds")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/WorkOrder/ByIds"

                    val parentDomainItemIds = workDatabase.getDomainItemQueries()
                        .findIdsByExternalDomainItemIdsAndBaseURL(workorderIds, baseURL)
                        .executeAsList()
                    workDatabase.transaction {
                        val parentExternalIdsToBeDeleted =
                            workDatabase.getDomainItemQueries().getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemIds
                            ).executeAsList().mapNotNull { it.externalid?.toLong() }

                        // Reads work order rows for this queryId, so it has to run before they are
                        // deleted.
                        val shouldNotBeDeletedExternalIds =

                            workDatabase.getCWWorkOrderQueryResultsQueries()
                                .getByWorkOrderIdNotIn(
                                    parentExternalIdsToBeDeleted,
                                    queryId.toLong()
                                )
                                .executeAsList()
                                .map { it.workOrderSid.toString() }

                        val shouldNotBeDeletedInternalIds =
                            workDatabase.getDomainItemQueries()
                                .getInternalIdsByExternalIds(shouldNotBeDeletedExternalIds)
                                .executeAsList()

                        shouldNotBeDeletedInternalIds.forEach { parentId ->
                            WorkDatabaseUtil.deleteDomainItemTree(workDatabase, parentId, Status.COMPLETE)
                        }
                        // Removed after the lookup above, which depends on these rows.
                        workDatabase.getCWWorkOrderQueryResultsQueries().deleteByQueryId(queryId.toLong())
                        workDatabase.getCWSavedQueriesQueries().update(0L, queryId.toLong())
                    }
                }
                // Same shape as the work order branch, reading from the service request result
                // table.
                if (queryType == "Service Request") {
                    val serviceRequestsToBeDeleted = workDatabase.getCWServiceRequestQueryResultsQueries()
                        .findByQueryId(queryId.toLong()).executeAsList()
                    val serviceRequestsIds = serviceRequestsToBeDeleted.map { it.requestId.toString() }
                    debug("Deleting workorders $serviceRequestsIds")
                    val baseURL = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/WorkOrder/ByIds"

                    val parentDomainItemIds = workDatabase.getDomainItemQueries()
                        .findIdsByExternalDomainItemIdsAndBaseURL(serviceRequestsIds, baseURL)
                        .executeAsList()
                    workDatabase.transaction {
                        val parentExternalIdsToBeDeleted =
                            workDatabase.getDomainItemQueries().getChildExternalIdsByParentDomainItemIds(
                                parentDomainItemIds
                            ).executeAsList().mapNotNull { it.externalid?.toLong() }

                        // Reads service request rows for this queryId, so it has to run before
                        // they are deleted.
                        val shouldNotBeDeletedExternalIds =

                            workDatabase.getCWServiceRequestQueryResultsQueries()
                                .getByServiceRequestIdNotIn(
                                    parentExternalIdsToBeDeleted,
                                    queryId.toLong()
                                )
                                .executeAsList()
                                .map { it.requestId.toString() }

                        val shouldNotBeDeletedInternalIds =
                            workDatabase.getDomainItemQueries()
                                .getInternalIdsByExternalIds(shouldNotBeDeletedExternalIds)
                                .executeAsList()

                        shouldNotBeDeletedInternalIds.forEach { parentId ->
                            WorkDatabaseUtil.deleteDomainItemTree(workDatabase, parentId, Status.COMPLETE)
                        }
                        // Removed after the lookup above, which depends on these rows.
                        workDatabase.getCWServiceRequestQueryResultsQueries().deleteByQueryId(queryId.toLong())
                        workDatabase.getCWSavedQueriesQueries().update(0L, queryId.toLong())
                    }
                }
            }
        }
    }

}
