/*
 * Reads all Work_Sync rows as a SQLDelight Query, passing columns 0 to 3 by position to a caller's
 * mapper, and the parameterless overload maps them into Work_Sync objects.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class Work_SyncQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Every column is read with !!, so a null in any of them throws when its row is mapped.
   */
  public fun <T : Any> selectAll(mapper: (
    user_id: String,
    timestamp: Long,
    serverurl: String,
    serverversion: String,
  ) -> T): Query<T> = Query(-855276445, arrayOf("Work_Sync"), driver, "Work_Sync.sq", "selectAll",
      """
  |SELECT *
  |FROM Work_Sync
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectAll(): Query<Work_Sync> = selectAll { user_id, timestamp, serverurl, serverversion
      ->
    Work_Sync(
      user_id,
      timestamp,
      serverurl,
      serverversion
    )
  }
}
