package com.welvavex.data.repository.domainitem

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

// Resolves the ConfigDatabase from the session scope, optionally by a named qualifier.
class ConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> Any {
    override fun invoke(): Any {
        // A null qualifier asks for the unnamed ConfigDatabase binding. Koin throws if
        // SESSION_SCOPE was not created.
        return dbClient.getKoin().getScope("SESSION_SCOPE")
            .get(ConfigDatabase::class, qualifier?.let { named(it) }, null)
    }
}
