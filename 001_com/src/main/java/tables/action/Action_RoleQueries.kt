/*
 * Reads and inserts Action_Role rows through a SqlDriver. selectAll wraps the SELECT in a Query
 * whose cursor columns 0–2 go to a mapper, with an overload that builds Action_Role objects;
 * insertInto binds the three fields and then notifies listeners of Action_Role queries.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class Action_RoleQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    fun <T : Any> selectAll(mapper: (
        action_id: String,
        role_id: String?,
        role_internal_name: String?
    ) -> T): Query<T> = Query(100225747, arrayOf("Action_Role"), driver, "Action_Role.sq", "selectAll", """
  |SELECT *
  |FROM Action_Role
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)
    )
  }

    fun selectAll(): Query<Action_Role> = selectAll { action_id, role_id, role_internal_name ->
    Action_Role(
        action_id,
        role_id,
        role_internal_name
    )
}

    fun insertInto(Action_Role: Action_Role) {
    driver.execute(1434393259, """
        |INSERT INTO Action_Role(action_id, role_id, role_internal_name)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
      // Indexes start at zero and follow the VALUES placeholder order; a null role field binds as
      // SQL NULL.
      bindString(0, Action_Role.action_id)
      bindString(1, Action_Role.role_id)
      bindString(2, Action_Role.role_internal_name)
    }
    notifyQueries(1434393259) { emit ->
      emit("Action_Role")
    }
  }
}
