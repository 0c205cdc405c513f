/*
 * Reads and inserts rows of the Action_Group table through a SqlDriver. selectAll maps both
 * columns as non-null strings. insertInto binds the row's two fields and then notifies listeners
 * on the Action_Group table name, so active selectAll queries re-run.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class Action_GroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (action_id: String, group_id: String) -> T): Query<T> =
      Query(-825161018, arrayOf("Action_Group"), driver, "Action_Group.sq", "selectAll", """
  |SELECT *
  |FROM Action_Group
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<Action_Group> = selectAll { action_id, group_id ->
    Action_Group(
      action_id,
      group_id
    )
  }

  public fun insertInto(Action_Group: Action_Group) {
    // trimMargin removes the leading bars and indentation, so the driver receives plain two-line
    // SQL.
    driver.execute(-1482792680, """
        |INSERT INTO Action_Group(action_id, group_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, Action_Group.action_id)
          bindString(1, Action_Group.group_id)
        }
    notifyQueries(-1482792680) { emit ->
      emit("Action_Group")
    }
  }
}
