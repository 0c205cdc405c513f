/*
 * Acts as a function object that looks up a ConnectDatabase in the DbClient's Koin session scope
 * on every invocation, optionally by name.
 */
package com.welvavex.presenter.settings

import com.welvavex.connect.ConnectDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

class ConnectDatabaseLookup(
    private val injectDB: DbClient,
    private val qualifierName: String?
) : () -> ConnectDatabase {
    override fun invoke(): ConnectDatabase {
        // Without a name, no qualifier is passed, so the default binding is used.
        val qualifier: Qualifier? = qualifierName?.let { named(it) }
        // See ConfigDatabaseLookup: resolved from the session scope.
        return injectDB.getKoin().getScope("SESSION_SCOPE").get(ConnectDatabase::class, qualifier, null)
    }
}
