/*
 * Resolves a WorkDatabase from the Koin scope with id SESSION_SCOPE on each invoke, which must
 * therefore already be open, optionally matching a named qualifier.
 */
package com.welvavex.data.repository

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class WorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifierName: String? = null,
) : Function0<WorkDatabase> {
    override fun invoke(): WorkDatabase {
        val sessionScope: Scope = dbClient.getKoin().getScope("SESSION_SCOPE")
        // A null qualifierName yields a null qualifier, so the unqualified WorkDatabase definition
        // is resolved.
        val qualifier: Qualifier? = qualifierName?.let { name -> named(name) }
        return sessionScope.get(WorkDatabase::class, qualifier)
    }
}
