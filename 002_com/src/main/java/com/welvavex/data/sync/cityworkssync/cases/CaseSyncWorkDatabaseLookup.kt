package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

// Resolves the WorkDatabase from the session scope, optionally by named qualifier.
class CaseSyncWorkDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> WorkDatabase {
    override fun invoke(): WorkDatabase {
        // Koin's getScope throws when no scope with id SESSION_SCOPE is open, so call this only
        // while that scope exists.
        return dbClient.getKoin().getScope("SESSION_SCOPE")
            .get(qualifier = qualifier?.let { named(it) })
    }
}
