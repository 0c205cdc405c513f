/*
 * Resolves the WorkDatabase from the session Koin scope on every call, using a named qualifier
 * when one is given.
 */
package com.welvavex.presenter.map

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

internal class WorkDatabaseLookup(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> WorkDatabase {
    override fun invoke(): WorkDatabase {
        // Nothing is cached here; each call asks Koin again.
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(
            qualifier = qualifier?.let { named(it) }
        )
    }

}
