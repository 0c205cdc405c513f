/*
 * Defines kotlinx-serializable models for a user account, with a nested person record and a
 * user-account-to-user-group mapping. The account refers to its person only by a nullable `Long`,
 * not by the nested `Person` type.
 */
package com.welvavex.unity.api.model

import com.welvavex.data.repository.util.operations.InstantSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Properties without defaults must be present when decoding; this includes `subTenantRestricted`,
 * even though it is nullable. `passwordExpiry` is encoded through `InstantSerializer`.
 */
@Serializable
data class UserAccount(
    var id: Long,
    var version: Int,
    var active: Int,
    var userName: String,
    @Serializable(with = InstantSerializer::class)
    var passwordExpiry: Instant,
    var person: Long?,
    var loggedin: Boolean = false,
    var licenseAccepted: Boolean = false,
    var creationDate: String = "",
    var type: String? = null,
    var subTenantRestricted: Boolean?,
    var allowedDomainItemTypes: List<Long>? = null,
    var isAdmin: Boolean = false,
    var isRTUManager: Boolean = false,
    var isTechnician: Boolean = false,
    var isSupervisor: Boolean = false,
) {
    /**
     * Only `displayName` may be omitted when decoding, in which case it becomes null.
     */
    @Serializable
    data class Person(
        var id: Int,
        var version: Int,
        var active: Int,
        var displayName: String? = null,
        var first: String,
        var last: String,
    )

    /**
     * Model class for UserAccount and UserGroup mapping.
     */
    @Serializable
    data class UserAccountUserGroup(
        @SerialName("user_account")
        var userAccount: Int,
        @SerialName("user_groups")
        var userGroups: Int,
    )
}
