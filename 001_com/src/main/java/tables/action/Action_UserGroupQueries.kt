/*
 * Reads every Action_UserGroup row through a SqlDriver as a Query; the generic selectAll passes
 * columns 0 and 1 to a mapper, and the overload builds Action_UserGroup objects.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class Action_UserGroupQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    /**
     * Both columns are asserted non-null, so a NULL value throws while mapping.
     */
    fun <T : Any> selectAll(mapper: (
        action_id: String,
        usergroup_id: String
    ) -> T): Query<T> = Query(125329137, arrayOf("Action_UserGroup"), driver, "Action_UserGroup.sq",
        "selectAll", """
  |SELECT *
  |FROM Action_UserGroup
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

    fun selectAll(): Query<Action_UserGroup> = selectAll { action_id, usergroup_id ->
    Action_UserGroup(
        action_id,
        usergroup_id
    )
}
}
