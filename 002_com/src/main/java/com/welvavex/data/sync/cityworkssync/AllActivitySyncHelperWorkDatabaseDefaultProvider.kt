package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

/**
 * Returns a WorkDatabase by looking it up in the Koin SESSION_SCOPE on every invoke, so that scope
 * must exist when called.
 */
class AllActivitySyncHelperWorkDatabaseDefaultProvider(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> WorkDatabase {
    /**
     * A null qualifier requests the unqualified binding; otherwise named(qualifier) selects one.
     */
    override fun invoke(): WorkDatabase = dbClient.getKoin().getScope("SESSION_SCOPE")
        .get<WorkDatabase>(WorkDatabase::class, qualifier?.let { named(it) }, null)
}
