/*
 * Reads, inserts and clears rows of the User_DomainItemType table, each pairing a domain item type
 * id with a user id. selectAll queries watch the table, and insertInto and delete notify them
 * through notifyQueries with the same table name.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class User_DomainItemTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column order puts domainitemtype_id before user_id, and both the mapper and the insert keep
   * that order.
   */
  public fun <T : Any> selectAll(mapper: (domainitemtype_id: String, user_id: String) -> T): Query<T>
      = Query(-1884723080, arrayOf("User_DomainItemType"), driver, "User_DomainItemType.sq",
      "selectAll", """
  |SELECT User_DomainItemType.domainitemtype_id, User_DomainItemType.user_id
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

  public fun insertInto(User_DomainItemType: User_DomainItemType): QueryResult<Long> =
      driver.execute(30521766, """
  |INSERT INTO User_DomainItemType(domainitemtype_id, user_id)
  |VALUES (?, ?)
  """.trimMargin(), 2) {
        bindString(0, User_DomainItemType.domainitemtype_id)
        bindString(1, User_DomainItemType.user_id)
      }.also {
        notifyQueries(30521766) { emit ->
          emit("User_DomainItemType")
        }
      }

  /**
   * Deletes every row, since there is no WHERE clause, and notifyQueries then refreshes the
   * watching queries.
   */
  public fun delete(): QueryResult<Long> = driver.execute(-1651628776,
      """DELETE FROM User_DomainItemType""", 0).also {
        notifyQueries(-1651628776) { emit ->
          emit("User_DomainItemType")
        }
      }
}
