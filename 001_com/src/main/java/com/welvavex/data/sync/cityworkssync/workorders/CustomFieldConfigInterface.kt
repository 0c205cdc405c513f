/*
 * Declares custom field handling. Implementations fetch category custom fields through the
 * Pelnetix service, optionally into a temporary database. They turn those fields into form
 * attributes, build a post payload from a domain item, and name custom field columns.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import tables.DomainItem
import tables.pelnetix.CWCustomField
import tables.domain.Relationship

interface CustomFieldConfigInterface {
    suspend fun fetchCustomFields(
        pelnetixService: PelnetixServiceInterface,
        categoriesIds: Map<Int, String>,
        deleteExistingCustomFields: Boolean,
        tempDb: Boolean = false
    ): List<CategoryCustField>

    suspend fun fetchAndPersistCustomFieldAttributes(
        pelnetixService: PelnetixServiceInterface,
        tempDb: Boolean = false
    ): List<CategoryCustField>

    /**
     * Returns relationships for the form together with attribute definitions keyed by string. The
     * category definition may be null.
     */
    fun createCustomFieldAttributes(
        formDefinitionId: String,
        displayGroupId: String,
        customFieldCategoryAttributeDefinition: AttributeDefinitionData?,
        customFields: List<CategoryCustField>
    ): Pair<List<Relationship>, Map<String, AttributeDefinitionData>>

    fun makePostCustomFieldPayload(
        domainItem: DomainItem,
        custFieldCatId: Long?
    ): Map<CWCustomField, String>

    fun getCustomFieldColumnName(customFieldId: Long?, name: String): String
}
