/*
 * Resolves a ConfigDatabase from the Koin scope named SESSION_SCOPE on every call, and applies the
 * qualifier name only when one is given.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ConfigDatabaseLookup(private val dbClient: DbClient, private val qualifierName:String?): () -> Any?{
    override fun invoke(): Any? {
        return dbClient
            .getKoin()
            .getScope("SESSION_SCOPE")
            .get(ConfigDatabase::class, if(qualifierName != null) named(qualifierName) else null, null)
    }
}
