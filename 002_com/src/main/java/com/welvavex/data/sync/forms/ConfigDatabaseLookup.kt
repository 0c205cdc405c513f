/*
 * When invoked as a function, it returns the ConfigDatabase held in Koin's SESSION_SCOPE scope,
 * using the qualifier name if non-null.
 */
package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.named

class ConfigDatabaseLookup(private val dbClient: DbClient, private val qualifier: String?): () -> Any? {
    override fun invoke(): Any? {
        return dbClient.getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(qualifier?.let { named(it) })
    }
}
