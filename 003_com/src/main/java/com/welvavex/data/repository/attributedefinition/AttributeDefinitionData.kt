/*
 * Holds one attribute definition: its display and validation flags, layout data, a type string,
 * links to parent and child definitions, and lookup maps for coded values. The type string is
 * passed to FieldType.fromString, and the result picks the handler object that getBaseAbstractType
 * returns. The coded-value map drives the display lookups. shouldDisplayCode combines three
 * inputs: the global current classification id, the Koin-injected config cache and the JSON kept
 * in parseValueRegex. Koin has to be started before configCache is first read, because the
 * injection resolves lazily on that first access.
 */
package com.welvavex.data.repository.attributedefinition

import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.attributeType.BaseAbstractType
import com.welvavex.data.repository.attributedefinition.attributeType.TypeBarcode
import com.welvavex.data.repository.attributedefinition.attributeType.TypeBoolean
import com.welvavex.data.repository.attributedefinition.attributeType.TypeCaseTaskChecklist
import com.welvavex.data.repository.attributedefinition.attributeType.TypeChoiceWithInput
import com.welvavex.data.repository.attributedefinition.attributeType.TypeCodedValue
import com.welvavex.data.repository.attributedefinition.attributeType.TypeCountTotal
import com.welvavex.data.repository.attributedefinition.attributeType.TypeDate
import com.welvavex.data.repository.attributedefinition.attributeType.TypeDouble
import com.welvavex.data.repository.attributedefinition.attributeType.TypeDynamicCommitment
import com.welvavex.data.repository.attributedefinition.attributeType.TypeInteger
import com.welvavex.data.repository.attributedefinition.attributeType.TypeJavaScript
import com.welvavex.data.repository.attributedefinition.attributeType.TypeJson
import com.welvavex.data.repository.attributedefinition.attributeType.TypePositionMetaData
import com.welvavex.data.repository.attributedefinition.attributeType.TypeSignature
import com.welvavex.data.repository.attributedefinition.attributeType.TypeStockItemsList
import com.welvavex.data.repository.attributedefinition.attributeType.TypeString
import com.welvavex.data.repository.attributedefinition.attributeType.TypeTask
import com.welvavex.data.repository.domainitem.CustomFieldValueInfo
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.isPelnetixClassification
import com.welvavex.kmp.util.debug
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.domain.Relationship

/**
 * Constructor arguments without val become mutable properties below; the rest are read-only for
 * the object's lifetime.
 */
