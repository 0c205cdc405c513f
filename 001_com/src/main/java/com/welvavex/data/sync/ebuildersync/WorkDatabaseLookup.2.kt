/*
 * Supplies a WorkDatabase on demand from the Koin session scope, using the qualifier name when one
 * is given.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

/** Lazily resolves [WorkDatabase] from the session scope. */
internal class WorkDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifierName: String?,
) : () -> Any {
    override fun invoke(): Any {
        val koin = dbClient.koin
        val qualifier = qualifierName?.let { named(it) }
        // Koin's getScope throws if the session scope has not been created before this call.
        val scope = koin.getScope("SESSION_SCOPE")
        return scope.get(WorkDatabase::class, qualifier, null)
    }
}
