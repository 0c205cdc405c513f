/*
 * Lazily resolves a ConfigDatabase from the "SESSION_SCOPE" Koin scope of the client's container.
 * A non-null qualifier string becomes a named qualifier, and null asks for the unqualified
 * binding.
 */
package com.welvavex.presenter.settings

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ConfigDatabaseInjector(
    private val dbClient: DbClient, private val qualifier: String?): () -> ConfigDatabase  {

    @Suppress("RedundantNullableReturnType")
    override fun invoke(): ConfigDatabase {
        val koin = dbClient.getKoin()
        val injectQualifier = qualifier?.let { named(it) }
        return koin.getScope("SESSION_SCOPE").get(qualifier = injectQualifier)
    }
}
