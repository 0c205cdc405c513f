package com.welvavex.data.repository.attachments

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase

import org.koin.core.qualifier.named

// Resolves the WorkDatabase from the Koin session scope, optionally by a named qualifier.
class SessionWorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifierName: String?
) : (() -> WorkDatabase) {
    override fun invoke(): WorkDatabase {
        // A null qualifierName resolves the unqualified WorkDatabase binding.
        val qualifier = qualifierName?.let { name -> named(name) }
        // Looked up again on every call, so a recreated session scope is picked up; the scope must
        // already exist.
        return dbClient.getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>(qualifier = qualifier)
    }
}
