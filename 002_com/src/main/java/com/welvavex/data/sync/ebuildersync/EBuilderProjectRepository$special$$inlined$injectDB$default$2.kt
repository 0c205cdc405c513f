/*
 * Each invoke resolves a WorkDatabase from the Koin scope with id SESSION_SCOPE, named by the
 * qualifier string when it is non-null.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

public class `EBuilderProjectRepository$special$$inlined$injectDB$default$2`(
  private val dbClient: DbClient,
  private val qualifier: String?
) : Function0<WorkDatabase> {
  public override operator fun invoke(): WorkDatabase {
    val namedQualifier: Qualifier? = qualifier?.let {
      named(it)
    }
    return dbClient.getKoin().getScope("SESSION_SCOPE").get<WorkDatabase>(qualifier = namedQualifier,
        parameters = null)
  }
}
