/*
 * Supplies a ConfigDatabase on each call by looking it up in the Koin scope with id SESSION_SCOPE.
 * It uses a named qualifier when one is given.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

/**
 * Resolves the [ConfigDatabase] from the session Koin scope, optionally by qualifier name.
 */
class BaseSyncManagerConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifierName: String?,
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase =
        with(dbClient) {
            // A null qualifierName gives a null qualifier, so the unqualified ConfigDatabase
            // binding is fetched.
            val qualifier: Qualifier? = qualifierName?.let { named(it) }
            getKoin().getScope("SESSION_SCOPE").get(qualifier = qualifier)
        }
}
