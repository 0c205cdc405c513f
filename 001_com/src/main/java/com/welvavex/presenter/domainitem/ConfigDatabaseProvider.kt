package com.welvavex.presenter.domainitem

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

// Resolves the ConfigDatabase from the session scope, optionally by a named qualifier
class ConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase {
        // A null qualifier resolves the unqualified ConfigDatabase binding in the session scope.
        val qualifierNamed = qualifier?.let { named(it) }
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(
            clazz = ConfigDatabase::class,
            qualifier = qualifierNamed
        )
    }
}
