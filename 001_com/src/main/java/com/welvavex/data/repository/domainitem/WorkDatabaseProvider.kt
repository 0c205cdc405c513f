/*
 * Each time it is invoked, it looks up a WorkDatabase in the Koin scope with id SESSION_SCOPE, and
 * a non-null qualifier selects the named binding.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class WorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> WorkDatabase {

    override fun invoke(): WorkDatabase = dbClient.getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>(qualifier?.let { qualifier -> named(
        qualifier
    ) }, null)
}
