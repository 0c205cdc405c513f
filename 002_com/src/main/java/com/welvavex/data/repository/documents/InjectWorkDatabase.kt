/*
 * Resolves a WorkDatabase from the Koin session scope each time this function object is invoked.
 */
package com.welvavex.data.repository.documents

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

class InjectWorkDatabase(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> Any {
    /**
     * A null qualifier requests the unqualified WorkDatabase binding.
     */
    override fun invoke(): Any =
        dbClient.getKoin().getScope("SESSION_SCOPE").get(
            WorkDatabase::class,
            qualifier = qualifier?.let { named(it) },
            parameters = null,
        )
}
