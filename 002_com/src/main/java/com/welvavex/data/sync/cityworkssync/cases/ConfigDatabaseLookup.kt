package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

// Resolves the ConfigDatabase from the session scope, optionally by named qualifier.
class ConfigDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> ConfigDatabase {
    /**
     * Looks up on every call and never caches; a null qualifier selects the unqualified binding.
     */
    override fun invoke(): ConfigDatabase {
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(
            qualifier = qualifier?.let { named(it) }
        )
    }
}
