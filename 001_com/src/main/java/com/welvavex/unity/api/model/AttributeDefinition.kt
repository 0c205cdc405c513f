/*
 * Holds one attribute definition as a kotlinx-serializable data class, with defaults so that
 * fields missing from the input fall back to empty, false, zero, true or null. Equality and
 * hashing are overridden to depend on formDefinition alone.
 */
package com.welvavex.unity.api.model

import com.welvavex.unity.api.JsonAsStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AttributeDefinition (
    var childIds: List<Long> = emptyList(),
    var id: Long,
    var columnName: String? = null,
    var mandatory: Boolean = false,
    var length: Long = 0,
    var scoringEnabled: Boolean? = false,
    var expressionEnabled: Boolean? = false,
    var aliasName: String? = null,
    var type: String? = null,
    var editable: Boolean? = false,
    var editableInEditMode: Boolean? = false,
    var includeInReports: Boolean? = false,
    var visibility: Boolean = false,
    var serverControlled: Boolean? = false,
    var sortOrder: Long = 0,
    var cloneable: Boolean? = false,
    var copyable: Boolean? = false,
    var mapEnabled: Boolean? = false,
    var containsPii: Boolean? = false,
    var measure: Boolean? = false,
    var defaultValue: String? = null,
    var referenceDataTable: String? = null,
    var active: Long = 0,
    var version: Long = 0,
    var allowMultiSelect: Boolean? = false,
    var parent: Long? = null,
    var formDefinition: Long = 0,
    var isSupported: Boolean? = true,
    var originalType: String? = null,
    var dependentChanged: String? = null,
    var parseValueRegex: String? = null,
    @Serializable(with = JsonAsStringSerializer::class)
    var config: String? = null,
    var attributeDisplayGroupId: Long? = null,
    var relationships: List<Relationship>? = null,
    var mapService: MapService? = null,
    var weighting: Double? = null
){
    /**
     * Replaces the generated data-class equality, so only the runtime class and formDefinition are
     * compared. Two instances with different ids but the same formDefinition, such as 5, are equal
     * and collapse to one entry in a set.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AttributeDefinition

        if (formDefinition != other.formDefinition) return false

        return true
    }

    /**
     * Hashes formDefinition only, so hashCode stays consistent with equals. Starting from 0, the
     * result is 31 times the Long hash, so formDefinition 1 gives 31.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + formDefinition.hashCode()
        return result
    }


}
