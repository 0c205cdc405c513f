/*
 * Supplies a WorkDatabase on each invocation by resolving it from the Koin SESSION_SCOPE with the
 * optional qualifier name, so the session-bound instance is looked up when it is used.
 */
package com.welvavex.data.sync.common

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase

import org.koin.core.qualifier.named

class WorkDatabaseInjector(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> WorkDatabase {

    // Resolves the work database from the session scope
    override fun invoke(): WorkDatabase {
        // A null qualifier requests the unqualified WorkDatabase definition.
        return dbClient
            .getKoin()
            .getScope("SESSION_SCOPE")
            .get(WorkDatabase::class, qualifier?.let { named(it) }, null)
    }
}
