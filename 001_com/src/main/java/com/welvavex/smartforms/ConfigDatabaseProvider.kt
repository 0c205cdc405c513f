package com.welvavex.smartforms

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

// Resolves ConfigDatabase from the session scope of the DbClient's Koin instance
class ConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> Any? {
    /**
     * This resolves on every call, and Koin's getScope throws if SESSION_SCOPE is not open. A null
     * qualifier selects the unqualified binding.
     */
    override fun invoke(): Any? {
        val koin = dbClient.getKoin()
        val qualifierValue = qualifier?.let { named(it) }
        return koin.getScope("SESSION_SCOPE")
            .get<ConfigDatabase>(ConfigDatabase::class, qualifierValue, null)
    }
}
