package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

// Resolves the ConfigDatabase from the session scope, optionally by named qualifier.
class PelnetixDataRepositorySpecialInjectDB1(
    private val thisInjectDB: DbClient, private val qualifierName: String?) : Function0<Any?> {
    override fun invoke(): Any? {
        // Resolved on every call, not cached; a null qualifierName resolves the unqualified
        // ConfigDatabase definition.
        return thisInjectDB.getKoin().getScope("SESSION_SCOPE").get(ConfigDatabase::class, qualifierName?.let { named(it) }, null)
    }
}
