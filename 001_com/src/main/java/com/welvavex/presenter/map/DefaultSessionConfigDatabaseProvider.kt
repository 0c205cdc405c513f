/*
 * Each call looks up ConfigDatabase in the Koin scope "SESSION_SCOPE" instead of caching it, so
 * callers get the session's current instance.
 */
package com.welvavex.presenter.map

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class DefaultSessionConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?,
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase {
        return dbClient.getKoin().getScope("SESSION_SCOPE")
            .get(ConfigDatabase::class, qualifier?.let {
                named(
                    it
                )
            })
    }
}
