/*
 * Builds CardRow instances that show a field either with a text label or on its own.
 */
package com.welvavex.data.sync.cityworkssync.common

object CommonRows {
    /**
     * For example, labelText Status and fieldName status give the value 'Status: '+status, with
     * hideIfValueEmpty set to false.
     */
    fun labeledFieldRow(
        labelText: String, fieldName: String, key: String = "single_field"
    ) = CardRow(
        key = key, hideIfValueEmpty = false, values = listOf("'$labelText: '+$fieldName")
    )
    fun simpleFieldRow(fieldName: String) = CardRow(
        key = "single_field", values = listOf(fieldName)
    )
}
