/*
 * Holds one child record as a string-keyed map; the index operators read and write that map, and a
 * missing key reads as null.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
class ChildAttributeData {
    val values: MutableMap<String, @Contextual Any?> = mutableMapOf()

    operator fun set(key: String, value: Any?) = values.set(key, value)
    operator fun get(key: String): Any? = values[key]
}
