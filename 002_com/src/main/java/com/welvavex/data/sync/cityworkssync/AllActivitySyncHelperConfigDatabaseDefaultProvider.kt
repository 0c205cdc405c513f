/*
 * Resolves a ConfigDatabase from the Koin SESSION_SCOPE each time it is invoked, so the scope must
 * exist at call time, not at construction.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class AllActivitySyncHelperConfigDatabaseDefaultProvider(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> ConfigDatabase {
    /**
     * A null qualifier asks for the unqualified binding; otherwise named(qualifier) selects one.
     */
    override fun invoke(): ConfigDatabase = dbClient.getKoin().getScope("SESSION_SCOPE")
        .get<ConfigDatabase>(ConfigDatabase::class, qualifier?.let { named(it) }, null)
}
