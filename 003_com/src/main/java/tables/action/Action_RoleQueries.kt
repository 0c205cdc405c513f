/*
 * Reads and inserts Action_Role rows through SQLDelight's SqlDriver. selectAll maps each cursor
 * row through a caller's mapper, or into Action_Role by default; insertInto binds three columns,
 * executes the insert, then notifies queries watching the Action_Role table.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class Action_RoleQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 is forced non-null with !!, so a row whose action_id is null throws while being
   * mapped.
   */
  public fun <T : Any> selectAll(mapper: (
    action_id: String,
    role_id: String?,
    role_internal_name: String?,
  ) -> T): Query<T> = Query(100225747, arrayOf("Action_Role"), driver, "Action_Role.sq",
      "selectAll", """
  |SELECT Action_Role.action_id, Action_Role.role_id, Action_Role.role_internal_name
  |FROM Action_Role
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public fun selectAll(): Query<Action_Role> = selectAll { action_id, role_id,
      role_internal_name ->
    Action_Role(
      action_id,
      role_id,
      role_internal_name
    )
  }

  public fun insertInto(Action_Role: Action_Role): QueryResult<Long> {
    val result = driver.execute(1434393259, """
        |INSERT INTO Action_Role(action_id, role_id, role_internal_name)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, Action_Role.action_id)
          bindString(1, Action_Role.role_id)
          bindString(2, Action_Role.role_internal_name)
        }
    // Runs after execute so that live selectAll queries, which list Action_Role, fetch again and
    // see the new row.
    notifyQueries(1434393259) { emit -> emit("Action_Role") }
    return result
  }
}
