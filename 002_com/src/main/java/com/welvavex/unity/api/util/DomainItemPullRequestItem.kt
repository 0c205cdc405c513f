/*
 * Serializable id and version pair identifying one work order in a pull request.
 */
package com.welvavex.unity.api.util

import kotlinx.serialization.Serializable

@Serializable
data class DomainItemPullRequestItem(val id: Long, val version: Long)
