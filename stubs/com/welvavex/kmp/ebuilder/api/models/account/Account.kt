// Stands in for the maker's ebuilder API client library (com.welvavex.kmp.ebuilder.api): account models.
package com.welvavex.kmp.ebuilder.api.models.account

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val id: String = "",
    val name: String = "",
    val mfaRequired: Boolean = false,
    val mfaSetupRequired: Boolean = false,
    val sessionTimeout: Long = 0,
    val hasPendingAgreements: Boolean = false,
)

@Serializable
data class Agreement(val id: String = "", val title: String = "", val text: String = "")

@Serializable
data class UserRole(val projectId: String = "", val roleId: String = "", val roleName: String? = null)

@Serializable
data class ConfigData(val geo: Geo? = null, val gainsight: Gainsight? = null) {
    @Serializable
    data class Geo(val url: String? = null)

    @Serializable
    data class Gainsight(val enabled: Boolean? = null)
}
