/*
 * Reads and writes the user-to-application link table through a SQLDelight driver. Each select
 * maps cursor rows either into a caller-supplied shape or into UserAccount_Application. Inserts
 * and the table-wide delete notify listeners of the UserAccount_Application table, so live queries
 * over it re-execute. findByUserId builds its own query object that binds the user id and
 * subscribes to that same table.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class UserAccount_ApplicationQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so SELECT * must return useraccount_id first and application_id
   * second; a NULL in either column throws on the !! assertion.
   */
  public fun <T : Any> selectAll(mapper: (useraccount_id: String, application_id: String)
      -> T): Query<T> = Query(-1_185_151_798, arrayOf("UserAccount_Application"), driver,
      "UserAccount_Application.sq", "selectAll", """
  |SELECT *
  |FROM UserAccount_Application
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<UserAccount_Application> = selectAll { useraccount_id, application_id
    ->
    UserAccount_Application(
      useraccount_id,
      application_id
    )
  }

  /**
   * Uses the same positional mapping as selectAll, filtered by user id; an id with no links yields
   * an empty result rather than an error.
   */
  public fun <T : Any> findByUserId(useraccount_id: String, mapper: (useraccount_id: String, application_id: String) -> T): Query<T> = FindByUserIdQuery(useraccount_id) { cursor ->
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

  public fun insertInto(UserAccount_Application: UserAccount_Application): Unit {
    driver.execute(242_395_028, """
  |INSERT INTO UserAccount_Application(useraccount_id, application_id)
  |VALUES (?, ?)
  """.trimMargin(), 2) {
        bindString(0, UserAccount_Application.useraccount_id)
        bindString(1, UserAccount_Application.application_id)
  }
    // Emitting the table name tells registered listeners, including findByUserId queries, that
    // their results are stale.
    notifyQueries(242_395_028) { emit ->
    emit("UserAccount_Application")
    }

  }

  /**
   * Removes every row, with no filter, then notifies the same listeners as insertInto.
   */
  public fun delete(): Unit {
    driver.execute(62_863_878, """DELETE FROM UserAccount_Application""", 0)
    notifyQueries(62_863_878) { emit ->
    emit("UserAccount_Application")
    }

  }

  private inner class FindByUserIdQuery<out T : Any>(
    public val useraccount_id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("UserAccount_Application", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("UserAccount_Application", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_044_223_887, """
    |SELECT *
    |FROM UserAccount_Application
    |WHERE useraccount_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, useraccount_id)
    }

    override fun toString(): String = "UserAccount_Application.sq:findByUserId"
  }
}
