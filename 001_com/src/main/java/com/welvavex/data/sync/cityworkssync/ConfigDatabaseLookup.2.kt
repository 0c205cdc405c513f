package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.named

/**
 * Lambda that resolves [ConfigDatabase] from the session scope on each invocation.
 */
internal class ConfigDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase {
        // A null qualifier passes no Koin qualifier, so the default ConfigDatabase binding in
        // SESSION_SCOPE is returned.
        val koinQualifier = qualifier?.let { named(it) }
        return dbClient.koin.getScope("SESSION_SCOPE")
            .get<ConfigDatabase>(qualifier = koinQualifier)
    }
}
