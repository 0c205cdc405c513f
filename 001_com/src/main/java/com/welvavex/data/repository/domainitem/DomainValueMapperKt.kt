/*
 * Maps a stored DomainValue row to DomainValueData, copying every field and only reshaping id.
 */
@file:JvmName("DomainValueMapperKt")

package com.welvavex.data.repository.domainitem

import com.welvavex.data.ConfigDatabaseUtil
import tables.forms.DomainValue

// Converts the stored string id to the type given by keytype.
fun DomainValue.toDomainValueData(): DomainValueData {
    val domainname = domainname
    val keytype = keytype
    // An unparsable or non-string id falls back to "", not null; e.g. a Long keytype with "12a"
    // gives "".
    val id = when (keytype) {
        ConfigDatabaseUtil.KeyType.Long.typeId -> {
            (this.id as? String)?.toLongOrNull() ?: ""
        }
        // toBoolean gives false for any string except "true" in any case.
        ConfigDatabaseUtil.KeyType.Boolean.typeId -> {
            (this.id as? String)?.toBoolean() ?: ""
        }
        else -> {
            this.id
        }
    }

    val description: String = description
    val categoryvalue = categoryvalue
    val score = score
    val sortOrder = sort_order
    val active = active

    return DomainValueData(
        domainname,
        id,
        description,
        categoryvalue,
        score,
        sortOrder,
        keytype,
        active
    )
}
