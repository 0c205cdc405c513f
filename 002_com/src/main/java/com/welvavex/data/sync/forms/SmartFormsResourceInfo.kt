/*
 * Holds the three string identifiers that describe one smart forms resource.
 */
package com.welvavex.data.sync.forms

data class SmartFormsResourceInfo(
    val resourceId: String,
    val domainItemTypeId: String,
    val classificationId: String
)
