/*
 * Each call gets the ConfigDatabase from the session scope of the Koin instance reached through
 * thisInjectDB.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.named

class ServiceRequestPushConfigDatabaseProvider(
    private val thisInjectDB: DbClient,
    private val qualifierName: String?
): () -> Any {
    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun invoke() = with(thisInjectDB) {
        // A null qualifierName asks for the unqualified ConfigDatabase.
        getKoin().getScope("SESSION_SCOPE")
            .get<ConfigDatabase>(qualifier = qualifierName?.let { named(it) })
    }
}
