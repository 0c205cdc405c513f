/*
 * Provides a read-only live query over all IdentityProvider rows. Rows go either through a
 * caller's mapper or into IdentityProvider objects built by the no-argument overload.
 */
package tables.bootstrap

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class IdentityProviderQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position; a NULL in id, active or version fails the non-null assertion and
   * throws.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    active: Long,
    version: Long,
    description: String?,
    serverurl: String?,
    webmaps: Long?,
  ) -> T): Query<T> = Query(-1329443597, arrayOf("IdentityProvider"), driver,
      "IdentityProvider.sq", "selectAll", """
  |SELECT *
  |FROM IdentityProvider
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)
    )
  }

  /**
   * Passes the mapped columns straight into the constructor in table order.
   */
  public fun selectAll(): Query<IdentityProvider> = selectAll { id, active, version, description,
      serverurl, webmaps ->
    IdentityProvider(
      id,
      active,
      version,
      description,
      serverurl,
      webmaps
    )
  }
}
