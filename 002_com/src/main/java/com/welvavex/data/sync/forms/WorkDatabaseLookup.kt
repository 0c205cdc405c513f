/*
 * Each call looks up a WorkDatabase in Koin's SESSION_SCOPE scope, passing the qualifier as a
 * named key when it is present.
 */
package com.welvavex.data.sync.forms

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase

import org.koin.core.qualifier.named

class WorkDatabaseLookup(private val dbClient: DbClient, private val qualifier: String?): () -> Any? {
    override fun invoke(): Any? {
        return dbClient.getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>(qualifier?.let { named(it) })
    }
}
