/*
 * A function object that resolves WorkDatabase from Koin's SESSION_SCOPE on every call. A null
 * qualifier selects the unqualified definition.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class WorkDatabaseLookup(private val dbClient: DbClient, private val qualifier: String?) :
    () -> WorkDatabase {
    override fun invoke(): WorkDatabase =
        dbClient.getKoin().getScope("SESSION_SCOPE")
            .get(WorkDatabase::class, qualifier?.let { named(it) })
}
