package com.welvavex.data.repository

import com.welvavex.data.Sequence
import tables.forms.AttributeDisplayGroup

/**
 * The default _id is evaluated on every call, so each call without an _id reads
 * Sequence.getNextValStr() again.
 */
public fun newAttributeDisplayGroup(
    _id: String = Sequence.getNextValStr(),
    description: String = "",
    sortorder: Long = 1L,
    formdefinition: String = "",
    displayAsTab: Boolean = true
) : AttributeDisplayGroup =
    AttributeDisplayGroup(_id, description, sortorder, formdefinition, displayAsTab)
