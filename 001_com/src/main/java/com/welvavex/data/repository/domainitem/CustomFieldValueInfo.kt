/*
 * Wraps a DomainValueData, exposing its description as the display text and its id as the display
 * code.
 */
package com.welvavex.data.repository.domainitem

import tables.domain.Relationship

data class CustomFieldValueInfo(
    val domainValue: DomainValueData,
    val filteredFieldValues:Map<String, Map<Any, Set<Relationship?>>>? = null
) {
    /**
     * Recomputed from domainValue on every access.
     */
    val displayValue:String get() {
        return domainValue.description
    }

    val displayCode: Any get() {
        return domainValue.id
    }
}
