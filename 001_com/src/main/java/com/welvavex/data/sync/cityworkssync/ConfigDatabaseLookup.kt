/*
 * Resolves ConfigDatabase from the Koin scope with id SESSION_SCOPE on every invoke. A null
 * qualifier selects the unqualified definition.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ConfigDatabaseLookup(private val dbClient: DbClient, private val qualifier: String?) :
    () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase =
        dbClient.getKoin().getScope("SESSION_SCOPE")
            .get(ConfigDatabase::class, qualifier?.let { named(it) })
}
