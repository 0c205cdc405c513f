package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

// Resolves the WorkDatabase from the session scope, optionally by named qualifier.
class WorkDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> WorkDatabase {
    /**
     * Resolved on each call, never cached; a null qualifier means the unqualified WorkDatabase
     * binding.
     */
    override fun invoke(): WorkDatabase {
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(
            qualifier = qualifier?.let { named(it) }
        )
    }
}
