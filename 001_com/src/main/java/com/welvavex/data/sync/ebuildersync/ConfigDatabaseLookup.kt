/*
 * Each call fetches a ConfigDatabase from the Koin scope with id SESSION_SCOPE, so callers can
 * hold the lookup as a plain function.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ConfigDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase =
        dbClient.getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(
            qualifier = if (qualifier != null) {
                named(qualifier)
            } else {
                null
            }
        )
}
