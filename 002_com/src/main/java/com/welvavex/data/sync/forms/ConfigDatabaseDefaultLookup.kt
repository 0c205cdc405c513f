/*
 * Each call fetches a ConfigDatabase from Koin's "SESSION_SCOPE" scope, narrowed by a named
 * qualifier when one is given.
 */
package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.named

class ConfigDatabaseDefaultLookup(private val dbClient: DbClient, private val qualifier: String?): () -> Any? {
    override fun invoke(): Any? {
        return dbClient.getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(qualifier?.let { named(it) })
    }
}
