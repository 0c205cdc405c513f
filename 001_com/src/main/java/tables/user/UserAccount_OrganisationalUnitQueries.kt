/*
 * Reads, inserts and clears rows of the UserAccount_OrganisationalUnit table through a SqlDriver.
 * selectAll builds a Query keyed to that table name. Because insertInto and delete both notify the
 * same name after writing, any query listening on that table is told to refresh.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class UserAccount_OrganisationalUnitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Both columns are read by position and asserted non-null, so a NULL value throws during
   * mapping.
   */
  public fun <T : Any> selectAll(mapper: (organisationalunit_id: String, useraccount_id: String) -> T): Query<T> = Query(696797099, arrayOf("UserAccount_OrganisationalUnit"), driver, "UserAccount_OrganisationalUnit.sq", "selectAll", """
  |SELECT *
  |FROM UserAccount_OrganisationalUnit
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<UserAccount_OrganisationalUnit> = selectAll { organisationalunit_id, useraccount_id ->
    UserAccount_OrganisationalUnit(
      organisationalunit_id,
      useraccount_id
    )
  }

  public fun insertInto(UserAccount_OrganisationalUnit: UserAccount_OrganisationalUnit): Unit {
    driver.execute(-1546731309, """
        |INSERT INTO UserAccount_OrganisationalUnit(organisationalunit_id, useraccount_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, UserAccount_OrganisationalUnit.organisationalunit_id)
          bindString(1, UserAccount_OrganisationalUnit.useraccount_id)
        }
    notifyQueries(-1546731309) { emit ->
      emit("UserAccount_OrganisationalUnit")
    }
  }

  public fun delete(): Unit {
    // With no WHERE clause every row is removed, and with zero parameters no binder is given.
    driver.execute(1902103237, """DELETE FROM UserAccount_OrganisationalUnit""", 0)
    notifyQueries(1902103237) { emit ->
      emit("UserAccount_OrganisationalUnit")
    }
  }
}
