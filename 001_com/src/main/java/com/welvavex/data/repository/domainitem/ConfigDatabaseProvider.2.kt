/*
 * Each time it is invoked, it looks up a ConfigDatabase in the Koin scope with id SESSION_SCOPE,
 * turning a non-null qualifier into a named qualifier.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifier: String?) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase = dbClient.koin.getScope("SESSION_SCOPE").get<ConfigDatabase>(qualifier?.let { name -> named(
        name
    ) }, null)
}
