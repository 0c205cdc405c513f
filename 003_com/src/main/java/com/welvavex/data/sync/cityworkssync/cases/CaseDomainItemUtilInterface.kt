/*
 * Declares how case, task and violation records become DomainItem rows, and how those rows are
 * read back and pruned. Each conversion takes the source lists along with a nullable queryId and a
 * userId. Task conversion joins seven separate lists and one map of task comments into a single
 * result list. Address conversion returns nothing, so its outcome can only be a side effect tied
 * to the parent items passed in. The find, validate-and-remove and attribute-column methods each
 * come in a case, task and violation form.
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
import com.welvavex.kmp.pelnetix.api.models.pll.CaseCommentRecord
import tables.DomainItem

interface CaseDomainItemUtilInterface {

    /**
     * Case comments arrive grouped in a map keyed by String rather than as a flat list.
     */
    fun convertCasesToDomainItems(
        caseList: List<CaObjectItemBase>,
        commentMap: Map<String, List<CaseCommentRecord>>,
        queryId: Int?, relatedBaseUrl: String, userId: String): List<DomainItem>

    /**
     * The parent list should hold the case items the addresses belong to, since nothing is
     * returned to link them afterwards.
     */
    fun convertCaseAddressesToAssociatedAssets(
        caseAddressList: List<CaAddressItemBase>,
        parentDomainItemList: List<DomainItem>,
        queryId: Int?, userId: String)
    fun convertCaseTasksToDomainItems(
        caseCorrectionList: List<CaCorrectionsItemBase>,
        caseCorrCommentList: List<CaCorrCommentsItem>,
        caseCorrStatusList: List<CaCorrStatusItemBase>,
        caseInspectionRequestList: List<CaInspectionRequestItemBase>,
        caseTaskList: List<CaTaskItem>,
        caseTaskCommentMap: Map<String, List<CaTaskCommentsItemBase>>,
        caseTaskResultList: List<CaTaskResultsItem>,
        queryId: Int?, userId: String): List<DomainItem>
    fun convertCaseViolationsToDomainItems(
        caseViolationList: List<CaViolationsItem>,
        queryId: Int?, userId: String
    ): List<DomainItem>


    fun findAllCases(): List<DomainItem>
    /**
     * Only the case form needs an employeeSid; the task and violation forms take ids alone.
     */
    fun validateAndRemoveCases(
        caObjectIdList: List<Long>,
        employeeSid: Int
    )

    fun validateAndRemoveCaseTasks(caTaskIdList: List<Long>)

    fun validateAndRemoveCaseViolations(caViolationIdList: List<Long>)

    fun findAllCaseTasks(): List<DomainItem>
    fun findAllCaseViolations(): List<DomainItem>


    /**
     * Each kind of record has its own list of column names.
     */
    fun getCaseAttributeColumns(): List<String>
    fun getCaseTaskAttributeColumns(): List<String>
    fun getCaseViolationAttributeColumns(): List<String>

}
