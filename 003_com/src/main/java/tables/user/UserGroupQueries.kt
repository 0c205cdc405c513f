/*
 * Reads and inserts rows of the UserGroup table. selectAll returns a Query watching UserGroup, and
 * insertInto calls notifyQueries for that table after executing, so such queries see the new row.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class UserGroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only active and id are asserted non-null. description, parent_usergroup_id and version reach
   * the mapper as null when the column is empty.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    description: String?,
    id: String,
    parent_usergroup_id: String?,
    `version`: Long?,
  ) -> T): Query<T> = Query(204681161, arrayOf("UserGroup"), driver, "UserGroup.sq", "selectAll", """
  |SELECT UserGroup.active, UserGroup.description, UserGroup.id, UserGroup.parent_usergroup_id, UserGroup.version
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

  public fun selectAll(): Query<UserGroup> = selectAll { active, description, id, parent_usergroup_id,
      version ->
    UserGroup(
      active,
      description,
      id,
      parent_usergroup_id,
      version
    )
  }

  /**
   * version is not written here, so a later selectAll returns whatever the table itself stores for
   * it.
   */
  public fun insertInto(UserGroup: UserGroup): QueryResult<Long> = driver.execute(377543797,
      """
  |INSERT INTO UserGroup(id, active, description, parent_usergroup_id)
  |VALUES (?, ?, ?, ?)
  """.trimMargin(), 4) {
        bindString(0, UserGroup.id)
        bindLong(1, UserGroup.active)
        bindString(2, UserGroup.description)
        bindString(3, UserGroup.parent_usergroup_id)
      }.also {
        notifyQueries(377543797) { emit ->
          emit("UserGroup")
        }
      }
}
