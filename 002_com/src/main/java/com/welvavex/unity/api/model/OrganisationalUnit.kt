package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so serialized input may omit any of them.
 */
@Serializable
data class OrganisationalUnit(
    var id: Long = 0,
    var isActive: Boolean = false,
    var description: String? = null,
    var shortCode: String? = null,
    var version: Int = 0
) {
    // Hashes by id only, so equal units share a hash even after other fields change
    override fun hashCode(): Int {
        var result = 0
        // Equality still compares every field; only id feeds the hash.
        result = 31 * result + id.hashCode()
        return result
    }
}
