/*
 * Describes one selectable dropdown option for a custom field, with isChecked mutable so its
 * selection can change later.
 */
package com.welvavex.data.repository.attributedefinition

import com.welvavex.data.repository.domainitem.ValuesJson

data class CustomFieldDropdownItem (val value: Any?, val columnName:String  = "", val displayValue: String?, val defaultValue: Boolean?, var isChecked :Boolean = false, val values_json: ValuesJson? = null)
