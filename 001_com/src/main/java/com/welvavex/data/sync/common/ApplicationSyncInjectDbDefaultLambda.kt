/*
 * Resolves a ConfigDatabase from the DbClient's Koin SESSION_SCOPE each time it is invoked, named
 * by qualifier when one is given.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ApplicationSyncInjectDbDefaultLambda(private val thisInjectDB: DbClient, private val qualifier: String?) :
    () -> ConfigDatabase {
        override fun invoke(): ConfigDatabase = thisInjectDB.getKoin().getScope("SESSION_SCOPE").get(qualifier?.let { named(it) })
    }
