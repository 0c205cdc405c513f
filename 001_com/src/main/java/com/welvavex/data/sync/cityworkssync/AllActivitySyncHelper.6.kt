package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.util.iso8601TimestampToLocalDateTimeString
import com.welvavex.data.sync.cityworkssync.cases.CaseDomainItemUtilInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaseCommentRecord
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import tables.DomainItem

class AllActivitySyncHelper(private val caseDomainItemUtil: CaseDomainItemUtilInterface): AllActivitySyncHelperInterface, DbClient {

    private fun persistCases(
        userId: String,
        caObjects: List<CaObjectItemBase>,
        caseCommentList: List<CaseCommentRecord>,
        queryId: Int?
    ): List<DomainItem> {
        val relatedBaseUrl = UnityApiConfiguration.pelnetixBaseURL + "Services/PLL/Case/ByIds"
        // groupBy keeps the input order within each activity, so comments are joined in list
        // order.
        val caseCommentMap = caseCommentList.groupBy { it.activityId }
        val formattedCommentsMap: MutableMap<String, String> = mutableMapOf()

        // Joins the non-empty comments of each activity into one text, each with author and local creation time
        caseCommentMap.forEach { (activityId, commentRecordList) ->
            var formattedComments = ""
            if (commentRecordList.isNotEmpty()) {
                commentRecordList.forEachIndexed { index, commentRecord ->
                    val commentsString = commentRecord.comments ?: ""

                    if (commentsString.isNotEmpty()) {
                        // The separator follows the record's position in the list, not how many
                        // comments were already added, so the text starts with a newline when
                        // earlier records had empty comments.
                        val newLine = if (index == 0) "" else "\n"
                        val authorName = commentRecord.authorName
                        val dateCreated = commentRecord.dateCreated
                        // A missing creation date prints as the text "null". Two records, "a" then
                        // "b", give "By A : t1\na\n\nBy B : t2\nb\n".
                        formattedComments += newLine + "By " + authorName + " : " + dateCreated?.iso8601TimestampToLocalDateTimeString() + "\n" + commentsString + "\n"
                    }
                }
                // Activities whose comments are all empty still get an entry, with empty text.
                formattedCommentsMap[activityId.toString()] = formattedComments
            }
        }
        formattedCommentsMap.forEach { debug("Id- ${it.key}, Comment - ${it.value}") }
        info("")

        val convertedDomainItems =
            caseDomainItemUtil.convertCasesToDomainItems(
                caObjects,
                formattedCommentsMap,
                queryId,
                relatedBaseUrl,
                userId
            )

        val externalIdToInternalIdMap = mutableMapOf<Long, String>()

        convertedDomainItems.forEach { domainItem ->
            externalIdToInternalIdMap[ValueUtils.getLongOrDefault(domainItem.externalid)] = domainItem.internalid
           getWorkDatabase().domainItemQueries.updateOrInsert(domainItem)

        }

        // The stored items are returned so the caller can use them as parents for
        // persistCaseChildItems.
        return convertedDomainItems
    }

    private fun persistCaseChildItems(
        parentDomainItems: List<DomainItem>,
        caseAddressList: List<CaAddressItemBase>,
        userId: String,
        queryId: Int?
    ) {
        caseDomainItemUtil.convertCaseAddressesToAssociatedAssets(
            caseAddressList,
            parentDomainItems,
            queryId,
            userId
        )
    }
}
