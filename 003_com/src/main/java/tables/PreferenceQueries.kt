/*
 * Reads and writes key/value rows of the Preference table through a SqlDriver. Reads return Query
 * objects that run their SQL only when executed, mapping each row through a caller's mapper or
 * into Preference. Writes run at once and then call notifyQueries with "Preference", so any query
 * listening on that table re-runs. The private Query subclass behind findByKey registers its
 * listener on the whole table, so a write to any key refreshes it.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class PreferenceQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * A null key in column 0 throws at the !!, while a null value passes through to the mapper.
   */
  public fun <T : Any> selectAll(mapper: (
    key: String,
    value_: String?,
  ) -> T): Query<T> = Query(659156199, arrayOf("Preference"), driver, "Preference.sq", "selectAll",
      "SELECT Preference.key, Preference.value\nFROM Preference") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun selectAll(): Query<Preference> = selectAll { key, value_ ->
    Preference(
      key,
      value_
    )
  }

  public fun <T : Any> findByKey(key: String, mapper: (
    key: String,
    value_: String?,
  ) -> T): Query<T> = FindByKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun findByKey(key: String): Query<Preference> = findByKey(key) { key_, value_ ->
    Preference(
      key_,
      value_
    )
  }

  /**
   * Deleting a key that is absent affects zero rows but still notifies listeners.
   */
  public fun deleteKey(key: String): QueryResult<Long> {
    val result = driver.execute(2016431766, """
    |DELETE
    |FROM Preference
    |WHERE key = ?
    """.trimMargin(), 1) {
      bindString(0, key)
    }
    notifyQueries(2016431766) { emit ->
      emit("Preference")
    }
    return result
  }

  public fun insertKey(key: String, value_: String?): QueryResult<Long> {
    val result = driver.execute(1990676168, """
    |INSERT INTO
    |Preference (key, value)
    |VALUES (?, ?)
    """.trimMargin(), 2) {
      bindString(0, key)
      // A null value_ is bound as SQL NULL.
      bindString(1, value_)
    }
    notifyQueries(1990676168) { emit ->
      emit("Preference")
    }
    return result
  }

  private inner class FindByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Preference", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Preference", listener = listener)
    }

    /**
     * The key captured at construction is bound to the single placeholder on every execution.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1516372431, """
    |SELECT Preference.key, Preference.value
    |FROM Preference
    |WHERE key = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Preference.sq:findByKey"
  }
}
