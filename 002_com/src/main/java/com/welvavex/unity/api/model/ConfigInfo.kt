package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Data class representing the configuration information of the server.
 * 
 * @property serverVersion The version of the server.
 * @property serverCommit The commit of the server build.
 * @property apiVersion The version of the API.
 * @property lastUpdateUsers The last time users data was updated (optional).
 * @property serverTime The current server time.
 */
@Serializable
data class ConfigInfo(
    var serverVersion: String,
    var serverCommit: String,
    var apiVersion: Long,
    var lastUpdateUsers: String? = null,
    var serverTime: String
)
