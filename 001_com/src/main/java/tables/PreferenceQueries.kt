/*
 * Reads, adds and removes key/value rows in the Preference table through a SQLDelight driver.
 * Reads come back as Query objects that watch the Preference table. Each write runs its SQL and
 * then notifies that table, so any live read query registered there is told to re-run. The generic
 * mappers take positional columns, and the parameterless overloads build Preference rows.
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
    public fun <T : Any> selectAll(mapper: (key: String, value: String?) -> T) = Query(659156199, arrayOf("Preference"), driver, "Preference.sq", "selectAll", "SELECT *\nFROM Preference") {
        mapper(it.getString(0)!!, it.getString(1))
    }

    public fun selectAll(): Query<Preference> {
        return selectAll { key, value_ ->
            Preference(key, value_)
        }
    }

    /**
     * Uses a dedicated query class because the key must be bound as a parameter on every
     * execution.
     */
    public fun <T : Any> findByKey(key: String, mapper: (key: String, value: String?) -> T): Query<T> = FindByKeyQuery(key) {
        mapper(it.getString(0)!!, it.getString(1))
    }

    public fun findByKey(key: String): Query<Preference> {
        return findByKey(key) { key, value_ ->
            Preference(key, value_)
        }
    }

    /**
     * Deletes every row whose key equals the argument; no match deletes nothing and still notifies
     * listeners.
     */
    public fun deleteKey(key: String) {
        driver.execute(2016431766, """
              |DELETE
              |FROM Preference
              |WHERE key = ?
        """.trimMargin(), 1) {
          bindString(0, key)
        }
        // Tells listeners on the Preference table that its data changed, which re-runs open
        // selectAll and findByKey queries.
        notifyQueries(2016431766) { emit ->
          emit("Preference")
        }
    }

    /**
     * Plain INSERT with no conflict clause, so a duplicate key follows whatever constraint the
     * table defines.
     */
    public fun insertKey(key: String, value_: String?) {
        driver.execute(1990676168, """
              |INSERT INTO
              |Preference (key, value)
              |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, key)
          // A null value_ is bound as SQL NULL, matching the nullable value column.
          bindString(1, value_)
        }
        notifyQueries(1990676168) { emit ->
          emit("Preference")
        }
    }

    /**
     * Registers listeners on the Preference table, the same name that deleteKey and insertKey
     * emit, so changes reach this query.
     */
    private inner class FindByKeyQuery<out T : Any>(
        public val key: String,
        mapper: (SqlCursor) -> T
    ) : Query<T>(mapper) {
        public override fun addListener(listener: Query.Listener) {
            driver.addListener("Preference", listener = listener)
        }

        public override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Preference", listener = listener)
        }

        /**
         * Runs each time results are requested, binding the stored key to the single placeholder.
         */
        public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1516372431, """
        |SELECT *
        |FROM Preference
        |WHERE key = ?
        """.trimMargin(), mapper, 1) {
          bindString(0, key)
        }

        public override fun toString(): String = "Preference.sq:findByKey"
    }

}
