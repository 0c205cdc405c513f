/*
 * Holds one domain value row; id is Any because its type follows keytype.
 */
package com.welvavex.data.repository.domainitem

data class DomainValueData(
    val domainname: String,
    val id: Any,
    val description: String,
    val categoryvalue: String? = null,
    val score: Double? = null,
    val sort_order: Long? = null,
    val keytype: Long,
    val active: Long = 1
)
