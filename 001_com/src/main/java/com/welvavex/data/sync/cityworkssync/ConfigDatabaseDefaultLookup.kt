/*
 * A function object that resolves ConfigDatabase from Koin's SESSION_SCOPE on every call. It uses
 * the named qualifier when one is given; its body matches ConfigDatabaseLookup.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ConfigDatabaseDefaultLookup(private val dbClient: DbClient, private val qualifier: String?) :
    () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase =
        dbClient.getKoin().getScope("SESSION_SCOPE")
            .get(ConfigDatabase::class, qualifier?.let { named(it) })
}
