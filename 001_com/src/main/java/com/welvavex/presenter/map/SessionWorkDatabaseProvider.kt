/*
 * The same per-call session lookup for WorkDatabase: each invoke fetches it from Koin's
 * "SESSION_SCOPE", named by the qualifier if present.
 */
package com.welvavex.presenter.map

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class SessionWorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> WorkDatabase {
    override fun invoke(): WorkDatabase {
        return dbClient.getKoin().getScope("SESSION_SCOPE")
            .get(WorkDatabase::class, qualifier?.let {
                named(
                    it
                )
            })
    }
}
