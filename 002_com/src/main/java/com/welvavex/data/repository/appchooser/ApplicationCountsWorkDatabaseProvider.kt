/*
 * Resolves a WorkDatabase from the Koin scope with id SESSION_SCOPE on each invocation, applying
 * the optional string as a named qualifier.
 */
package com.welvavex.data.repository.appchooser

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class ApplicationCountsWorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> WorkDatabase {
    override fun invoke(): WorkDatabase = dbClient.getKoin().getScope("SESSION_SCOPE")
        .get(WorkDatabase::class, qualifier?.let { named(it) }, null)
}
