/*
 * Reads and inserts UserGroup rows through a SqlDriver. selectAll maps cursor columns by position
 * into either a caller's mapper or a UserGroup, and insertInto writes one row, then notifies
 * queries on the UserGroup table.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class UserGroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 1, 3 and 4 may be null, while active and id are asserted with !!, so a null in either
   * throws while the row is mapped.
   */
  public fun <T : Any> selectAll(mapper: (Long, String?, String, String?, Long?) -> T): Query<T> =
      Query(204681161, arrayOf("UserGroup"), driver, "UserGroup.sq", "selectAll", """
      |SELECT *
      |FROM UserGroup
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)
    )
  }

  public fun selectAll(): Query<UserGroup> = selectAll { active, description, id,
        parent_usergroup_id, version ->
    UserGroup(
      active,
      description,
      id,
      parent_usergroup_id,
      version
    )
  }

  public fun insertInto(UserGroup: UserGroup): Unit {
    // The version field is not bound, so the inserted row leaves that column to the table's own
    // definition.
    driver.execute(377543797, """
        |INSERT INTO UserGroup(id, active, description, parent_usergroup_id)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, UserGroup.id)
          bindLong(1, UserGroup.active)
          bindString(2, UserGroup.description)
          bindString(3, UserGroup.parent_usergroup_id)
        }
    notifyQueries(377543797) { emit ->
      emit("UserGroup")
    }
  }
}
