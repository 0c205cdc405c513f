/*
 * Maps a DomainItemClassification from the tables layer onto the workflow data class, and fixes
 * the Java-facing class name of this top-level function.
 */
@file:JvmName("DomainItemClassificationDataKt")

package com.welvavex.data.repository.workflow

import tables.domain.DomainItemClassification

/**
 * Each field is copied by name with no defaults, so nulls pass through unchanged to callers.
 */
fun DomainItemClassification.toDomainItemClassificationData(): DomainItemClassificationData {
    return DomainItemClassificationData(
        alias = this.alias,
        formDefinition = this.formDefinition,
        icon = this.icon,
        id = this.id,
        manualCreationAllowed = this.manualCreationAllowed,
        pluralAlias = this.pluralAlias,
        shortCode = this.shortCode,
        version = this.version,
        domainItemTypeFilter = this.domainItemTypeFilter,
        displayCode = this.displayCode
    )
}
