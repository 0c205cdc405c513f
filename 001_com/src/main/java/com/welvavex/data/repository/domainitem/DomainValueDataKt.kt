@file:JvmName("DomainValueDataKt")

package com.welvavex.data.repository.domainitem

/**
 * This function will convert a [FieldType] name to its keytype value
 */
fun String.toKeyType(): Long {
    // Double, integer and integer-array names all map to keytype 1. Any other name, including a
    // misspelled one, maps to 0.
    return when (this) {

        "FieldTypeDouble" -> 1
        "FieldTypeBoolean" -> 2
        "FieldTypeIntegerArray" -> 1
        "FieldTypeInteger" -> 1
        else -> 0
    }
}
