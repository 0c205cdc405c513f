/*
 * Resolves a ConfigDatabase from the session Koin scope each time it is invoked.
 */
package com.welvavex.presenter.map

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

internal class ConfigDatabaseDefaultLookup(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase {
        // A null qualifier selects the unqualified binding; otherwise the string becomes a named
        // qualifier.
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(
            qualifier = qualifier?.let { named(it) }
        )
    }

}
