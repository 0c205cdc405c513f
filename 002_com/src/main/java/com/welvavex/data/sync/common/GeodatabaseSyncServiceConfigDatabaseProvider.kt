/*
 * Resolves a ConfigDatabase from the Koin scope with id SESSION_SCOPE on every call, taking Koin
 * from getKoin(); a null qualifierName means no named qualifier.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class GeodatabaseSyncServiceConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifierName: String?,
) : () -> ConfigDatabase {

    override fun invoke(): ConfigDatabase {
        val koin = dbClient.getKoin()
        return koin.getScope("SESSION_SCOPE").get(
            clazz = ConfigDatabase::class,
            qualifier = qualifierName?.let { named(it) },
            parameters = null,
        )
    }
}
