/*
 * Exposes typed SQLDelight reads and writes over the CWModule table, plus one aggregate read that
 * also joins CWEntity. Each read comes in two forms: a generic one that passes the raw cursor
 * columns to a caller's mapper, and a convenience one that builds the row class through it. Reads
 * return Query objects that run when executed and re-run for their listeners when a watched table
 * is notified. insert and deleteById notify "CWModule" after writing, so those listeners refresh.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class CWModuleQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The numeric first argument identifies the statement to the driver. The table array lists which
   * table notifications re-run this query's listeners.
   */
  public fun <T : Any> selectAll(mapper: (cwModule: String?, cwModuleName: String?) -> T): Query<T> =
      Query(-1634952629, arrayOf("CWModule"), driver, "CWModule.sq", "selectAll", """
  |SELECT CWModule.cwModule, CWModule.cwModuleName
  |FROM CWModule
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)
    )
  }

  public fun selectAll(): Query<CWModule> = selectAll { cwModule, cwModuleName ->
    CWModule(
      cwModule,
      cwModuleName
    )
  }

  /**
   * The LEFT JOIN keeps modules with no matching CWEntity rows, and COUNT(ce.code) counts only
   * non-null codes, so such a module gets 0. A module with three entities, one of which has a null
   * code, gets 2. Because the query watches both tables, a change to either one refreshes it.
   */
  public fun <T : Any> findAllWithCWEnityCount(mapper: (
    cwModule: String?,
    cwModuleName: String?,
    childCounts: Long,
  ) -> T): Query<T> = Query(1759607314, arrayOf("CWModule", "CWEntity"), driver, "CWModule.sq",
      "findAllWithCWEnityCount", """
  |SELECT
  |    cm.cwModule, cm.cwModuleName,
  |    COALESCE(COUNT(ce.code), 0) AS childCounts
  |FROM
  |    CWModule cm
  |LEFT JOIN CWEntity ce ON
  |    cm.cwModule = ce.module
  |GROUP BY
  |    cm.cwModule
  |ORDER BY
  |	cm.cwModuleName
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2)!!
    )
  }

  public fun findAllWithCWEnityCount(): Query<FindAllWithCWEnityCount> =
      findAllWithCWEnityCount { cwModule, cwModuleName, childCounts ->
    FindAllWithCWEnityCount(
      cwModule,
      cwModuleName,
      childCounts
    )
  }

  /**
   * Binds both fields in column order and returns the driver's result. Notifying afterwards wakes
   * every listener registered on CWModule, including selectById queries.
   */
  public fun insert(CWModule: CWModule): QueryResult<Long> {
    val result = driver.execute(1760016691, """INSERT INTO CWModule (cwModule, cwModuleName) VALUES (?, ?)""",
        2) {
      bindString(0, CWModule.cwModule)
      bindString(1, CWModule.cwModuleName)
    }
    notifyQueries(1760016691) { emit ->
      emit("CWModule")
    }
    return result
  }

  public fun <T : Any> selectById(cwModule: String?, mapper: (cwModule: String?, cwModuleName: String?) -> T): Query<T> =
      SelectByIdQuery(cwModule) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)
    )
  }

  public fun selectById(cwModule: String?): Query<CWModule> = selectById(cwModule) { cwModule_, cwModuleName ->
    CWModule(
      cwModule_,
      cwModuleName
    )
  }

  /**
   * A null key deletes rows whose cwModule IS NULL. Because the SQL text changes with the
   * argument, no statement id is passed here, while the notification still uses a fixed id.
   */
  public fun deleteById(cwModule: String?): QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM CWModule
        |WHERE cwModule ${ if (cwModule == null) "IS" else "=" } ?
        """.trimMargin(), 1) {
      bindString(0, cwModule)
    }
    notifyQueries(-1011475390) { emit ->
      emit("CWModule")
    }
    return result
  }

  /**
   * Keeps the argument so the SQL is bound each time the query executes. Listeners are attached
   * only to the CWModule table.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val cwModule: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWModule", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWModule", listener = listener)
    }

    // A null argument needs IS, since "= NULL" never matches in SQL.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWModule.cwModule, CWModule.cwModuleName
    |FROM CWModule
    |WHERE cwModule ${ if (cwModule == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, cwModule)
    }

    override fun toString(): String = "CWModule.sq:selectById"
  }
}
