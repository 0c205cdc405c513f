/*
 * Supplies a ConfigDatabase on demand by resolving it from the Koin scope "SESSION_SCOPE",
 * optionally under a named qualifier.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

class ApplicationSyncConfigDatabase(
  private val dbClient: DbClient,
  private val qualifier: String?
) : () -> ConfigDatabase? {

  /**
   * Resolves on every call, so that scope must already exist; a null qualifier selects the unnamed
   * definition.
   */
  override fun invoke(): ConfigDatabase? = dbClient.getKoin()
    .getScope("SESSION_SCOPE")
    .get<ConfigDatabase>(qualifier = qualifier?.let { named(it) })
}
