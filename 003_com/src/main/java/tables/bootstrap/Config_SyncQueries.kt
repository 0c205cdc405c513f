/*
 * Reads and writes per-user sync configuration rows in Config_Sync. selectAll and findByUserId
 * return queries that listen on the "Config_Sync" table. Both writes, insertInto and
 * updateUpgradeByUserId, notify that table after they execute, so those queries are told to
 * re-run. findByUserId filters on user_id and subModule through a private Query subclass that
 * builds its SQL at execution time, which lets it match a null subModule.
 */
package tables.bootstrap

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
class Config_SyncQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    fun selectAll(): Query<Config_Sync> = selectAll { serverUrl, serverVersion, subModule, timestamp, upgradeRequired, user_id ->
        Config_Sync(
            serverUrl,
            serverVersion,
            subModule,
            timestamp,
            upgradeRequired,
            user_id,
        )
    }

    /**
     * Only subModule may be null here. The other five columns are read with !!, so a NULL in any
     * of them throws while mapping.
     */
    fun <T : Any> selectAll(mapper: (
        serverUrl: String,
        serverVersion: String,
        subModule: String?,
        timestamp: Long,
        upgradeRequired: String,
        user_id: String,
    ) -> T): Query<T> = Query(-981457580, arrayOf("Config_Sync"), driver, "Config_Sync.sq", "selectAll", """
    |SELECT Config_Sync.serverUrl, Config_Sync.serverVersion, Config_Sync.subModule, Config_Sync.timestamp, Config_Sync.upgradeRequired, Config_Sync.user_id
    |FROM Config_Sync
    """.trimMargin()) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2),
        cursor.getLong(3)!!,
        cursor.getString(4)!!,
        cursor.getString(5)!!
      )
    }

    /**
     * The lambda parameters carry a trailing underscore so they do not shadow this method's own
     * user_id and subModule arguments.
     */
    fun findByUserId(user_id: String, subModule: String?): Query<Config_Sync> = findByUserId(user_id, subModule) { serverUrl, serverVersion, subModule_, timestamp, upgradeRequired, user_id_ ->
        Config_Sync(
            serverUrl,
            serverVersion,
            subModule_,
            timestamp,
            upgradeRequired,
            user_id_,
        )
    }

    fun <T : Any> findByUserId(
        user_id: String,
        subModule: String?,
        mapper: (
            serverUrl: String,
            serverVersion: String,
            subModule: String?,
            timestamp: Long,
            upgradeRequired: String,
            user_id: String,
        ) -> T,
    ): Query<T> = FindByUserIdQuery(user_id, subModule) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            cursor.getLong(3)!!,
            cursor.getString(4)!!,
            cursor.getString(5)!!
        )
    }

    fun insertInto(Config_Sync: Config_Sync): QueryResult<Long> {
        val result = driver.execute(-2033018806, """
        |INSERT INTO Config_Sync(serverUrl, serverVersion, subModule, timestamp, upgradeRequired, user_id)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
            bindString(0, Config_Sync.serverUrl)
            bindString(1, Config_Sync.serverVersion)
            bindString(2, Config_Sync.subModule)
            bindLong(3, Config_Sync.timestamp)
            bindString(4, Config_Sync.upgradeRequired)
            bindString(5, Config_Sync.user_id)
        }
        notifyQueries(-2033018806) { emit ->
      emit("Config_Sync")
    }
        return result
    }

    /**
     * The update matches on user_id alone, so every row for that user changes whatever its
     * subModule. For example, a user with rows for two subModules gets the new upgradeRequired
     * value in both rows.
     */
    fun updateUpgradeByUserId(upgradeRequired: String, userId: String): QueryResult<Long> {
        val result = driver.execute(1906666367, """
        |UPDATE Config_Sync
        |SET upgradeRequired = ?
        |WHERE user_id = ?
        """.trimMargin(), 2) {
            bindString(0, upgradeRequired)
            bindString(1, userId)
        }
        notifyQueries(1906666367) { emit ->
      emit("Config_Sync")
    }
        return result
    }
    
    /**
     * The query keeps both filter values for its whole life, and each execute reads them again, so
     * a re-run after a notification uses the same user_id and subModule.
     */
    private inner class FindByUserIdQuery<out T : Any>(
        public val user_id: String,
        public val subModule: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listeners are registered by table name, and that name is what the "Config_Sync" emit in
         * the write methods reaches.
         */
        public override fun addListener(listener: Query.Listener) {
            driver.addListener("Config_Sync", listener = listener)
        }

        public override fun removeListener(listener: Query.Listener) {
            driver.removeListener("Config_Sync", listener = listener)
        }

        // A null subModule can only be matched with IS, not with =
        public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, """
      |SELECT Config_Sync.serverUrl, Config_Sync.serverVersion, Config_Sync.subModule, Config_Sync.timestamp, Config_Sync.upgradeRequired, Config_Sync.user_id
      |FROM Config_Sync WHERE user_id = ? AND subModule ${ if (subModule == null) "IS" else "=" } ?
      """.trimMargin(), mapper, 2) {
                // No statement identifier is passed to executeQuery because the SQL text differs
                // between the IS and = forms. A null subModule bound at index 1 gives "subModule
                // IS NULL", and a non-null value gives a plain equality test.
                bindString(0, user_id)
                bindString(1, subModule)
            }

        /**
         * The label names the .sq file and the query, in the same form as the names that the
         * selectAll queries pass to Query.
         */
        public override fun toString(): String = "Config_Sync.sq:findByUserId"
    }
}
