/*
 * Acts as a callable that fetches the WorkDatabase from the SESSION_SCOPE Koin scope whenever
 * invoked.
 */
package com.welvavex.data.sync.forms

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase

import org.koin.core.qualifier.named

class SessionWorkDatabaseProvider(private val dbClient: DbClient, private val qualifier: String?) :
    () -> WorkDatabase {

    override fun invoke(): WorkDatabase {
        // A non-null qualifier selects a named binding.
        return dbClient.getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>(qualifier?.let { named(it) })
    }
}
