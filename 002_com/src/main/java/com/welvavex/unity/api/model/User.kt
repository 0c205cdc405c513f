/*
 * Models a user account record for kotlinx.serialization, with nested serializable types for the
 * person, identity providers, licensed features and roles it holds. Properties with defaults may
 * be left out of decoded input and then take null or false.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without a default must appear in decoded input. isRtuManager is read from and written
 * to the key "isRTUManager".
 */
@Serializable
data class User(
    var id: Long,
    var version: Int,
    var active: Boolean,
    var description: String? = null,
    var userName: String,
    var activeLogins: Int,
    var loginFailures: Int,
    var externalLogin: Boolean,
    var passwordExpiry: String,
    var accountStatus: Int,
    var person: Person? = null,
    var identityProviders: List<IdentityProvider>? = null,
    var licensedFeatures: List<LicensedFeature>? = null,
    var organisationalUnits: List<Long>? = null,
    var applications: List<Long>? = null,
    var roles: List<Role>? = null,
    var isTechnician: Boolean? = null,
    @SerialName("isRTUManager")
    var isRtuManager: Boolean = false,
    var allowedDomainItemTypes: List<Long>? = null,
    var oauthIdp: String? = null,
    var oauthRefreshToken: String? = null
) {
    @Serializable
    data class IdentityProvider(
        var id: Int,
        var version: Int,
        var active: Boolean,
        var description: String,
        var webMaps: Boolean
    )

    @Serializable
    data class LicensedFeature(
        var externalId: String? = null,
        var isEnabled: Boolean = false,
        var licenseKeys: String? = null
    )

    @Serializable
    data class Person(
        var id: Int,
        var version: Int,
        var active: Boolean,
        var description: String? = null,
        var displayName: String? = null,
        var first: String,
        var last: String,
        var title: Title? = null
    ) {
        @Serializable
        data class Title(
            var id: Int,
            var version: Int,
            var active: Boolean,
            var description: String? = null,
            var shortCode: String
        )

        /**
         * Has no backing field, so it is not serialized. Falls back to first and last joined by
         * one space only when displayName is null; for example, "Ann" and "Lee" give "Ann Lee".
         */
        val name: String
            get() = displayName ?: "$first $last"
    }

    @Serializable
    data class Role(
        var internalName: String? = null,
        var visible: Boolean = false
    ) {
        /**
         * For example, internalName "admin" and visible true print as
         * Role{internalName='admin'visible='true'}, and a null internalName prints as 'null'.
         */
        override fun toString(): String {
            return "Role{internalName='$internalName'visible='$visible'}"
        }
    }
}
