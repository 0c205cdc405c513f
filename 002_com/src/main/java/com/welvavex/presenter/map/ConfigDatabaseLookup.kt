/*
 * A function object that returns the ConfigDatabase held in the session Koin scope and looks it up
 * again on every call.
 */
package com.welvavex.presenter.map

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

internal class ConfigDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase {
        // The scope is found by its fixed id, so it must already be open.
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(
            qualifier = qualifier?.let { named(it) }
        )
    }

}
