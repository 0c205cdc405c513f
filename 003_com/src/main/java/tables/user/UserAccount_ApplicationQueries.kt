/*
 * Reads and writes the UserAccount_Application table, which pairs a user account id with an
 * application id, through a SqlDriver. Each read has two forms: one takes a mapper from the two
 * column strings to any type, and one passes the generic form a mapper that builds
 * UserAccount_Application rows. Each write runs its SQL on the driver and then calls notifyQueries
 * with the table name. Live queries from selectAll or findByUserId listen on that name, so they
 * re-run after the write.
 */
package tables.user

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class UserAccount_ApplicationQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Column 0 is useraccount_id and column 1 is application_id. Because of the !!, a NULL in
     * either column throws a NullPointerException instead of reaching the mapper.
     */
    public fun <T : Any> selectAll(mapper: (useraccount_id: String, application_id: String) -> T):
            Query<T> = Query(-1_185_151_798, arrayOf("UserAccount_Application"), driver,
            "UserAccount_Application.sq", "selectAll", """
  |SELECT UserAccount_Application.useraccount_id, UserAccount_Application.application_id
  |FROM UserAccount_Application
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

    public fun selectAll(): Query<UserAccount_Application> = selectAll { useraccount_id, application_id ->
    UserAccount_Application(
      useraccount_id,
      application_id
    )
  }

    /**
     * This uses the inner FindByUserIdQuery rather than the generic Query constructor because the
     * statement needs a bound parameter. The cursor is read the same way as in selectAll.
     */
    public fun <T : Any> findByUserId(useraccount_id: String,
            mapper: (useraccount_id: String, application_id: String) -> T): Query<T> =
            FindByUserIdQuery(useraccount_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

    public fun findByUserId(useraccount_id: String): Query<UserAccount_Application> = findByUserId(useraccount_id) { useraccount_id_, application_id ->
    UserAccount_Application(
      useraccount_id_,
      application_id
    )
  }

    public fun insertInto(UserAccount_Application: UserAccount_Application): QueryResult<Long> {
    val result = driver.execute(242_395_028, """
        |INSERT INTO UserAccount_Application(useraccount_id, application_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, UserAccount_Application.useraccount_id)
          bindString(1, UserAccount_Application.application_id)
        }
    // Listeners are notified after execute, so when they re-query, the table already holds the new
    // row. The caller gets back the driver's own result for the insert.
    notifyQueries(242_395_028) { emit ->
      emit("UserAccount_Application")
    }
    return result
  }

    public fun delete(): QueryResult<Long> {
    val result = driver.execute(62_863_878, """DELETE FROM UserAccount_Application""", 0)
    notifyQueries(62_863_878) { emit ->
      emit("UserAccount_Application")
    }
    return result
  }

    public fun deleteByApplicationId(application_id: String): QueryResult<Long> {
    val result = driver.execute(1_540_199_566, """
        |DELETE FROM UserAccount_Application
        |WHERE application_id = ?
        """.trimMargin(), 1) {
          bindString(0, application_id)
        }
    notifyQueries(1_540_199_566) { emit ->
      emit("UserAccount_Application")
    }
    return result
  }

  /**
   * It listens on the whole table name. Any write that emits this name, even one for a different
   * user id, makes this query re-run.
   */
  private inner class FindByUserIdQuery<out T : Any>(
    public val useraccount_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserAccount_Application", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserAccount_Application", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_044_223_887, """
    |SELECT UserAccount_Application.useraccount_id, UserAccount_Application.application_id
    |FROM UserAccount_Application
    |WHERE useraccount_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, useraccount_id)
    }

    override fun toString(): String = "UserAccount_Application.sq:findByUserId"
  }
}
