/*
 * Reads, inserts and updates Config_Sync rows through a SqlDriver. Each read has a generic method
 * that takes a mapper and an overload that builds Config_Sync. findByUserId returns a private
 * query class that builds its SQL at run time, so it can match a null submodule. insertInto and
 * updateUpgradeByUserId both notify listeners on the Config_Sync table, and queries registered on
 * that table then learn their results are stale. FindByUserIdQuery registers on that table through
 * addListener.
 */
package tables.bootstrap

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class Config_SyncQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    serverUrl: String,
    serverVersion: String,
    subModule: String?,
    timestamp: Long,
    upgradeRequired: String,
    user_id: String,
  ) -> T): Query<T> = Query(-981_457_580, arrayOf("Config_Sync"), driver, "Config_Sync.sq",
      "selectAll", """
  |SELECT *
  |FROM Config_Sync
  """.trimMargin()) {
      // Positions 0 to 5 follow the column order that SELECT * returns. A NULL in any column
      // except subModule throws at !!.
      mapper(
    it.getString(0)!!,
    it.getString(1)!!,
    it.getString(2),
    it.getLong(3)!!,
    it.getString(4)!!,
    it.getString(5)!!
  )
  }

  public fun selectAll(): Query<Config_Sync> = selectAll { serverUrl, serverVersion, subModule,
      timestamp, upgradeRequired, user_id ->
    Config_Sync(
      serverUrl,
      serverVersion,
      subModule,
      timestamp,
      upgradeRequired,
      user_id
    )
  }

  public fun <T : Any> findByUserId(
    user_id: String,
    subModule: String?,
    mapper: (
      serverUrl: String,
      serverVersion: String,
      subModule: String?,
      timestamp: Long,
      upgradeRequired: String,
      user_id: String,
    ) -> T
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

  /**
   * The lambda parameters are named subModule_ and user_id_ so they don't shadow this method's own
   * arguments.
   */
  public fun findByUserId(user_id: String, subModule: String?): Query<Config_Sync> =
      findByUserId(user_id, subModule) { serverUrl, serverVersion, subModule_, timestamp,
      upgradeRequired, user_id_ ->
    Config_Sync(
      serverUrl,
      serverVersion,
      subModule_,
      timestamp,
      upgradeRequired,
      user_id_
    )
  }

  public fun insertInto(Config_Sync: Config_Sync) {
    driver.execute(-2_033_018_806, """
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
    notifyQueries(-2_033_018_806) { emit ->
      emit("Config_Sync")
    }
  }

  /**
   * Every row of the given user is updated, across all submodules, because the WHERE clause
   * filters on user_id only. If no row matches, nothing changes, but listeners are still notified.
   */
  public fun updateUpgradeByUserId(upgradeRequired: String, userId: String) {
    driver.execute(1_906_666_367, """
    |UPDATE Config_Sync
    |SET upgradeRequired = ?
    |WHERE user_id = ?
    """.trimMargin(), 2) {
          bindString(0, upgradeRequired)
          bindString(1, userId)
        }
    notifyQueries(1_906_666_367) { emit ->
      emit("Config_Sync")
    }
  }

  private inner class FindByUserIdQuery<out T : Any>(
    public val user_id: String,
    public val subModule: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on Config_Sync links this query to the notifyQueries calls in insertInto and
     * updateUpgradeByUserId, so any write to that table marks it stale.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Config_Sync", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Config_Sync", listener = listener)
    }

    /**
     * In SQL, `= NULL` never matches, so a null subModule switches the operator to IS and the null
     * bound at index 1 gives `subModule IS NULL`. For example, ("u1", null) finds u1's rows with
     * no submodule, while ("u1", "a") compares with `= 'a'`.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM Config_Sync WHERE user_id = ? AND subModule ${ if (subModule == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
          bindString(0, user_id)
          bindString(1, subModule)
        }

    override fun toString(): String = "Config_Sync.sq:findByUserId"
  }
}
