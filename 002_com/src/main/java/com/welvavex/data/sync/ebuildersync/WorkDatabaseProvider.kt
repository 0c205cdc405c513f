/*
 * Resolves the WorkDatabase from the Koin session scope on every invocation instead of holding one
 * instance.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

class WorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?
) : () -> WorkDatabase {

    override fun invoke(): WorkDatabase {
        // A null qualifier asks for the unnamed WorkDatabase definition.
        val named: Qualifier? = qualifier?.let { named(it) }
        val sessionScope = dbClient.getKoin().getScope("SESSION_SCOPE")
        return sessionScope.get<WorkDatabase>(qualifier = named)
    }
}
