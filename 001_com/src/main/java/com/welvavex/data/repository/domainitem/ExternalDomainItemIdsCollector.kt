/*
 * Replaces each upstream list of GetCaObjectIds rows with their caObjectId values as strings, in
 * the same order, and emits that list downstream.
 */
package com.welvavex.data.repository.domainitem

import pelnetix.GetCaObjectIds

import kotlinx.coroutines.flow.FlowCollector

class ExternalDomainItemIdsCollector<T>(
    private val downstream: FlowCollector<List<String>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(
            (value as List<GetCaObjectIds>).map { it.caObjectId.toString() }
        )
    }
}
