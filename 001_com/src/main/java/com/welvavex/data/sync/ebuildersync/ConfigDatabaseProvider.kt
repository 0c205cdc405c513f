/*
 * Resolves the ConfigDatabase from the Koin scope with id "SESSION_SCOPE", using the named
 * qualifier when one is given and the default binding when it is null.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase =
        with(dbClient) {
            getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(qualifier = qualifier?.let { named(qualifier) })
        }
}
