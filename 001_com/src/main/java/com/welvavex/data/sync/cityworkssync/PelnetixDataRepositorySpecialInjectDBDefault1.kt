package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

// Resolves the ConfigDatabase from the session scope, optionally by named qualifier.
class PelnetixDataRepositorySpecialInjectDBDefault1(
    private val thisInjectDB: DbClient, private val qualifierName: String?) : Function0<Any?> {
    override fun invoke(): Any? {
        // Koin throws if SESSION_SCOPE is not open; a null qualifierName selects the unqualified
        // binding.
        return thisInjectDB.getKoin().getScope("SESSION_SCOPE").get(ConfigDatabase::class, qualifierName?.let { named(it) }, null)
    }
}
