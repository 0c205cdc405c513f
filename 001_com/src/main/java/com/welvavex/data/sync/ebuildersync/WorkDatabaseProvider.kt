/*
 * Resolves the WorkDatabase from the Koin scope with id "SESSION_SCOPE", using the named qualifier
 * when given and the default binding when null.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class WorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> WorkDatabase {
    override fun invoke(): WorkDatabase =
        with(dbClient) {
            getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>(qualifier = qualifier?.let { named(qualifier) })
        }
}
