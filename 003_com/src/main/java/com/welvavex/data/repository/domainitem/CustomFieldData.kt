package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.CustomFieldDropdownItem
import kotlin.jvm.JvmField
import kotlin.jvm.Transient
import kotlin.time.Clock
import tables.domain.Relationship

/**
 * Represents a custom field attached to a domain item.
 */
class CustomFieldData(
    /** The attribute definition for the custom field. */
    var attributeDefinition: AttributeDefinitionData,
    /** The value entered or set for the custom field. */
    var value: Any?,
    /** A state value used to indicate whether the custom field should currently be visible. */
    var isVisible: Boolean,
    /** Whether the value of the custom field is handled as a multi-select. */
    val multiSelect: Boolean
) {

    /** The field type of this field's attribute definition. */
    @get:JvmName("fieldTypeValue")
    val fieldType: FieldType
        get() = attributeDefinition.fieldType

    var isVisibleOverride: Boolean? = null
        private set
    private var filteredValues: Set<Relationship>? = null

    /**
     * The list of drop down items that the custom field supports. If the custom field supports multiple values, this list
     * will contain all the possible values that can be selected.
     *
     * @see filteredValues
     */
    var filteredDropDownItems: List<CustomFieldDropdownItem>? = null
    @Transient var isScriptRunning = false
    /**
     * Holds the time of the last modification in nanoseconds since the epoch.
     */
    var lastModifiedNanos: Long = nowNanos()
        private set
    /**
     * @property isShouldShowError If false, the [errorMsg] will not be shown.
     */
    @Transient var isShouldShowError = false

    /**
     * Error message to display, if any.
     */
    @JvmField
    @Transient var errorMsg = ""

    /**
     * Secondary constructor to set the value of [multiselect][CustomFieldData.multiSelect] using
     * the value defined by the custom field's [attributeDefinition].
     */
    constructor(attributeDefinition: AttributeDefinitionData, value: Any?, isVisible: Boolean) : this(
        attributeDefinition,
        value,
        isVisible,
        attributeDefinition.allowMultiSelect
    )

    /**
     * Secondary constructor to set the [isVisible] value to use the value of the custom field's
     * [attributeDefinition].
     */
    constructor(attributeDefinition: AttributeDefinitionData, value: Any?) : this(
        attributeDefinition,
        value,
        attributeDefinition.visibility
    )

    /**
     * Hides the field through [isVisibleOverride] when the [attributeDefinition] is not visible.
     */
    init {
        errorMsg = ""
        // A field hidden by its definition gets an override of false, whatever isVisible was
        // passed in.
        if (!attributeDefinition.visibility) {
            isVisibleOverride = false
        }
    }

    /** A convenience getter for the custom field's field type (see [attributeDefinition]). Can be "String", etc. */
    fun getFieldType() = attributeDefinition.fieldType

    /**
     * Reads the definition, so it can differ from the multiSelect property when the primary
     * constructor was given another value.
     */
    fun isMultiSelect(): Boolean = attributeDefinition.allowMultiSelect

    fun getColumnName() = attributeDefinition.columnName

    fun getAliasName() = attributeDefinition.aliasName

    fun getCollapsible() = attributeDefinition.collapsible

    fun getEditable() = attributeDefinition.editable

    fun getEditableInEditMode() = attributeDefinition.editableInEditMode

    fun getStandout() = attributeDefinition.standout

    fun getMandatory() = attributeDefinition.mandatory

    fun getLength(): Long = attributeDefinition.length

    var showFillButton = false

    var fieldAttachmentCount = 0

    var isIndent = false
    set(value) {
        // The timestamp moves only on a real change; setting the same value again leaves it alone.
        if (field != value) {
            lastModifiedNanos = nowNanos()
        }

        field = value
    }

    /** A convenience getter for the custom field's value, formatted as a list map. */
    fun getValueAsListMap() = value as? List<Map<String, CustomFieldData>>

    var categoryColor: String? = null

    val isEmpty: Boolean
        get() = when {
            value == null -> {
                true
            }
            // Whitespace and control characters up to the space character count as empty, so " \t"
            // is empty. The cast assumes a String field holds a String value.
            attributeDefinition?.fieldType == FieldType.FieldTypeString -> {
                (value as String).trim { it <= ' ' }.isEmpty()
            }
            else -> {
                false
            }
        }

    fun isModifiedSince(lastModifiedNanos: Long): Boolean {
        return this.lastModifiedNanos > lastModifiedNanos
    }

    fun updateLastModifiedNanos() {
        lastModifiedNanos = nowNanos()
    }

    private fun nowNanos(): Long {
        val now = Clock.System.now()
        return now.epochSeconds * 1_000_000_000L + now.nanosecondsOfSecond
    }

    /**
     * Returns this so calls can be chained.
     */
    fun setVisibleOverride(visibleOverride: Boolean?): CustomFieldData {
        this.isVisibleOverride = visibleOverride
        return this
    }

    /**
     * A visible field that becomes hidden loses its value, but only when the definition itself is
     * visible. Returns whether visibility changed; the timestamp is not touched.
     */
    fun updateVisible(visible: Boolean): Boolean {
        val previouslyVisible = isVisible
        isVisible = visible
        if (previouslyVisible && !isVisible && attributeDefinition.visibility) {
            value = null
        }

        return previouslyVisible != isVisible
    }

    fun updateValue(value: Any?): Boolean {
        var modified = false
        // Null and "" count as equal here: null to "" and "" to null are not changes, and neither
        // is null to null.
        if (this.value == null || value == null) {
            if (this.value == null && value != null) (""!= value).also { modified = it }
            else if (this.value != null) ("" != this.value).also { modified = it }
        } else {
            modified = this.value != value
            // Collections of different classes with the same size are compared by content only, so
            // the list [a, b] and the set {b, a} count as unchanged.
            if (modified && (this.value is Collection<*>) && (value is Collection<*>) &&
                (this.value!!.javaClass != value.javaClass)
            ) {
                val thisV = this.value as Collection<Any?>
                val other = value as Collection<Any?>
                if (thisV.size == other.size) {
                    modified = !thisV.containsAll(other)
                }
            }
        }
        // The value is always stored, even when it is not counted as a change.
        this.value = value
        if (modified) {
            this.lastModifiedNanos = nowNanos()
        }
        return modified
    }

    /**
     * If this mandatory field offers exactly one selectable value, sets that value.
     *
     * @return True if the value changed.
     */
    fun setIfMandatory(): Boolean{
        if(attributeDefinition.mandatory){
            // More than two allowed values means there is no single forced choice.
            if (filteredValues != null && filteredValues!!.size > 2) return false
            var spinnerItems = attributeDefinition.getSpinnerItems(true,filteredValues,null,null, value,false)
            if (spinnerItems.isNotEmpty() && spinnerItems.size <= 2){
                var valueToSet: Any? = null
                when{
                    spinnerItems.first().value != null && spinnerItems.size == 1 ->{
                      valueToSet = spinnerItems.first().value
                    }
                    // Two items whose first value is null are treated as a blank entry plus one
                    // real choice, so the second is picked.
                    spinnerItems.first().value == null && spinnerItems.size == 2 ->{
                        valueToSet = spinnerItems[1].value
                    }
                }
                if (valueToSet == null) return false
                // Multi-select fields get the value wrapped in a one-element list.
                var mandatoryValueUpdated = if (multiSelect) {
                    val updatedValueList = mutableListOf<Any?>()
                    updatedValueList.add(valueToSet)
                    updateValue(updatedValueList)
                } else {
                    updateValue(valueToSet)
                }
                return mandatoryValueUpdated

            }
        }
        return false
    }

    /**
     * @param filteredValues The allowed filter values.
     * @return True if the field changed (e. g. this is the first time this is being called).
     */
    fun setFilteredValues(
        filteredValues: Set<Relationship>?,
        aggressive: Boolean,
        willShowView: Boolean,
        forceChange: Boolean = false,
        defaultValue: String? = null
    ): Boolean {
        // Compared by identity, so an equal but newly built set still counts as a change.
        var hasChanges = (this.filteredValues !== filteredValues) || forceChange
        this.filteredValues = filteredValues
        var clearIfOrphaned = true
        // Rebuilt when the filter changed, when visibility differs from willShowView, or when
        // there is no filter and no cached items yet. isVisible itself is not updated here.
        if (hasChanges || isVisible != willShowView || (filteredValues == null && filteredDropDownItems.isNullOrEmpty())) {
            hasChanges = true
            lastModifiedNanos = nowNanos()
            var spinnerItems = attributeDefinition.getSpinnerItems(
                true,
                filteredValues,
                null,
                null, value, false, defaultValue
            )
            filteredDropDownItems = spinnerItems
            if (filteredValues != null || defaultValue != null) {
                var hadValue = value != null
                // A default replaces an existing value only in aggressive mode, and only when
                // there is no config or the config forces defaults.
                if (!hadValue || (aggressive && (attributeDefinition.config == null || attributeDefinition.config!!.isForceDefault)
                            )
                ) {
                    //  init value to default if there is one defined
                    when (setDefaultIfPresent(this, spinnerItems)) {
                        Result.DEFAULT_AND_VALUE_CHANGED ->
                            return true
                        Result.DEFAULT_AND_VALUE_UNCHANGED ->
                            return hasChanges
                        Result.NO_DEFAULT -> {}
                    }
                }
            }

            // This column skips the mandatory and orphan handling and returns false, even after
            // the items were rebuilt.
            if (attributeDefinition.columnName == "material_storeroom_stock") return false

            // If this is a mandatory field and there is only one value that they can possibly set,
            // set that value here.
            if (spinnerItems.isNotEmpty() && spinnerItems.size <= 2 && attributeDefinition.mandatory) {
                // If the single mandatory value was set, the orphan check is skipped.
                clearIfOrphaned = !setIfMandatory()
            }
            if (clearIfOrphaned && !spinnerItems.isNullOrEmpty()) {
                if (value == null) {
                    hasChanges = hasChanges or updateValue(null)
                } else {
                    // Check if the value of this field is orphaned by the allowed drop down items
                    var values = value as? Collection<Any?>
                    // Arrays are turned into a list so they are checked like collections.
                    if (value is Array<*>) {
                        values = (value as Array<*>).toList()
                    }
                    if (values == null) {
                        var matchThis = false
                        for (it in spinnerItems) {
                            if (value == it.value) {
                                matchThis = true
                                break
                            }
                        }
                        if (!matchThis) {
                            when (setDefaultIfPresent(this, spinnerItems)) {
                                Result.DEFAULT_AND_VALUE_CHANGED ->
                                    hasChanges = true

                                Result.DEFAULT_AND_VALUE_UNCHANGED ->
                                    hasChanges = hasChanges or updateValue(null)

                                Result.NO_DEFAULT ->
                                    hasChanges = hasChanges or updateValue(null)
                            }
                        }
                        return hasChanges
                    }
                    // Keeps only the values still offered, in item order. With items a, b, c and
                    // value [c, a], the result is {a, c}. The value becomes a LinkedHashSet even
                    // if it was a list.
                    val newSet = LinkedHashSet<Any?>()
                    for (it in spinnerItems) {
                        if (values.contains(it.value)) {
                            newSet.add(it.value)
                        }
                    }
                    if (newSet.isEmpty()) {
                        when (setDefaultIfPresent(this, spinnerItems)) {
                            Result.DEFAULT_AND_VALUE_CHANGED -> {
                                hasChanges = true
                            }

                            Result.DEFAULT_AND_VALUE_UNCHANGED -> {
                                hasChanges = hasChanges or updateValue(null)
                            }

                            Result.NO_DEFAULT -> hasChanges = hasChanges or updateValue(null)
                        }
                    } else {
                        hasChanges = hasChanges or updateValue(newSet)
                    }
                }
            }
        }
        return hasChanges
    }

    companion object {
        enum class Result {
            NO_DEFAULT, DEFAULT_AND_VALUE_CHANGED, DEFAULT_AND_VALUE_UNCHANGED
        }

        fun setDefaultIfPresent(
            customFieldData: CustomFieldData,
            spinnerItems: List<CustomFieldDropdownItem>
        ): Result {
            // Only items whose flag is exactly true count; a null flag is not a default.
            val defaultValues = spinnerItems.filter { it.defaultValue == true }
            return if (defaultValues.isNotEmpty()) {
                // A multi-select value is compared against a list, so a Set value never equals it
                // and always reports a change.
                val valueChanged =
                    if (customFieldData.multiSelect) customFieldData.value != defaultValues.map { it.value } else customFieldData.value != defaultValues.first().value
                // Assigned directly rather than through updateValue, so lastModifiedNanos does not
                // change.
                customFieldData.value =
                    if (customFieldData.multiSelect) ArrayList(defaultValues.map { it.value }) else defaultValues.first().value
                when (valueChanged) {
                    true -> Result.DEFAULT_AND_VALUE_CHANGED
                    false -> Result.DEFAULT_AND_VALUE_UNCHANGED
                }
            } else {
                Result.NO_DEFAULT
            }
        }
    }

}
