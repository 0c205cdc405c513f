/*
 * Lists and clears rows of the Tasks table. selectAll builds a Query that maps each row through a
 * mapper or into Tasks. removeAll deletes every row, then notifies listeners on "Tasks" so that
 * open selectAll queries re-run.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class TasksQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * _id is force-unwrapped and throws on null, while the other four columns stay nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: Long,
    created: Long?,
    finished: Long?,
    status: String?,
    payload: String?,
  ) -> T): Query<T> = Query(-1907914082, arrayOf("Tasks"), driver, "Tasks.sq", "selectAll",
      """
  |SELECT Tasks._id, Tasks.created, Tasks.finished, Tasks.status, Tasks.payload
  |FROM Tasks
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectAll(): Query<Tasks> = selectAll { _id, created, finished, status, payload ->
    Tasks(
      _id,
      created,
      finished,
      status,
      payload
    )
  }

  public fun removeAll(): QueryResult<Long> {
    val result = driver.execute(1090435606, """DELETE FROM Tasks""", 0)
    notifyQueries(1090435606) { emit ->
      emit("Tasks")
    }
    return result
  }
}
