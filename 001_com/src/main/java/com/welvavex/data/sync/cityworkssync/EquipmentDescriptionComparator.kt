/*
 * Orders EquipmentBase items by their description field alone.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase

class EquipmentDescriptionComparator<T> : Comparator<EquipmentBase> {
    /**
     * compareValues sorts a null description before any non-null one.
     */
    override fun compare(a: EquipmentBase, b: EquipmentBase) = compareValues(a.description, b.description)
}
