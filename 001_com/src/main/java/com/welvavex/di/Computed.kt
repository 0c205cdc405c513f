/*
 * A property delegate that runs its computation again on every read and caches nothing.
 */
package com.welvavex.di

import kotlin.reflect.KProperty

class Computed<CLIENT, RESULT>(val computation: () -> RESULT) {
    operator fun getValue(thisRef: CLIENT, property: KProperty<*>): RESULT = computation()
}
