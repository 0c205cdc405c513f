/*
 * Resolves a WorkDatabase with the same lookup as CaseDomainItemUtilWorkDatabaseProvider:
 * SESSION_SCOPE on every invoke, with a named qualifier only when one is given.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class CaseSyncWorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifierName: String?
) : () -> WorkDatabase {
    override operator fun invoke(): WorkDatabase {
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(
            qualifier = qualifierName?.let { named(it) },
        )
    }
}
