/*
 * Supplies a ConfigDatabase on each invocation by asking Koin's session scope for one, named by
 * the qualifier when one is given, otherwise unqualified.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient

import org.koin.core.qualifier.named

class CreateDomainItemHelperSpecialInjectDb(
    private val injectDB: DbClient,
    private val qualifier: String?
): () -> ConfigDatabase {
    override fun invoke(): ConfigDatabase {
        return injectDB.getKoin().getScope("SESSION_SCOPE").get(qualifier?.let { named(it) })
    }
}
