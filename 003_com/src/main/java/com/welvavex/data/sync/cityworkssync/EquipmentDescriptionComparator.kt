/*
 * Orders equipment by description with compareValues, so a null description sorts before any
 * non-null one.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase

class EquipmentDescriptionComparator<T> : Comparator<EquipmentBase> {
    override fun compare(a: EquipmentBase, b: EquipmentBase): Int = compareValues(a.description, b.description)
}
