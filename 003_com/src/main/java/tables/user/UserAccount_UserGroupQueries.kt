/*
 * Reads, inserts and clears rows of the UserAccount_UserGroup table, each pairing a user account
 * id with a user group id. Reads return Query objects watching that table. insertInto and delete
 * then call notifyQueries with that table name, so those queries learn of the change.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class UserAccount_UserGroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, and the !! makes a null in either one throw instead of reaching
   * the mapper.
   */
  public fun <T : Any> selectAll(mapper: (useraccount_id: String, usergroup_id: String) -> T):
      Query<T> = Query(-491632666, arrayOf("UserAccount_UserGroup"), driver,
      "UserAccount_UserGroup.sq", "selectAll", """
  |SELECT UserAccount_UserGroup.useraccount_id, UserAccount_UserGroup.usergroup_id
  |FROM UserAccount_UserGroup
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<UserAccount_UserGroup> = selectAll { useraccount_id, usergroup_id
    ->
    UserAccount_UserGroup(
      useraccount_id,
      usergroup_id
    )
  }

  public fun insertInto(UserAccount_UserGroup: UserAccount_UserGroup): QueryResult<Long> = driver.execute(266651640,
      """
  |INSERT INTO UserAccount_UserGroup(useraccount_id, usergroup_id)
  |VALUES (?, ?)
  """.trimMargin(), 2) {
        bindString(0, UserAccount_UserGroup.useraccount_id)
        bindString(1, UserAccount_UserGroup.usergroup_id)
      }.also {
        notifyQueries(266651640) { emit ->
          emit("UserAccount_UserGroup")
        }
      }

  /**
   * Has no WHERE clause, so every link row is removed.
   */
  public fun delete(): QueryResult<Long> = driver.execute(1912155242,
      """DELETE FROM UserAccount_UserGroup""", 0).also {
        notifyQueries(1912155242) { emit ->
          emit("UserAccount_UserGroup")
        }
      }
}
