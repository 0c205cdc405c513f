package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

/**
 * Resolves the [WorkDatabase] from the SESSION_SCOPE Koin scope
 * @param qualifier Optional name of the [WorkDatabase] definition
 */
class WorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> WorkDatabase {
    override fun invoke(): WorkDatabase {
        // Resolved on every call, so each call reads the current SESSION_SCOPE. A null qualifier
        // selects the unnamed definition.
        return dbClient.getKoin()
            .getScope("SESSION_SCOPE")
            .get<WorkDatabase>(qualifier = qualifier?.let { named(it) })
    }
}
