package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import tables.DomainItem

class AllActivitySyncHelper : AllActivitySyncHelperInterface, DbClient {
    /**
     * Fetch and persist Case with their child items
     * @param pelnetixService pelnetixService
     * @param caObjectIds case object Ids
     * @param userId user Id
     * @param employeeSid employee Sid
     * @param queryId query Id. Records no longer returned are deleted from the CWCaseQueryResults table only when it is not null.
     * @return List of DomainItem
     */
    override suspend fun fetchAndPersistCases(
        pelnetixService: PelnetixServiceInterface,
        caObjectIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem> {
        val ret: MutableList<DomainItem> = mutableListOf()
        // Empty input returns at once, with no service calls and no deletions.
        if (caObjectIds.isEmpty()) {
            return ret
        }
        // Cases
        info("-- Cases --")
        val caObjectList = pelnetixService.fetchCaseObjects(caObjectIds).value ?: emptyList()
        caObjectList.forEach {
            debug("${it.caObjectId}, ${it.caseNumber}, ${it.caseName}, ${it.statusCode}")
        }
        info("")

        /***************** Delete records that are no longer in the caObjectItems ******************/
        if (queryId != null) {
            // Ids requested but not returned are removed from this query's results. For example,
            // requesting [1, 2, 3] and getting back [1, 3] deletes [2]. A null fetch result counts
            // as empty, so every requested id is deleted.
            val caObjectIdsToBeDeletedList = caObjectIds - caObjectList.map { it.caObjectId }.toSet()
            getWorkDatabase().cWCaseQueryResultsQueries.deleteByQueryIdAndCaObjectId(queryId.toLong(), caObjectIdsToBeDeletedList)
        }

        // Case Objects' addresses
        info("-- Case Address --")
        val caseAddressList = pelnetixService.fetchCaseAddress(caObjectIds).value ?: emptyList()
        // Case Objects' comments
        info("-- Case Comments --")
        val caseCommentList = pelnetixService.fetchCaseComments(caObjectIds).value ?: emptyList()

        info("Persist Case...")
        ret.addAll(persistCases(userId, caObjectList,caseCommentList, queryId))
        info("Persist Case Addresses")
        // Runs after persistCases so the child items are persisted against the cases already
        // collected in ret.
        persistCaseChildItems(ret, caseAddressList, userId, queryId)
        return ret
    }

}
