/*
 * Each call gets the WorkDatabase from the session scope of the Koin instance reached through
 * thisInjectDB.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase

import org.koin.core.qualifier.named

class ServiceRequestPushWorkDatabaseProvider(
    private val thisInjectDB: DbClient,
    private val qualifierName: String?
): () -> Any {
    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun invoke() = with(thisInjectDB) {
        // A null qualifierName asks for the unqualified WorkDatabase.
        getKoin().getScope("SESSION_SCOPE")
            .get<WorkDatabase>(qualifier = qualifierName?.let { named(it) })
    }
}
