/*
 * Reads and writes the GlobalPreference key/value table through a SQLDelight driver. Read methods
 * return Query objects that map each cursor row with a caller lambda or into GlobalPreference.
 * Write methods run their statement at once and then notify the driver under the
 * "GlobalPreference" table name. That notification re-triggers every query listening on that name,
 * including FindByKeyQuery.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class GlobalPreferenceQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Column 0 is asserted non-null, so a row with a null key throws here, while column 1 is passed
   * through and may be null; the query is registered under GlobalPreference so the writes below
   * refresh it.
   */
  public fun <T : Any> selectAll(mapper: (key: String, value: String?) -> T): Query<T> = Query(
      185_963_908, arrayOf("GlobalPreference"), driver, "GlobalPreference.sq", "selectAll", """
      |SELECT GlobalPreference.key, GlobalPreference.value
      |FROM GlobalPreference
      """.trimMargin()
  ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun selectAll(): Query<GlobalPreference> = selectAll { key, value_ ->
    GlobalPreference(
      key, value_
    )
  }

  /**
   * The key is not bound here; FindByKeyQuery keeps it and binds it on every execution, so re-runs
   * after a notification look up the same key.
   */
  public fun <T : Any> findByKey(key: String, mapper: (key: String, value: String?) -> T): Query<T>
      = FindByKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun findByKey(key: String): Query<GlobalPreference> = findByKey(key) { key_, value_ ->
    GlobalPreference(
      key_, value_
    )
  }

  public fun deleteKey(key: String): QueryResult<Long> {
    val result = driver.execute(1_543_239_475, """
        |DELETE
        |FROM GlobalPreference
        |WHERE key = ?
        """.trimMargin(), 1) {
          bindString(0, key)
        }
    // Runs after the delete so re-running listeners no longer see the row; it is sent even when no
    // row matched.
    notifyQueries(1_543_239_475) { emit ->
      emit("GlobalPreference")
    }
    return result
  }

  public fun insertKey(key: String, value_: String?): QueryResult<Long> {
    val result = driver.execute(1_517_483_877, """
        |INSERT INTO
        |GlobalPreference (key, value)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, key)
          // A null value_ binds SQL NULL, which selectAll and findByKey hand back as a null value.
          bindString(1, value_)
        }
    notifyQueries(1_517_483_877) { emit ->
      emit("GlobalPreference")
    }
    return result
  }

  private inner class FindByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Only changes emitted under the GlobalPreference name reach this listener, which is the name
     * deleteKey and insertKey emit.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("GlobalPreference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("GlobalPreference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_989_564_722, """
        |SELECT GlobalPreference.key, GlobalPreference.value
        |FROM GlobalPreference
        |WHERE key = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "GlobalPreference.sq:findByKey"
  }
}
