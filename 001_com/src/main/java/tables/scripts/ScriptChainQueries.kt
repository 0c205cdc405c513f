/*
 * Reads every ScriptChain row as an id and optional version, either through a caller-supplied
 * mapper or as ScriptChain objects.
 */
package tables.scripts

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class ScriptChainQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 is asserted non-null, so a null id throws, while a null version passes through.
   */
  public fun <T : Any> selectAll(mapper: (id: kotlin.String, version: kotlin.Long?) -> T): Query<T>
      = Query(1_555_268_572, arrayOf("ScriptChain"), driver, "ScriptChain.sq", "selectAll",
      "SELECT ScriptChain.id, ScriptChain.version\nFROM ScriptChain") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)
    )
  }

  /**
   * Calls the mapper overload, building a ScriptChain from each row.
   */
  public fun selectAll(): Query<ScriptChain> = selectAll { id, version ->
    ScriptChain(
      id,
      version
    )
  }
}
