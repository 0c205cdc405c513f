/*
 * Lists the kinds of field a domain item can carry, with flags for whether each can be shared and
 * whether it can be serialized, and maps stored names back to constants. The companion builds a
 * name-to-constant table once, when the enum class is initialized. fromString reads that table and
 * returns Unknown when a name is missing. isStoredAsJson and fieldTypeWithChildren each mark a
 * fixed subset of the types.
 */
package com.welvavex.data.repository.domainitem

/**
 * isSerializable defaults to true, so it is false only for entries that pass a second false
 * argument, such as FieldTypePhotos or FieldTypeForms.
 */
enum class FieldType(val isSharable: Boolean, val isSerializable: Boolean = true) {
    FieldTypeString(true),
    CODED_VALUE(true),
    FieldTypeBoolean(true),
    FieldTypeInteger(true),
    FieldTypeUser(true),
    FieldTypeDouble(true),
    FieldTypeBarcode(false),
    FieldTypeDate(true),
    FieldTypeDateOnly(true),
    FieldTypeGeometry(false),
    @Deprecated("Replaced with Position Meta Data fields")
    FieldTypeAltitude(false),
    @Deprecated("Replaced with Position Meta Data fields")
    FieldTypeHorizontalAccuracy(false),
    @Deprecated("Replaced with Position Meta Data fields")
    FieldTypeVerticalAccuracy(false),
    FieldTypeSignature(false),
    FieldTypePhotos(false, false),
    FieldTypeSignatures(false, false),
    FieldTypeTimestampSignature(false),
    FieldTypePositionMetaData(false),
    FieldTypeAssets(false),
    FieldTypeIntegerArray(false),
    FieldTypeStringArray(false),
    @Deprecated("")
    FieldTypeChildWorkOrders(false, false),
    FieldTypeDomainItems(false, false),
    FieldTypeForms(false, false),
    FieldTypeIsolateNetwork(false),
    FieldTypeJson(true),
    FieldTypeStoreroomMaterials(true),
    FieldTypeChoiceWithInput(true),
    FieldTypeComments(true),
    FieldTypeFormList(false, false),
    FieldTypeWebView(false),
    FieldTypeJavaScript(false),
    FieldTypeHistoricFormList(false, false),
    FieldTypeZenbemexAlarms(false, false),
    FieldTypeZenbemexMeasurements(false, false),
    FieldTypeTasks(false, false),
    FieldTypeCaseTaskChecklist(false, false),

    FieldTypeRelatedItemAttributes(false),

    FieldTypeExternalUrl(false),

    FieldTypeRichText(false),
    FieldTypeFile(true),
    FieldTypeFolder(true),

    FieldTypeCountAndTotal(true),
    FieldTypeStockItemList(true),
    FieldTypeStockItems(true),
    FieldType3DModel(true),
    FieldTypeCostLineItemsList(true),
    FieldTypeDescription(true),
    Unknown(false);

    /**
     * Returns true for exactly five constants: FieldTypeJson, FieldTypeStoreroomMaterials,
     * FieldTypeChoiceWithInput, FieldTypeComments and FieldTypeCaseTaskChecklist. Every other
     * type, Unknown included, gives false.
     */
    fun isStoredAsJson(): Boolean {

        val isFieldTypeJson = this == FieldTypeJson || this == FieldTypeStoreroomMaterials || this == FieldTypeChoiceWithInput

        return isFieldTypeJson || this == FieldTypeComments || this == FieldTypeCaseTaskChecklist
    }

    companion object {
        private var lookupString: MutableMap<String, FieldType>? = null

        /**
         * Holds name strings rather than constants, so callers must compare it against text such
         * as "FieldTypeTasks".
         */
        val fieldTypeWithChildren = listOf(
            FieldTypeJson.name,
            FieldTypeStoreroomMaterials.name,
            FieldTypeTasks.name,
            FieldTypeCaseTaskChecklist.name
        )

        /**
         * Each key is the constant's toString(), which for an enum without an override is its
         * declared name.
         */
        init {
            lookupString = mutableMapOf()
            for (type in FieldType.values()) {
                lookupString?.put(type.toString(), type)
            }
        }

        /**
         * Matching is exact and case-sensitive, and a null or unknown string yields Unknown rather
         * than an error. For example, "FieldTypeDate" gives FieldTypeDate, while "fieldtypedate"
         * gives Unknown.
         */
        fun fromString(string: String?): FieldType {
            return lookupString!![string] ?: FieldType.Unknown

        }
    }
}