class AttributeDefinitionData(
    val active: Boolean,
    aliasName: String,
    val allowMultiSelect: Boolean = false,
    attributeDisplayGroup: String? = null,
    val cloneable: Boolean = false,
    val collapsible: Boolean = false,
    columnName: String,
    config: Config? = null,
    defaultValue: String? = null,
    val dependentChanged: String? = null,
    description: String?,
    instructions: String? = null,
    val editable: Boolean = false,
    val editableInEditMode: Boolean = false,
    formdefinition: String? = null,
    val id: String,
    val length: Long,
    val mandatory: Boolean = true,
    val mapService: String? = null,
    val parentId: String? = null,

    parent: AttributeDefinitionData? = null,
    children: MutableList<AttributeDefinitionData>? = null,

    parseValueRegex: String? = null,
    referenceDataTable: String? = null,
    val serverControlled: Boolean = false,
    val sortOrder: Long = 0,
    val standout: Boolean = false,
    val supported: Boolean = true,
    type: String,
    originalType: String = type,
    val version: Long? = null,
    val visibility: Boolean,
    val weighting: Double? = null,
    val script: String? = null,
    customFieldValueInfos: Map<Any?, CustomFieldValueInfo>? = null,
    filteredFieldValues: Map<String, Map<Any?, Set<Relationship>>>? = null,
) : KoinComponent {

    /**
     * These custom setters only store the new value, so the properties act as ordinary mutable
     * fields with no validation or side effects.
     */
    var aliasName: String = aliasName
    set(value) {
        field = value
    }


    var attributeDisplayGroup: String? = attributeDisplayGroup
    set(value) {
        field = value
    }

    var columnName: String = columnName
    set(value) {
        field = value
    }

    var config: Config? = config
    set(value) { field = value}

    var defaultValue: String? = defaultValue
    set(value) { field = value}

    var description: String? = description
    set(value) { field = value}

    var instructions: String? = instructions
    set(value) { field = value}

    var formdefinition: String? = formdefinition
    set(value) { field = value}

   /**
    * Neither the parent setter nor the children setter touches the other side, so keeping the tree
    * links consistent in both directions is left to the caller.
    */
   var parent: AttributeDefinitionData? = parent
    set(value) {
        field = value
    }

    var children : MutableList<AttributeDefinitionData>? = children
    set(value) {
        field = value
    }

    var parseValueRegex: String? = parseValueRegex
    set(value) { field = value}

    var referenceDataTable: String? = referenceDataTable
    set(value) { field = value}

    var type: String = type
    set(value) { field = value}

    /**
     * The constructor default copies the initial type, so originalType keeps that value even after
     * type is later reassigned.
     */
    var originalType: String = originalType
    set(value) { field = value}
    /**
     * Keys are compared with equals, so the key type matters: getDisplayString looks up the string
     * content of a JSON primitive, while getDisplayValue uses the caller's value as is, and an Int
     * 5 would not match a "5" key.
     */
    var customFieldValueInfos: Map<Any?, CustomFieldValueInfo>? = customFieldValueInfos
    set(value) { field = value}
    var filteredFieldValues: Map<String, Map<Any?, Set<Relationship>>>? = filteredFieldValues
        set(value) { field = value }
    /**
     * Retrieves the ConfigCacheInterface instance from Koin using property delegation.
     * This approach caches the resolved instance after the first access for subsequent calls.
     */
    val configCache: ConfigCacheInterface by inject()

    /**
     * Same effect as assigning config directly; passing null clears it.
     */
    fun setConfigObjectValue(values: Config?) {
        this.config = values
    }
    /**
     * Position metadata and asset fields always report no default, whatever defaultValue holds;
     * every other type returns defaultValue unchanged, which may itself be null.
     */
    fun getDefaultValueFiltered() : String? {
        return if((this.type == FieldType.FieldTypePositionMetaData.toString() )||
            this.type == FieldType.FieldTypeAssets.toString()) {
            null
        } else {
            defaultValue
        }
    }

    /**
     * Reads the current type on each call, so reassigning type changes the result;
     * getFieldTypeFromType below computes exactly the same thing.
     */
    fun getFieldType(): FieldType {
        return FieldType.fromString(this.type)
    }

    fun getFieldTypeFromType() : FieldType {
        return FieldType.fromString(this.type)
    }

    /**
     * Works on the definition passed in, not on this one. For the literal type "CODED_VALUE" the
     * value must be a JsonPrimitive, and a null or other value makes the cast throw. For example,
     * the primitive "A1" with an entry whose displayValue is "Alpha" yields "Alpha", while a
     * missing key yields "". Any other type yields value.toString(), or "" for null.
     */
    fun getDisplayString(attributeDefinition: AttributeDefinitionData?, value: Any?): String? {
        if (attributeDefinition != null) {
            if (attributeDefinition.type == "CODED_VALUE") {
                val customFieldValueInfo =
                    attributeDefinition.customFieldValueInfos?.get((value as JsonPrimitive).contentOrNull)
                return customFieldValueInfo?.displayValue ?:""
            }
        }
        return value?.toString() ?: ""
    }

    /**
     * Returns null when the map is absent or has no entry equal to value.
     */
    fun getDisplayValue(value: Any?): CustomFieldValueInfo? {
        return customFieldValueInfos?.get(value)
    }

    /**
     * True only when the current classification is a Pelnetix one and parseValueRegex holds a
     * JSON object whose "CodeType" is "code". {"CodeType":"code"} gives true, while
     * {"CodeType":"desc"} or {} gives false.
     */
    fun shouldDisplayCode() : Boolean {

        var displayCode = false
        // A null id skips the cache lookup, leaving classification null and the result false.
        val currentClassificationId = GlobalState.getCurrentClassificationId()
        val classification =
            currentClassificationId?.let { configCache.domainItemClassificationCache[it] }

        if (classification != null &&  classification.isPelnetixClassification() && this.parseValueRegex != null) {
            try {
                var parseValueRegex = this.parseValueRegex ?: ""
                // Text that is not a JSON object makes decoding throw; the catch below logs it and
                // the result stays false.
                val excludeCodedValueJson =
                    Json.decodeFromString<JsonObject>(parseValueRegex)
                // An empty object leaves displayCode false without any key lookup.
                if(excludeCodedValueJson.isNotEmpty()) {
                    // The safe cast turns a nested object or array under "CodeType" into false,
                    // and the comparison is case-sensitive, so "Code" also gives false.
                    displayCode = (excludeCodedValueJson["CodeType"] as? JsonPrimitive)?.contentOrNull == "code"
                }
            } catch (e: Exception) {
                // Only the exception message is logged; the failure is not passed on to the
                // caller.
                debug("Cannot set Code as description from ParseValueRegex ${e.message}")
            }
        }
        return displayCode
    }
    /**
     * Builds a new handler on every call. Several field types share one handler: comments,
     * storeroom materials and JSON all map to TypeJson, date and date-only both map to TypeDate,
     * and user fields use TypeInteger. Any type not listed falls back to TypeString.
     */
    fun getBaseAbstractType(): BaseAbstractType {
        val fieldType = when (getFieldType()) {

            FieldType.CODED_VALUE -> return TypeCodedValue()
            FieldType.FieldTypeBarcode -> return TypeBarcode()
            FieldType.FieldTypeBoolean -> return TypeBoolean()
            FieldType.FieldTypeCaseTaskChecklist -> return TypeCaseTaskChecklist()
            FieldType.FieldTypeChoiceWithInput -> return TypeChoiceWithInput()
            FieldType.FieldTypeComments -> return TypeJson()
            FieldType.FieldTypeCostLineItemsList -> return TypeDynamicCommitment()
            FieldType.FieldTypeCountAndTotal -> return TypeCountTotal()
            FieldType.FieldTypeDate -> return TypeDate()
            FieldType.FieldTypeDateOnly -> return TypeDate()
            FieldType.FieldTypeDouble -> return TypeDouble()
            FieldType.FieldTypeInteger -> return TypeInteger()
            FieldType.FieldTypeJavaScript -> return TypeJavaScript()
            FieldType.FieldTypeJson -> return TypeJson()
            FieldType.FieldTypePositionMetaData -> return TypePositionMetaData()
            FieldType.FieldTypeSignature -> return TypeSignature()
            FieldType.FieldTypeStockItemList -> return TypeStockItemsList()
            FieldType.FieldTypeStoreroomMaterials -> return TypeJson()
            FieldType.FieldTypeString -> return TypeString()
            FieldType.FieldTypeTasks -> return TypeTask()
            FieldType.FieldTypeUser -> return TypeInteger()
            else -> return TypeString()
        }
    }
}
