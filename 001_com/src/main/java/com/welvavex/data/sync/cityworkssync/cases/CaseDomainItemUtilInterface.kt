/*
 * Declares the case domain item operations over three kinds of records: cases, case tasks and case
 * violations. For each kind it can find the stored DomainItems, convert API models into
 * DomainItems, remove records by a list of Long ids, and list attribute column names. The
 * converters take a nullable queryId and a userId along with the model lists.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrCommentsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrStatusItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrectionsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskResultsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import tables.DomainItem

interface CaseDomainItemUtilInterface {
    fun findAllCases(): List<DomainItem>
    fun findAllCaseTasks(): List<DomainItem>
    fun findAllCaseViolations(): List<DomainItem>

    /**
     * Returns case DomainItems, which have the right type to pass as parentDomainItemList to
     * convertCaseAddressesToAssociatedAssets.
     */
    fun convertCasesToDomainItems(
        caseList: List<CaObjectItemBase>,
        commentMap: Map<String, String>,
        queryId: Int?,
        relatedBaseUrl: String,
        userId: String
    ): List<DomainItem>

    /**
     * Unlike the other converters it returns Unit, so its results come from side effects rather
     * than a returned list.
     */
    fun convertCaseAddressesToAssociatedAssets(
        caseAddressList: List<CaAddressItemBase>,
        parentDomainItemList: List<DomainItem>,
        queryId: Int?,
        userId: String
    )

    /**
     * Merges corrections, correction statuses, inspection requests, tasks, task comments and task
     * results into one list of DomainItems. caseCorrCommentList is the only parameter with a
     * default, an empty list, so callers may omit it.
     */
    fun convertCaseTasksToDomainItems(
        caseCorrectionList: List<CaCorrectionsItemBase>,
        caseCorrCommentList: List<CaCorrCommentsItem> = emptyList(),
        caseCorrStatusList: List<CaCorrStatusItemBase>,
        caseInspectionRequestList: List<CaInspectionRequestItemBase>,
        caseTaskList: List<CaTaskItem>,
        caseTaskCommentList: List<CaTaskCommentsItemBase>,
        caseTaskResultList: List<CaTaskResultsItem>,
        queryId: Int?,
        userId: String
    ): List<DomainItem>

    fun convertCaseViolationsToDomainItems(
        caseViolationList: List<CaViolationsItem>,
        queryId: Int?,
        userId: String
    ): List<DomainItem>

    /**
     * Each validateAndRemove method takes Long ids, whereas the query ids in the converters are
     * nullable Int.
     */
    fun validateAndRemoveCases(caObjectIdList: List<Long>)

    fun validateAndRemoveCaseTasks(caTaskIdList: List<Long>)

    fun validateAndRemoveCaseViolations(caViolationIdList: List<Long>)

    fun getCaseAttributeColumns(): List<String>
    fun getCaseTaskAttributeColumns(): List<String>
    fun getCaseViolationAttributeColumns(): List<String>
}
