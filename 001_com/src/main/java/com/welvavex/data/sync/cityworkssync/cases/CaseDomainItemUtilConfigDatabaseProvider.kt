/*
 * Implements () -> ConfigDatabase, so it can be passed wherever a database-returning function is
 * expected. Each invoke resolves the database from Koin's SESSION_SCOPE, qualified by name only
 * when qualifierName is non-null.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class CaseDomainItemUtilConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifierName: String?
) : () -> ConfigDatabase {
    override operator fun invoke(): ConfigDatabase {
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(
            qualifier = qualifierName?.let { named(it) },
        )
    }
}
