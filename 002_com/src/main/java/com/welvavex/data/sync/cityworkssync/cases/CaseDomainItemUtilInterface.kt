/*
 * Declares the contract for turning case-related API models into local DomainItem rows and
 * managing those rows, in three parallel groups: cases, case tasks and case violations. Each group
 * has a list of attribute column names, a way to read all stored items, a converter from API
 * models and a removal step keyed by Long ids. Case addresses are the exception: their converter
 * returns nothing and takes the case DomainItems as parents, so those items must be built first.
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
    fun getCaseAttributeColumns(): List<String>
    fun getCaseTaskAttributeColumns(): List<String>
    fun getCaseViolationAttributeColumns(): List<String>
    fun findAllCases(): List<DomainItem>
    fun findAllCaseTasks(): List<DomainItem>
    fun findAllCaseViolations(): List<DomainItem>
    /**
     * The comment map comes in apart from the case models, keyed and valued by String, and queryId
     * may be null.
     */
    fun convertCasesToDomainItems(
        caseList: List<CaObjectItemBase>,
        commentMap: Map<String, String>,
        queryId: Int?,
        relatedBaseUrl: String,
        userId: String
    ): List<DomainItem>

    fun convertCaseAddressesToAssociatedAssets(
        caseAddressList: List<CaAddressItemBase>,
        parentDomainItemList: List<DomainItem>,
        queryId: Int?,
        userId: String
    )

    /**
     * Seven separate API lists, from corrections through to task results, feed a single list of
     * case task items.
     */
    fun convertCaseTasksToDomainItems(
        caseCorrectionList: List<CaCorrectionsItemBase>,
        caseCorrCommentList: List<CaCorrCommentsItem>,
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
        userId: String,
    ): List<DomainItem>

    fun validateAndRemoveCases(caObjectIdList: List<Long>)
    fun validateAndRemoveCaseTasks(caTaskIdList: List<Long>)
    fun validateAndRemoveCaseViolations(caViolationIdList: List<Long>)
}
