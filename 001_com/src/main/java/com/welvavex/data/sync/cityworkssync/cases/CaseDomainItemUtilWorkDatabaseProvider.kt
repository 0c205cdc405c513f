/*
 * Implements () -> WorkDatabase, resolving from Koin's SESSION_SCOPE on every invoke rather than
 * at construction. The named qualifier is used only when qualifierName is non-null.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class CaseDomainItemUtilWorkDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifierName: String?
) : () -> WorkDatabase {
    override operator fun invoke(): WorkDatabase {
        return dbClient.getKoin().getScope("SESSION_SCOPE").get(
            qualifier = qualifierName?.let { named(it) },
        )
    }
}
