/*
 * Pairs each attribute definition with its raw value and returns the resulting custom field data
 * keyed by column name.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.ChildAttributeData

fun rawValuesToCustomFieldDatas(attributes: Collection<AttributeDefinitionData>, values: ChildAttributeData): Map<String, CustomFieldData> {
    // If two definitions share a column name, associateBy keeps the later one.
    return attributes.map {
        CustomFieldData(it, values[it.columnName])
    }.associateBy { it.attributeDefinition.columnName }
}
