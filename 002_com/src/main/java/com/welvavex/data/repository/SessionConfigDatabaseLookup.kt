package com.welvavex.data.repository

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.named

// Resolves the ConfigDatabase from the session scope, optionally by a named qualifier.
class SessionConfigDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase {
        // Fails if the session scope is not open; a null qualifier resolves the unqualified
        // binding.
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(qualifier = qualifier?.let { named(it) })
    }
}
