/*
 * Supplies a ConfigDatabase on each call by fetching it from the session scope of the DbClient's
 * Koin container.
 */
package com.welvavex.presenter.settings

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

class ConfigDatabaseLookup(
    private val injectDB: DbClient,
    private val qualifierName: String?
) : () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase {
        // A null name yields a null qualifier, which selects the unnamed definition.
        val qualifier: Qualifier? = qualifierName?.let { named(it) }
        // Resolved from the session scope.
        return injectDB.getKoin().getScope("SESSION_SCOPE").get(ConfigDatabase::class, qualifier, null)
    }
}
