/*
 * Lists, inserts and clears rows of the UserAccount_OrganisationalUnit table, which pairs an
 * organisational unit id with a user account id. selectAll returns a live Query keyed on the table
 * name. Each write notifies that name after running its SQL, so such queries re-run.
 */
package tables.user

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class UserAccount_OrganisationalUnitQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * The column order is organisationalunit_id first, then useraccount_id, and the mapper
     * receives them in that order. A NULL in either column throws through the !!.
     */
    public fun <T : Any> selectAll(mapper: (organisationalunit_id: String, useraccount_id: String) -> T):
            Query<T> = Query(696_797_099, arrayOf("UserAccount_OrganisationalUnit"), driver,
            "UserAccount_OrganisationalUnit.sq", "selectAll", """
  |SELECT UserAccount_OrganisationalUnit.organisationalunit_id, UserAccount_OrganisationalUnit.useraccount_id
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

    public fun insertInto(UserAccount_OrganisationalUnit: UserAccount_OrganisationalUnit):
            QueryResult<Long> {
    val result = driver.execute(-1_546_731_309, """
        |INSERT INTO UserAccount_OrganisationalUnit(organisationalunit_id, useraccount_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, UserAccount_OrganisationalUnit.organisationalunit_id)
          bindString(1, UserAccount_OrganisationalUnit.useraccount_id)
        }
    notifyQueries(-1_546_731_309) { emit ->
      emit("UserAccount_OrganisationalUnit")
    }
    return result
  }

    public fun delete(): QueryResult<Long> {
    // With no WHERE clause, this removes every row. The driver's result is returned only after
    // listeners have been notified.
    val result = driver.execute(1_902_103_237, """DELETE FROM UserAccount_OrganisationalUnit""", 0)
    notifyQueries(1_902_103_237) { emit ->
      emit("UserAccount_OrganisationalUnit")
    }
    return result
  }
}
