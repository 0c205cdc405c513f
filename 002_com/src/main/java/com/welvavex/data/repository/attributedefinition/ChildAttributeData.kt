/*
 * Stores arbitrary named attribute values in one map, read and written with index syntax such as
 * data["key"].
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
class ChildAttributeData {
    val values:MutableMap<String, @Contextual Any?> = mutableMapOf()

    operator fun set(key:String, value:Any?){
        values.put(key, value)
    }
    /**
     * Returns null both for a key that is absent and for a key stored with a null value.
     */
    operator fun get(key:String): Any?{
        return values.get(key)
    }
}
