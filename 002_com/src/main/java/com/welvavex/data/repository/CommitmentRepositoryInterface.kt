/*
 * Declares the contract for streaming a commitment's line items as lists.
 */
package com.welvavex.data.repository

import kotlinx.coroutines.flow.Flow
import tables.DomainItem

interface CommitmentRepositoryInterface {
    suspend fun getLineItemsForCommitmentFlow(attributeDefinitionId: String): Flow<List<DomainItem>>
}
