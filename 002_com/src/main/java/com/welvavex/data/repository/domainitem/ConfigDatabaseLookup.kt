/*
 * Acts as a ConfigDatabase provider: each call resolves it from the Koin scope with id
 * SESSION_SCOPE, applying qualifierName as a named qualifier when it is non-null.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.named

class ConfigDatabaseLookup(private val dbClient: DbClient, private val qualifierName: String? = null) :
    () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase = with(dbClient.getKoin()) {
        getScope("SESSION_SCOPE").get(
            ConfigDatabase::class,
            qualifierName?.let { named(it) },
            null
        )
    }
}
