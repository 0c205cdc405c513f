/*
 * Reads from the config database every domain value whose domain name equals the field's column
 * name, giving an empty list when none match.
 */
package com.welvavex.data.sync.ebuildersync

import tables.forms.AttributeDefinition
import tables.forms.DomainValue

internal class FieldDomainValuesLoader(
    private val repository: EBuilderWorkflowRepository,
    private val field: AttributeDefinition,
) {
    fun load(): List<DomainValue> {
        val query = repository.configDatabase.domainValueQueries
            .getDomainValuesByDomainName(field.columnName)
        return query.executeAsList()
    }
}
