/*
 * Reads all rows of the Action_Required_Child_Group table and passes each row's action_id and
 * group_id, read as non-null strings, to a mapper. The query watches the
 * Action_Required_Child_Group table name.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class Action_Require_Child_GroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (action_id: String, group_id: String) -> T): Query<T> =
      Query(1304497187, arrayOf("Action_Required_Child_Group"), driver,
      "Action_Require_Child_Group.sq", "selectAll", """
  |SELECT *
  |FROM Action_Required_Child_Group
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Overload without a mapper that passes both strings, in column order, to the
   * Action_Required_Child_Group constructor.
   */
  public fun selectAll(): Query<Action_Required_Child_Group> = selectAll { action_id, group_id ->
    Action_Required_Child_Group(
      action_id,
      group_id
    )
  }
}
