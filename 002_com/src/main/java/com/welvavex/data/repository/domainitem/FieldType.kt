/*
 * Lists the kinds of field an item can hold, each with two flags: isSharable, and isSerializable,
 * which is true unless a second argument says otherwise. isStoredAsJson picks out the types whose
 * values are held as JSON. A name-keyed lookup table, filled once in the companion's init block,
 * lets fromString turn stored text back into a constant and fall back to Unknown.
 */
package com.welvavex.data.repository.domainitem

/**
 * Because isSerializable defaults to true, FieldTypeBarcode(false) is not sharable but is
 * serializable, while FieldTypePhotos(false,false) is neither.
 */
enum class FieldType(val isSharable:Boolean, val isSerializable:Boolean = true) {

    FieldTypeString(true),
    CODED_VALUE(true),
    FieldTypeBoolean(true),
    FieldTypeInteger(true),
    FieldTypeUser(true),
    FieldTypeDouble(true),
    FieldTypeBarcode(false),
    FieldTypeDate(true),

    // this is serializable.
    FieldTypeDateOnly(true),
    FieldTypeGeometry(false),
    @Deprecated("Replaced with Position Meta Data fields")
    FieldTypeAltitude(false),
    @Deprecated("Replaced with Position Meta Data fields")
    FieldTypeHorizontalAccuracy(false),
    @Deprecated("Replaced with Position Meta Data fields")
    FieldTypeVerticalAccuracy(false),

    FieldTypeSignature(false),

    FieldTypePhotos(false,false),

    FieldTypeSignatures(false,false),

    FieldTypeTimestampSignature(false),

    FieldTypePositionMetaData(false),

    FieldTypeAssets(false),

    FieldTypeIntegerArray(false),

    FieldTypeStringArray(false),

    @Deprecated("")
    FieldTypeChildWorkOrders(false,false),

    // configured domain items.
    FieldTypeDomainItems(false,false),

    // tied in forms.
    FieldTypeForms(false,false),


    FieldTypeIsolateNetwork(false),

    // always serialize Json.
    FieldTypeJson(true),

    FieldTypeFormList(false,false),

    FieldTypeWebView(false),

    FieldTypeRestService(false),
    FieldTypeJavaScript(false),
    FieldTypeHistoricFormList(false,false),

    // not serialized.
    FieldTypeZenbemexAlarms(false,false),
    FieldTypeZenbemexMeasurements(false,false),

    FieldTypeTasks(false,false),

    FieldTypeCaseTaskChecklist(false,false),

    FieldTypeRelatedItemAttributes(false),

    FieldTypeExternalUrl(false),

    FieldTypeRichText(false),

    FieldTypeFile(true),

    FieldTypeFolder(true),

    FieldTypeCountAndTotal(true),

    FieldTypeStockItemList(true),

    // we are keeping stockItems editable field always sharable/serializable.
    FieldTypeStockItems(true),
    FieldType3DModel(true),
    FieldTypeCostLineItemsList(true),
    /**
     * Returned by fromString for null or unrecognised names; it is neither sharable nor
     * serializable.
     */
    Unknown(false);

    /**
     * This is true only for FieldTypeJson and FieldTypeCaseTaskChecklist; every other constant,
     * Unknown included, gives false.
     */
    val isStoredAsJson : Boolean get() {
        var ret = false
        if (this == FieldTypeJson)
            ret = true

        else if (this == FieldTypeCaseTaskChecklist)
            ret = true

        return ret
    }

    companion object {
        /**
         * The LinkedHashMap keeps the constants in declaration order.
         */
        private var lookupString: MutableMap<String, FieldType>? = null

        init {

            // Save the values in a lookup table which can be looked up by name
            lookupString = LinkedHashMap<String, FieldType>()
         // Keys come from toString(), which for these constants is the declared name, so matching
         // is exact and case-sensitive.
         values().forEach { item -> lookupString?.put(item.toString(), item)  }
        }

        fun fromString (string:String?) : FieldType {

            var ret : FieldType = FieldType.Unknown
            // A null or unmatched key finds no entry, so the result stays Unknown; for example,
            // "FieldTypeDouble" gives FieldTypeDouble, while "fieldtypedouble" gives Unknown.
            val item: FieldType? = lookupString!![string]

            if (item != null)
                ret = item

            return ret
        }
    }
}
