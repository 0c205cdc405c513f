/*
 * On each invoke, ConfigDatabase is fetched from the Koin scope "SESSION_SCOPE", named by the
 * qualifier when one is given.
 */
package com.welvavex.presenter.map

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class SessionConfigDatabaseProvider(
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
