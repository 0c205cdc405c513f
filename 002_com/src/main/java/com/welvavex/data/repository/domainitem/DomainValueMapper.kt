/*
 * Converts a DomainValue into DomainValueData, copying the other fields directly, while keytype
 * decides id: Long keys parse to Long, Boolean keys become Boolean (anything but "true", ignoring
 * case, gives false), and other keys pass through.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.ConfigDatabaseUtil

import tables.forms.DomainValue

fun DomainValue.toDomainValueData(): DomainValueData {
    return DomainValueData (
        domainname = domainname,
        id = with(keytype) {
            when {
                this == ConfigDatabaseUtil.KeyType.Long.typeId.toLong() -> id?.toLongOrNull() ?: ""
                this == ConfigDatabaseUtil.KeyType.Boolean.typeId.toLong() -> id?.toBoolean() ?: ""
                else -> id
            }
        },
        description = description,
        categoryvalue = categoryvalue,
        score = score,
        sort_order = sort_order,
        keytype = keytype,
        active = active,
        values_json = values_json
    )
}
