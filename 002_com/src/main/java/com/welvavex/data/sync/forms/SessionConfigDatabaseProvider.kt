/*
 * Resolves a ConfigDatabase from the SESSION_SCOPE Koin scope on each call, as a function value.
 */
package com.welvavex.data.sync.forms

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.named

class  SessionConfigDatabaseProvider(private val dbClient: DbClient, private val qualifier: String?) :
    () -> ConfigDatabase {

    override fun invoke(): ConfigDatabase {
        // A null qualifier asks for the unqualified binding.
        return dbClient.getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(qualifier?.let { named(it) })
    }
}
