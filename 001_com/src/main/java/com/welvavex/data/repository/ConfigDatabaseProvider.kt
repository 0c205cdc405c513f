/*
 * Resolves a ConfigDatabase from the Koin scope with id SESSION_SCOPE on each invoke, which must
 * therefore already be open, optionally matching a named qualifier.
 */
package com.welvavex.data.repository

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

class ConfigDatabaseProvider(
    private val dbClient: DbClient,
    private val qualifierName: String? = null,
) : Function0<ConfigDatabase> {
    override fun invoke(): ConfigDatabase {
        val sessionScope: Scope = dbClient.getKoin().getScope("SESSION_SCOPE")
        // A null qualifierName yields a null qualifier, so the unqualified ConfigDatabase
        // definition is resolved.
        val qualifier: Qualifier? = qualifierName?.let { name -> named(name) }
        return sessionScope.get(ConfigDatabase::class, qualifier)
    }
}
