package com.welvavex.data

import tables.workflow.DomainItemType

// Creates a DomainItemType with null defaults for the optional columns
fun createDomainItemType(
    _id: String,
    description: String? = null,
    initialstatus_id: String? = null,
    application_id: String? = null,
    child_domain_item_type_id: String? = null,
    formdefinition: String? = null,
    domain_item_classification_id: String,
    internal_name: String? = null,
    can_create_new: Boolean? = null,
    createInfoLastSync: Long? = null,
): DomainItemType = DomainItemType(
    _id,
    description,
    initialstatus_id,
    application_id,
    child_domain_item_type_id,
    formdefinition,
    domain_item_classification_id,
    internal_name,
    can_create_new,
    createInfoLastSync
)
