/*
 * Function object that, on each invoke, fetches a ConfigDatabase from the Koin scope with id
 * SESSION_SCOPE, under a named qualifier when one is given.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

public class `EBuilderProjectRepository$special$$inlined$injectDB$default$1`(
  private val dbClient: DbClient,
  private val qualifier: String?
) : Function0<ConfigDatabase> {
  public override operator fun invoke(): ConfigDatabase {
    // A null qualifier string means an unqualified lookup.
    val namedQualifier: Qualifier? = qualifier?.let {
      named(it)
    }
    // Koin's getScope throws if the session scope has not been created yet.
    return dbClient.getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>(qualifier = namedQualifier,
        parameters = null)
  }
}
