/*
 * Streams a parent attribute definition's child domain items from the session work database,
 * emitting the full list again whenever the query result changes.
 */
package com.welvavex.data.repository

import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.asFlow
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import kotlinx.coroutines.Dispatchers

class CommitmentRepository() : CommitmentRepositoryInterface, DbClient {
    /**
     * The database is taken from the Koin scope named "SESSION_SCOPE", so that scope must exist
     * when this property is resolved.
     */
    private val workDatabase by Computed {
        val foo = getKoin()
        val bar = foo.getScope("SESSION_SCOPE")
        bar.get<WorkDatabase>()
    }

    override suspend fun getLineItemsForCommitmentFlow(attributeDefinitionId: String) =
        workDatabase.domainItemQueries.getChildItemsByParentAttributeDefinition(attributeDefinitionId).asFlow()
            .mapToList(Dispatchers.IO)
}
