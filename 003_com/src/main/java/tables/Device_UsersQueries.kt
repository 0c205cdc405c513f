/*
 * Typed reads and writes over the Device_Users table through a SqlDriver. Each read returns a
 * Query whose cursor columns come in a fixed order: last_logged_in, organisation_name,
 * sso_provider_name, user_name. Those columns go to a caller mapper or to a Device_Users. Each
 * write runs its SQL and then notifies listeners on "Device_Users", so live queries run again. The
 * value 1 in last_logged_in marks the current user. To switch users, call clearLastLoggedInUser
 * before updateLastLoggedInUser, because clearing afterwards would reset the row that was just
 * marked.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class Device_UsersQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 3 follow the SELECT column order. The !! asserts non-null for every column
   * except sso_provider_name, which can come back null.
   */
  public fun <T : Any> selectAll(mapper: (
    last_logged_in: Long,
    organisation_name: String,
    sso_provider_name: String?,
    user_name: String,
  ) -> T): Query<T> = Query(-240513341, arrayOf("Device_Users"), driver, "Device_Users.sq",
      "selectAll", """
  |SELECT Device_Users.last_logged_in, Device_Users.organisation_name, Device_Users.sso_provider_name, Device_Users.user_name
  |FROM Device_Users
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!
    )
  }

  /**
   * Same query as the generic overload, with each row built into a Device_Users.
   */
  public fun selectAll(): Query<Device_Users> = selectAll { last_logged_in, organisation_name,
      sso_provider_name, user_name ->
    Device_Users(
      last_logged_in,
      organisation_name,
      sso_provider_name,
      user_name
    )
  }

  /**
   * The mapping is the same as in selectAll, but the SQL and its two bound arguments live in
   * FindByOrgAndUserNameQuery.
   */
  public fun <T : Any> findByOrgAndUserName(
    orgName: String,
    userName: String,
    mapper: (
      last_logged_in: Long,
      organisation_name: String,
      sso_provider_name: String?,
      user_name: String,
    ) -> T,
  ): Query<T> = FindByOrgAndUserNameQuery(orgName, userName) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!
    )
  }

  public fun findByOrgAndUserName(orgName: String, userName: String): Query<Device_Users> =
      findByOrgAndUserName(orgName, userName) { last_logged_in, organisation_name,
      sso_provider_name, user_name ->
    Device_Users(
      last_logged_in,
      organisation_name,
      sso_provider_name,
      user_name
    )
  }

  /**
   * Returns every row whose last_logged_in equals 1. Nothing here limits that to one row, so the
   * result can be empty or hold several rows.
   */
  public fun <T : Any> findLastLoggedInUser(mapper: (
    last_logged_in: Long,
    organisation_name: String,
    sso_provider_name: String?,
    user_name: String,
  ) -> T): Query<T> = Query(-738487869, arrayOf("Device_Users"), driver, "Device_Users.sq",
      "findLastLoggedInUser", """
  |SELECT Device_Users.last_logged_in, Device_Users.organisation_name, Device_Users.sso_provider_name, Device_Users.user_name
  |FROM Device_Users
  |WHERE last_logged_in = 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!
    )
  }

  public fun findLastLoggedInUser(): Query<Device_Users> = findLastLoggedInUser { last_logged_in,
      organisation_name, sso_provider_name, user_name ->
    Device_Users(
      last_logged_in,
      organisation_name,
      sso_provider_name,
      user_name
    )
  }

  /**
   * The four fields are bound at 0-based indexes in the same order as the column list, and
   * sso_provider_name may be bound as null.
   */
  public fun insertDeviceUser(Device_Users: Device_Users): QueryResult<Long> {
    val result = driver.execute(1684760924, """
        |INSERT INTO
        |Device_Users(last_logged_in, organisation_name, sso_provider_name, user_name)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(0, Device_Users.last_logged_in)
          bindString(1, Device_Users.organisation_name)
          bindString(2, Device_Users.sso_provider_name)
          bindString(3, Device_Users.user_name)
        }
    // Emitting the table name triggers every listener registered for "Device_Users", including
    // FindByOrgAndUserNameQuery instances.
    notifyQueries(1684760924) { emit ->
      emit("Device_Users")
    }
    return result
  }

  /**
   * Sets every row flagged 1 back to 0. The statement has no placeholders, so the parameter count
   * is 0 and no binder is passed.
   */
  public fun clearLastLoggedInUser(): QueryResult<Long> {
    val result = driver.execute(-1106671725, """
        |UPDATE Device_Users
        |SET last_logged_in = 0
        |WHERE last_logged_in = 1
        """.trimMargin(), 0)
    notifyQueries(-1106671725) { emit ->
      emit("Device_Users")
    }
    return result
  }

  /**
   * Flags the rows matching org and user, and overwrites their sso_provider_name with the given
   * value, even when that value is null. Other flagged rows are left alone, and if no row matches,
   * nothing becomes flagged.
   */
  public fun updateLastLoggedInUser(
    ssoProviderName: String?,
    orgName: String,
    userName: String,
  ): QueryResult<Long> {
    val result = driver.execute(1040145491, """
        |UPDATE Device_Users
        |SET last_logged_in = 1, sso_provider_name = ?
        |WHERE organisation_name = ? AND user_name = ?
        """.trimMargin(), 3) {
          bindString(0, ssoProviderName)
          bindString(1, orgName)
          bindString(2, userName)
        }
    notifyQueries(1040145491) { emit ->
      emit("Device_Users")
    }
    return result
  }

  /**
   * Deletes every row that matches both orgName and userName. If nothing matches, the table is
   * unchanged, but listeners are still notified.
   */
  public fun removeDeviceUser(orgName: String, userName: String): QueryResult<Long> {
    val result = driver.execute(-1792991897, """
        |DELETE FROM Device_Users
        |WHERE organisation_name = ? AND user_name = ?
        """.trimMargin(), 2) {
          bindString(0, orgName)
          bindString(1, userName)
        }
    notifyQueries(-1792991897) { emit ->
      emit("Device_Users")
    }
    return result
  }

  /**
   * An inner class, so it can reach the enclosing driver. It keeps orgName and userName so each
   * execution binds the same values.
   */
  private inner class FindByOrgAndUserNameQuery<out T : Any>(
    public val orgName: String,
    public val userName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by the table name, so any write in this class that emits "Device_Users"
     * reaches this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Device_Users", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Device_Users", listener = listener)
    }

    /**
     * The SQL runs again on every execute call, with orgName bound at index 0 and userName at
     * index 1 to match the two placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1679500293, """
    |SELECT Device_Users.last_logged_in, Device_Users.organisation_name, Device_Users.sso_provider_name, Device_Users.user_name
    |FROM Device_Users
    |WHERE organisation_name = ?
    |AND user_name = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, orgName)
      bindString(1, userName)
    }

    override fun toString(): String = "Device_Users.sq:findByOrgAndUserName"
  }
}
