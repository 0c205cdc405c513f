/*
 * Each call fetches a WorkDatabase from the Koin scope with id SESSION_SCOPE, so callers can hold
 * the lookup as a plain function.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class WorkDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> WorkDatabase {
    override fun invoke(): WorkDatabase =
        dbClient.getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>(
            qualifier = if (qualifier != null) {
                named(qualifier)
            } else {
                null
            },
        )
}
