/*
 * Loads domain values for one attribute definition by running FieldDomainValuesLoader in an async
 * child of the caller's scope and awaiting it right away.
 */
package com.welvavex.data.sync.ebuildersync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tables.forms.AttributeDefinition
import tables.forms.DomainValue

internal class ActionValuesLoader(
    private val repository: EBuilderWorkflowRepository,
    private val field: AttributeDefinition,
) {
    suspend fun CoroutineScope.load(): List<DomainValue> =
        async {
            FieldDomainValuesLoader(repository = repository, field = field).load()
        }.await()
}
