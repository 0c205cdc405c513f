/*
 * Reads every row of the Tasks table through SQLDelight and can delete them all. The generic
 * selectAll passes each row's five columns, by position, to a caller's mapper, and the
 * parameterless overload uses it to build Tasks objects.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class TasksQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 is read with !!, so a null id throws when its row is mapped, while columns 1 to 4
   * stay nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: Long,
    created: Long?,
    finished: Long?,
    status: String?,
    payload: String?,
  ) -> T): Query<T> = Query(-1907914082, arrayOf("Tasks"), driver, "Tasks.sq", "selectAll", """
  |SELECT *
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

  public fun removeAll() {
    driver.execute(1090435606, """DELETE FROM Tasks""", 0)
    // Emitting "Tasks" tells queries listening on that table, such as selectAll, to re-run after
    // the delete.
    notifyQueries(1090435606) { emit ->
      emit("Tasks")
    }
  }
}
