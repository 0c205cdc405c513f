/*
 * Reads, inserts and clears rows of the UserAccount_UserGroup table through a SqlDriver, and after
 * each write notifies listeners of queries on that table so they re-run. The generic selectAll
 * maps each row by column position, and the no-argument overload uses it to build
 * UserAccount_UserGroup values.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class UserAccount_UserGroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Positions 0 and 1 assume SELECT * yields useraccount_id then usergroup_id, and both are read
   * with !!, so a null there throws during mapping.
   */
  public fun <T : Any> selectAll(mapper: (String, String) -> T): Query<T> = Query(-491632666,
      arrayOf("UserAccount_UserGroup"), driver, "UserAccount_UserGroup.sq", "selectAll",
      """
      |SELECT *
      |FROM UserAccount_UserGroup
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<UserAccount_UserGroup> = selectAll { useraccount_id, usergroup_id ->
    UserAccount_UserGroup(
      useraccount_id,
      usergroup_id
    )
  }

  public fun insertInto(UserAccount_UserGroup: UserAccount_UserGroup): Unit {
    driver.execute(266651640, """
        |INSERT INTO UserAccount_UserGroup(useraccount_id, usergroup_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, UserAccount_UserGroup.useraccount_id)
          bindString(1, UserAccount_UserGroup.usergroup_id)
        }
    notifyQueries(266651640) { emit ->
      emit("UserAccount_UserGroup")
    }
  }

  public fun delete(): Unit {
    driver.execute(1912155242, """DELETE FROM UserAccount_UserGroup""", 0)
    notifyQueries(1912155242) { emit ->
      emit("UserAccount_UserGroup")
    }
  }
}
