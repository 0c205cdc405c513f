// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// case document requests.

package com.welvavex.kmp.pelnetix.api.models.pll.casereldocs

import kotlinx.serialization.Serializable

@Serializable
data class CaseRelDocsByCaObjectIdsApiRequest(
    val caObjectIds: List<Long>? = null,
)

@Serializable
data class CaseRelDocsDeleteApiRequest(
    val caRelDocId: Long? = null,
)

@Serializable
data class CaseRelDocsDownloadApiRequest(
    val caRelDocsId: Long? = null,
)
