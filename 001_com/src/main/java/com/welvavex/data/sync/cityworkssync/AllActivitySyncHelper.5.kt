package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.info
import tables.DomainItem

class AllActivitySyncHelper(
    private val caseDomainItemUtil: CaseDomainItemUtilInterface,
) : AllActivitySyncHelperInterface,
    DbClient {
    /**
     * Makes no service call when no ids are given and returns an empty list.
     */
    override suspend fun fetchAndPersistCaseViolations(
        pelnetixService: PelnetixServiceInterface,
        caViolationIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?,
    ): List<DomainItem> {
        val ret = mutableListOf<DomainItem>()

        info("Persist Case Violations")
        if (caViolationIds.isEmpty()) {
            // Skip if no IDs have been passed in
            return ret
        }

        val caseViolationList = pelnetixService.fetchCaseViolations(caViolationIds).value ?: emptyList()
        ret += caseDomainItemUtil.convertCaseViolationsToDomainItems(caseViolationList, queryId, userId)

        return ret
    }

    override suspend fun fetchAndPersistCaseTasks(
        pelnetixService: PelnetixServiceInterface,
        caTaskIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?,
    ): List<DomainItem> {
        val ret = mutableListOf<DomainItem>()
        if (caTaskIds.isEmpty()) {
            // Skip if no IDs have been passed in
            return ret
        }

        info("Persist Case Tasks")
        // A response with a null value counts as an empty list, so conversion still runs with
        // whatever the other fetches returned.
        val caseTaskList = pelnetixService.fetchCaseTasks(caTaskIds).value ?: emptyList()
        info("Persist Case Task Comments")
        val caseTaskCommentList = pelnetixService.fetchCaseTaskComments(caTaskIds).value ?: emptyList()
        info("Persist Case Task Results")
        val caseTaskResultList = pelnetixService.fetchCaseTaskResults(caTaskIds).value ?: emptyList()
        info("Persist Case Corrections")
        val caseCorrectionList = pelnetixService.fetchCaseCorrections(caTaskIds).value ?: emptyList()
        // Get the correction ids to fetch corresponding CaseCorrecStatus results
        val caCorrectionIdList = caseCorrectionList.map { it.caCorrectionsId ?: 0L }
        info("Persist Case CorrStatus")
        // Corrections with a null id are mapped to 0L and kept, so any non-empty correction list
        // always leads to a status fetch.
        val caseCorrStatusList = if (caCorrectionIdList.isEmpty()) {
            emptyList()
        } else {
            pelnetixService.fetchCaseCorrStatus(caCorrectionIdList).value ?: emptyList()
        }
        // Get the distinct non-zero case object ids from case tasks to fetch corresponding CaseInspectionRequest details
        val caObjectIdList = caseTaskList.map { ValueUtils.getLongOrDefault(it.caObjectId) }.filter { it != 0L }.distinct()
        info("Persist Case Inspection Request")
        // Only distinct non-zero object ids are requested. If none remain, the fetch is skipped
        // and the converter gets an empty list.
        val caseInspectionRequestList = if (caObjectIdList.isEmpty()) {
            emptyList()
        } else {
            pelnetixService.fetchCaseInspectionRequest(caObjectIdList).value ?: emptyList()
        }

        // The status and inspection-request lookups use ids taken from the correction and task
        // results, so those lists must be fetched first.
        ret += caseDomainItemUtil.convertCaseTasksToDomainItems(
            caCorrectionsItemList = caseCorrectionList,
            caCorrectionsStatusItemList = caseCorrStatusList,
            caseInspectionRequestItem = caseInspectionRequestList,
            caTaskItemList = caseTaskList,
            caTaskCommentItemList = caseTaskCommentList,
            caTaskResultItemList = caseTaskResultList,
            queryId = queryId,
            userId = userId,
        )

        return ret
    }

}
