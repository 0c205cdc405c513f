/*
 * Reads, inserts and clears rows of User_DomainItemType through a SqlDriver, and notifies queries
 * watching that table after each write so they re-run.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class User_DomainItemTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Positions 0 and 1 assume SELECT * returns domainitemtype_id before user_id, and both values
   * are asserted non-null.
   */
  public fun <T : Any> selectAll(mapper: (String, String) -> T): Query<T> = Query(-1884723080,
      arrayOf("User_DomainItemType"), driver, "User_DomainItemType.sq", "selectAll", """
      |SELECT *
      |FROM User_DomainItemType
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<User_DomainItemType> = selectAll { domainitemtype_id, user_id ->
    User_DomainItemType(
      domainitemtype_id,
      user_id
    )
  }

  public fun insertInto(User_DomainItemType: User_DomainItemType): Unit {
    driver.execute(30521766, """
        |INSERT INTO User_DomainItemType(domainitemtype_id, user_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, User_DomainItemType.domainitemtype_id)
          bindString(1, User_DomainItemType.user_id)
        }
    notifyQueries(30521766) { emit ->
      emit("User_DomainItemType")
    }
  }

  /**
   * With no WHERE clause every row of the table is removed, and the bind count is 0 because the
   * statement has no parameters.
   */
  public fun delete(): Unit {
    driver.execute(-1651628776, """DELETE FROM User_DomainItemType""", 0)
    notifyQueries(-1651628776) { emit ->
      emit("User_DomainItemType")
    }
  }
}
