/*
 * Reads and inserts rows of the Action_Group table, which pairs action ids with group ids.
 * selectAll returns a Query watching that table. insertInto notifies the same table name
 * afterwards, so those queries re-run after each insert.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class Action_GroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (action_id: String, group_id: String) -> T): Query<T> =
      Query(-825_161_018, arrayOf("Action_Group"), driver, "Action_Group.sq", "selectAll",
      """
      |SELECT Action_Group.action_id, Action_Group.group_id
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

  /**
   * Binds action_id and group_id in placeholder order; any constraint failure comes from the
   * driver before listeners are notified.
   */
  public fun insertInto(Action_Group: Action_Group): QueryResult<Long> {
    val result = driver.execute(-1_482_792_680, """
        |INSERT INTO Action_Group(action_id, group_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
      bindString(0, Action_Group.action_id)
      bindString(1, Action_Group.group_id)
    }
    // Emitting "Action_Group" reaches queries created by selectAll, which listen under that table
    // name.
    notifyQueries(-1_482_792_680) { emit ->
      emit("Action_Group")
    }
    return result
  }
}
