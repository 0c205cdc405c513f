/*
 * Exposes a SQLDelight query that returns every User_Role row, either through a caller's mapper
 * over the three columns or as User_Role objects.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class User_RoleQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * role_id may be null, but a null in either name column throws at the !! check.
   */
  public fun <T : Any> selectAll(mapper: (
    role_id: Long?,
    role_internal_name: String,
    user_name: String,
  ) -> T): Query<T> = Query(-2_023_342_989, arrayOf("User_Role"), driver, "User_Role.sq",
      "selectAll", "SELECT *\nFROM User_Role") { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun selectAll(): Query<User_Role> = selectAll { role_id, role_internal_name, user_name ->
    User_Role(
      role_id,
      role_internal_name,
      user_name
    )
  }
}
