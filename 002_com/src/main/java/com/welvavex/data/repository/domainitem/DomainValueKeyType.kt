/*
 * Enumerates value key kinds, each carrying a fixed integer typeId.
 */
package com.welvavex.data.repository.domainitem

enum class DomainValueKeyType (val typeId: Int) {
    STRING(0),
    LONG(1),
    STRUCTURED_DATA(2)
}
