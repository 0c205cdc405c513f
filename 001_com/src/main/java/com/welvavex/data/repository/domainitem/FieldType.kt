package com.welvavex.data.repository.domainitem

/**
 * isSerializable defaults to true, so only entries given a second false argument are
 * non-serializable. toKeyType matches entry names as plain strings, so renaming an entry silently
 * changes its keytype to 0.
 */
enum class FieldType constructor(val isSharable: Boolean, val isSerializable: Boolean = true) {
    /**
     * Single Line Text
     */
    FieldTypeString(true),

    /**
     * String value identifier that links to the DomainValue.id field.
     */
    CODED_VALUE(true),

    /**
     * Two valued: Yes or No
     */
    FieldTypeBoolean(true),

    /**
     * Integer Values
     */
    FieldTypeInteger(true),

    /**
     * User
     */
    FieldTypeUser(true),

    /**
     * Double precision Values
     */
    FieldTypeDouble(true),

    /**
     * Scanned value
     */
    FieldTypeBarcode(false),

    /**
     * Date/Time Values
     */
    FieldTypeDate(true),

    /**
     * Date only Values (no time portion)
     */
    FieldTypeDateOnly(true),

    /**
     * This type hold a geodetic shape as a WKBGeomerty in the database; it can be a point or a polygon. Most of the time, this field is not directly editable
     * The text box displays the XY value of a point. A polygon will need a custom interface with a map view.
     */
    FieldTypeGeometry(false),

    /**
     * Deprecated. Replaced with Position Meta Data fields
     */
    @Deprecated("Replaced with Position Meta Data fields")
    FieldTypeAltitude(false),

    /**
     * Deprecated. Replaced with Position Meta Data fields
     */
    @Deprecated("Replaced with Position Meta Data fields")
    FieldTypeHorizontalAccuracy(false),

    /**
     * Deprecated. Replaced with Position Meta Data fields
     */
    @Deprecated("Replaced with Position Meta Data fields")
    FieldTypeVerticalAccuracy(false),

    /**
     * Signature.
     */
    FieldTypeSignature(false),

    /**
     * Collection of photos.
     */
    FieldTypePhotos(false,false),

    /**
     * Collection of signatures.
     */
    FieldTypeSignatures(false,false),

    /**
     * Timestamp plus Signature pair.
     */
    FieldTypeTimestampSignature(false),

    /**
     * Meta Data related to GPS Position over time, including Latitude, Longitude, Altitude and Accuracy.
     */
    FieldTypePositionMetaData(false),

    /**
     * Collection of Assets referencing types of Assets that can be attached to a Work Order
     * and how many of each should be expected.
     */
    FieldTypeAssets(false),

    /**
     * Integer array value
     */
    FieldTypeIntegerArray(false),

    /**
     * String array value
     */
    FieldTypeStringArray(false),

    /**
     * Collection of child work orders
     */

    @Deprecated("")
    FieldTypeChildWorkOrders(false, false),
    /**
     * Collection of child domainItems
     */
    FieldTypeDomainItems(false, false),

    /**
     * Forms
     */
    FieldTypeForms(false ,false),

    /**
     * For handling network request to isolate third party APIs after Web Fetch is complete
     */

    FieldTypeIsolateNetwork(false),


    /**
     * String value containing valid JSON.
     */
    FieldTypeJson(true),

    /**
     * FormList
     */
    FieldTypeFormList(false,false),

    /**
     * WebView
     */
    FieldTypeWebView(false),

    /**
     * WebViewTypeRestService
     */
    FieldTypeRestService(false),

    /**
     * Basic JavaScript Execution Environment
     */
    FieldTypeJavaScript(false),

    /**
     * List of historic FormIds
     */
    FieldTypeHistoricFormList(false, false),

    /**
     * List of ZenbeMex Alarms
     */
    FieldTypeZenbemexAlarms(false,false),

    /**
     * List of ZenbeMex Measurements
     */
    FieldTypeZenbemexMeasurements(false,false),

    FieldTypeTasks(false,false),

    FieldTypeRelatedItemAttributes(false),

    FieldTypeExternalUrl(false),

    FieldTypeRichText(false),

    FieldTypeFile(true),

    FieldTypeFolder(true),
    FieldTypeCountAndTotal(true),

    FieldTypeStockItemList(true),
    FieldTypeStockItems(true),
    FieldType3DModel(true),
    /**
     * fromString returns this entry for any unrecognised name. It is neither sharable nor
     * serializable.
     */
    Unknown(false);

    companion object {
        /**
         * Each constant's value equals its own name.
         */
        const val _CHILD_DOMAIN_ITEM_COLUMN_NAME_OLD_SERVERS = "_CHILD_DOMAIN_ITEM_COLUMN_NAME_OLD_SERVERS"
        const val _WINDOWS_BLANK_PADDING_COLUMN_NAME = "_WINDOWS_BLANK_PADDING_COLUMN_NAME"

        /**
         * Keys are the entry names, because toString is not overridden. Names are unique, so no
         * key is overwritten.
         */
        private val lookupString =
            values().associateBy { it.toString() }

        /**
         * Null, or a name differing even in case, yields Unknown. Unlike valueOf, it never throws.
         */
        fun fromString(string: String?) =
            lookupString[string] ?: Unknown

        fun fromEsriField(esriFieldType: String): FieldType? {

            return null
        }
    }
}
