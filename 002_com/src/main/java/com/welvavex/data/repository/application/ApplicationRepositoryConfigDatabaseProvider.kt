/*
 * Resolves the ConfigDatabase for ApplicationRepository from the Koin scope with id SESSION_SCOPE
 * on each invocation, applying the optional string as a named qualifier.
 */
package com.welvavex.data.repository.application

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ApplicationRepositoryConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase = dbClient.getKoin().getScope("SESSION_SCOPE")
        .get(ConfigDatabase::class, qualifier?.let { named(it) }, null)
}
