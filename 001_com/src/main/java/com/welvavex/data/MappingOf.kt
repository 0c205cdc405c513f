/*
 * Property delegate that caches map(getKey()) and recomputes it only when the key changes or
 * nothing is cached.
 */
package com.welvavex.data

import kotlin.reflect.KProperty

class MappingOf<CLIENT, KEY_TYPE, RESULT> constructor(
    private val getKey: () -> KEY_TYPE,
    private val map: (key: KEY_TYPE) -> RESULT
) {
    private var previousKey: KEY_TYPE = getKey()

    private var currentObject: RESULT? = null

    operator fun getValue(thisRef: CLIENT, property: KProperty<*>): RESULT {
        val currentKey = getKey()

        // Recompute only when the key changed or nothing has been mapped yet
        if (currentKey != previousKey || currentObject == null) {
            // If map returns null, the non-null assertion below throws NullPointerException.
            currentObject = map(currentKey)
            previousKey = currentKey
        }

        return currentObject!!
    }
}
