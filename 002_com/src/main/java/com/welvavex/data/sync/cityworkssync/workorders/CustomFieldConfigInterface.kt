/*
 * Declares the contract for custom field sync against the Pelnetix service. It covers fetching
 * category custom fields and storing them, optionally in a temporary database. It also turns those
 * fields into attribute definitions and relationships for a form, names their columns, and builds
 * a post payload from a domain item.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import tables.DomainItem
import tables.pelnetix.CWCustomField
import tables.domain.Relationship
import tables.forms.AttributeDefinition

interface CustomFieldConfigInterface {

    suspend fun fetchAndPersistCustomFieldAttributes(
        pelnetixService: PelnetixServiceInterface,
        tempDb: Boolean = false,
    ): List<CategoryCustField>

    suspend fun fetchCustomFields(
        pelnetixService: PelnetixServiceInterface,
        categoriesIds: Map<Int, String>,
        deleteExistingCustomFields: Boolean,
        tempDb: Boolean = false,
    ): List<CategoryCustField>


    /**
     * The result pairs the relationship rows with attribute definition data keyed by string, built
     * from the given custom fields and existing definitions.
     */
    fun createCustomFieldAttributes(
        attributeDefinitions: Map<String, AttributeDefinition>,
        formDefinitionId: String,
        displayGroupId: String,
        customFieldCategoryAttributeDefinition: AttributeDefinitionData?,
        customFields: List<CategoryCustField>,
    ): Pair<List<Relationship>, Map<String, AttributeDefinitionData>>

    fun getCustomFieldColumnName(customFieldId: Long?, name: String): String

    /**
     * The returned map keys each CWCustomField to its string value for the domain item.
     */
    fun makePostCustomFieldPayload(domainItem: DomainItem, custFieldCatId: Long?): Map<CWCustomField, String>

}
