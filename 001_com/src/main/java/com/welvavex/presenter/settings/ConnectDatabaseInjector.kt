/*
 * Lazily resolves a ConnectDatabase from the "SESSION_SCOPE" Koin scope of the client's container.
 * A non-null qualifier string becomes a named qualifier, and null asks for the unqualified
 * binding.
 */
package com.welvavex.presenter.settings

import com.welvavex.connect.ConnectDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ConnectDatabaseInjector(
    private val dbClient: DbClient, private val qualifier: String?): () -> ConnectDatabase  {

    @Suppress("RedundantNullableReturnType")
    override fun invoke(): ConnectDatabase {
        val koin = dbClient.getKoin()
        val injectQualifier = qualifier?.let { named(it) }
        return koin.getScope("SESSION_SCOPE").get(qualifier = injectQualifier)
    }
}
