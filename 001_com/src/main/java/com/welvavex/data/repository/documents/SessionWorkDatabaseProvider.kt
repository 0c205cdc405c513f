/*
 * Supplies the session WorkDatabase as a function, resolving it from the Koin session scope on
 * every call.
 */
package com.welvavex.data.repository.documents

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class SessionWorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> WorkDatabase {
    /**
     * A null qualifier requests the unqualified binding.
     */
    override fun invoke(): WorkDatabase = dbClient.getKoin()
        .getScope("SESSION_SCOPE")
        .get<WorkDatabase>(qualifier = qualifier?.let(::named), parameters = null)
}
