/*
 * Holds one attribute definition as decoded from or encoded to JSON with kotlinx.serialization.
 * Every property except id has a default, so the decoder accepts input that omits them, while id
 * must be present. The config property goes through a custom serializer instead of the default
 * String handling. Equality, hashing and the string form are hand-written, replacing the versions
 * a data class would generate.
 */
package com.welvavex.unity.api.model

import com.welvavex.unity.api.JsonAsStringSerializer
import kotlinx.serialization.Serializable

/**
 * Mutable var properties let callers change a decoded instance in place. If that changes
 * formDefinitionId while the instance sits in a hash-based collection, the stored hash goes stale.
 */
@Serializable
data class AttributeDefinition(
    var childIds: List<String?> = emptyList(),
    var id: String,
    var columnName: String? = null,
    var mandatory: Boolean = false,
    var length : Long = 0,
    var scoringEnabled : Boolean? = false,
    var expressionEnabled : Boolean? = false,
    var aliasName : String? = null,
    var type : String? = null,
    var editable : Boolean? = false,
    var editableInEditMode : Boolean? =false,
    var includeInReports : Boolean? = false,
    var visibility : Boolean = false,
    var serverControlled : Boolean? = false,
    var sortOrder : Long = 0,
    var cloneable : Boolean? = false,
    var copyable : Boolean? = false,
    var mapEnabled : Boolean? = false,
    var containsPii : Boolean? = false,
    var measure : Boolean? = false,
    var defaultValue : String? = null,
    var referenceDataTable : String? = null,
    var active : Boolean = true,
    var version: Long? = 0,
    var allowMultiSelect: Boolean? = false,
    var parent: String? = null,
    var formDefinitionId: String = "",
    var isSupported: Boolean? = true,
    var originalType: String? = null,
    var dependentChanged : String? = null,
    var parseValueRegex: String? = null,
    @Serializable(with = JsonAsStringSerializer::class)
    var config: String? = null,
    var attributeDisplayGroupId: String? = null,
    var relationships: List<Relationship>? = null,
    var mapService: MapService?=null,
    var weighting: String?=null
) {
    // Equality compares formDefinitionId only, matching hashCode
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes also rejects null, because other?.javaClass is null then.
        if (javaClass != other?.javaClass) return false
        // The cast cannot fail here, since the class check above already passed.
        other as AttributeDefinition
        return formDefinitionId == other.formDefinitionId
    }

    /**
     * Two instances with formDefinitionId "A" but different ids hash alike and compare equal, so a
     * HashSet keeps only one of them. Every instance left at the default "" falls into one such
     * group.
     */
    override fun hashCode(): Int = formDefinitionId.hashCode()

    override fun toString(): String {
        // Lists every constructor property by hand, so a newly added property shows up here only
        // if it is also added to this string.
        return "AttributeDefinition(childIds=$childIds, id=$id, columnName=$columnName, mandatory=$mandatory, " +
                "length=$length, scoringEnabled=$scoringEnabled, expressionEnabled=$expressionEnabled, " +
                "aliasName=$aliasName, type=$type, editable=$editable, editableInEditMode=$editableInEditMode, " +
                "includeInReports=$includeInReports, visibility=$visibility, serverControlled=$serverControlled, " +
                "sortOrder=$sortOrder, cloneable=$cloneable, copyable=$copyable, mapEnabled=$mapEnabled, " +
                "containsPii=$containsPii, measure=$measure, defaultValue=$defaultValue, " +
                "referenceDataTable=$referenceDataTable, active=$active, version=$version, " +
                "allowMultiSelect=$allowMultiSelect, parent=$parent, formDefinitionId=$formDefinitionId, " +
                "isSupported=$isSupported, originalType=$originalType, dependentChanged=$dependentChanged, " +
                "parseValueRegex=$parseValueRegex, config=$config, " +
                "attributeDisplayGroupId=$attributeDisplayGroupId, relationships=$relationships, " +
                "mapService=$mapService, weighting=$weighting)"
    }
}
