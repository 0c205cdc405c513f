/*
 * Copies a [DomainItemType] table row into a plain data class, renaming its snake_case columns to
 * camelCase properties; only the id and classification id are non-nullable.
 */
package com.welvavex.data.repository.workflow

import tables.workflow.DomainItemType

/**
 * Data structure containing just the domain item type data of a [tables.workflow.DomainItemType]
 */
data class DomainItemTypeData(
    val id: String,
    val description: String?,
    val initialStatusId: String?,
    val applicationId: String?,
    val childDomainItemTypeId: String?,
    val formDefinition: String?,
    val domainItemClassificationId: String,
    val internalName: String?,
    val canCreateNew: Boolean?
)

/**
 * Each field is copied unchanged, so any null column stays null in the result.
 */
fun DomainItemType.toDomainItemTypeData() = DomainItemTypeData(
    id = _id,
    description = description,
    initialStatusId = initialstatus_id,
    applicationId = application_id,
    childDomainItemTypeId = child_domain_item_type_id,
    formDefinition = formdefinition,
    domainItemClassificationId = domain_item_classification_id,
    internalName = internal_name,
    canCreateNew = can_create_new
)
