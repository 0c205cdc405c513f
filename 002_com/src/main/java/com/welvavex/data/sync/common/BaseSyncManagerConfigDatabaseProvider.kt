/*
 * Resolves a ConfigDatabase from the Koin scope with id SESSION_SCOPE on every call, using the
 * client's koin property.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class BaseSyncManagerConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifierName: String?,
) : () -> ConfigDatabase {

    override fun invoke(): ConfigDatabase {
        val koin = dbClient.koin
        // A null qualifierName means the lookup runs without a named qualifier.
        return koin.getScope("SESSION_SCOPE").get(
            clazz = ConfigDatabase::class,
            qualifier = qualifierName?.let { named(it) },
            parameters = null,
        )
    }
}
