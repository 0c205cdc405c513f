package com.welvavex.data.repository.domainitem

/**
 * Pair id with keytype to know which of String, Long or Boolean it holds.
 */
data class DomainValueData (
    val domainname: String,
    val id: Any, // Any to hold a String, Long or Boolean key
    val description: String,
    val categoryvalue: String? = null,
    val score: Double? = null,
    val sort_order: Long? = null,
    val keytype: Long,
    val active: Long = 1,
    val values_json: ValuesJson? = null,
)
