/*
 * Reads and writes GlobalPreference rows through an SQLDelight SqlDriver. Both selects map each
 * cursor row by column index, with column 0 as the key (asserted non-null) and column 1 as the
 * nullable value, through a caller-supplied mapper. Overloads without a mapper build
 * GlobalPreference objects. Each write runs its statement and then notifies the GlobalPreference
 * table, so live queries from selectAll and findByKey re-run.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class GlobalPreferenceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (key: String, value_: String?) -> T): Query<T> = Query(185963908, arrayOf("GlobalPreference"), driver, "GlobalPreference.sq", "selectAll", """
  |SELECT *
  |FROM GlobalPreference
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun selectAll(): Query<GlobalPreference> = selectAll { key, value_ ->
    GlobalPreference(
      key,
      value_
    )
  }

  /**
   * Uses a dedicated query class so the key is bound again each time the query executes.
   */
  public fun <T : Any> findByKey(key: String, mapper: (key: String, value_: String?) -> T): Query<T> = FindByKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun findByKey(key: String): Query<GlobalPreference> = findByKey(key) { key_, value_ ->
    GlobalPreference(
      key_,
      value_
    )
  }

  public fun deleteKey(key: String) {
    driver.execute(1543239475, """
        |DELETE
        |FROM GlobalPreference
        |WHERE key = ?
        """.trimMargin(), 1) {
          bindString(0, key)
        }
    // Without this notification, observers of selectAll or findByKey would keep results that still
    // include the deleted row.
    notifyQueries(1543239475) { emit ->
      emit("GlobalPreference")
    }
  }

  public fun insertKey(key: String, value_: String?) {
    driver.execute(1517483877, """
        |INSERT INTO
        |GlobalPreference (key, value)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, key)
          // A null value_ is bound as SQL NULL, which matches the nullable value column read back
          // at index 1.
          bindString(1, value_)
        }
    notifyQueries(1517483877) { emit ->
      emit("GlobalPreference")
    }
  }

  private inner class FindByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners register by table name, so a write to any key re-triggers this query, not just
     * writes to its own key.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("GlobalPreference", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GlobalPreference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1989564722, """
    |SELECT *
    |FROM GlobalPreference
    |WHERE key = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "GlobalPreference.sq:findByKey"
  }
}
