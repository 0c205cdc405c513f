/*
 * Contract for pulling and storing domain items and deleting old attachments.
 */
package com.welvavex.data.repository

interface WorkDataRepositoryInterface {
    suspend fun fetchAndStoreDomainItems(userId: String)
    suspend fun deleteExpiredAttachments()
}
