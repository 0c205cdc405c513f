/*
 * Wraps SQL over the Device_Users table. The table records which user from which organisation has
 * signed in on this device, and which one is flagged as last logged in. Read methods build lazy
 * Query objects that map each cursor row through a caller-supplied mapper. The plain overloads
 * pass a mapper that builds Device_Users. Every write runs a statement through the driver and then
 * notifies listeners on the "Device_Users" key, so any Query registered on that table can re-run.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

@StabilityInferred(parameters = 1)
public class Device_UsersQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so the mapper's order must match the table's column order. Every
   * column except sso_provider_name is asserted non-null, and a NULL in any of them throws.
   */
  public fun <T : Any> selectAll(mapper: (
    last_logged_in: Long,
    organisation_name: String,
    sso_provider_name: String?,
    user_name: String,
  ) -> T): Query<T> = Query(-240513341, arrayOf("Device_Users"), driver, "Device_Users.sq",
      "selectAll", "SELECT *\nFROM Device_Users") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!
    )
  }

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
   * The parameters are kept inside FindByOrgAndUserNameQuery, so they are rebound each time the
   * query runs or re-runs after a table change.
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
   * last_logged_in is treated as a flag: only rows holding exactly 1 match. If more than one row
   * is flagged, this returns all of them.
   */
  public fun <T : Any> findLastLoggedInUser(mapper: (
    last_logged_in: Long,
    organisation_name: String,
    sso_provider_name: String?,
    user_name: String,
  ) -> T): Query<T> = Query(-738487869, arrayOf("Device_Users"), driver, "Device_Users.sq",
      "findLastLoggedInUser", "SELECT *\nFROM Device_Users\nWHERE last_logged_in = 1") { cursor ->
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
   * Only sso_provider_name may be bound as null. The other columns come from non-null fields.
   */
  public fun insertDeviceUser(Device_Users: Device_Users) {
    driver.execute(1684760924, """
        |INSERT INTO
        |Device_Users(last_logged_in, organisation_name, sso_provider_name, user_name)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(0, Device_Users.last_logged_in)
          bindString(1, Device_Users.organisation_name)
          bindString(2, Device_Users.sso_provider_name)
          bindString(3, Device_Users.user_name)
        }
    // Notifying after the write lets observers of selectAll and the find queries re-run and see
    // the new row.
    notifyQueries(1684760924) { emit ->
      emit("Device_Users")
    }
  }

  /**
   * Resets every flagged row to 0. Calling this before updateLastLoggedInUser keeps at most one
   * row flagged, because that update does not clear the others itself.
   */
  public fun clearLastLoggedInUser() {
    driver.execute(-1106671725, """
        |UPDATE Device_Users
        |SET last_logged_in = 0
        |WHERE last_logged_in = 1
        """.trimMargin(), 0)
    notifyQueries(-1106671725) { emit ->
      emit("Device_Users")
    }
  }

  /**
   * Sets the flag and also overwrites sso_provider_name, so passing null stores NULL. If no row
   * matches the organisation and user name, nothing changes and nothing fails.
   */
  public fun updateLastLoggedInUser(
    ssoProviderName: String?,
    orgName: String,
    userName: String,
  ) {
    driver.execute(1040145491, """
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
  }

  /**
   * Deletes every row matching both names. If none match, nothing is deleted.
   */
  public fun removeDeviceUser(orgName: String, userName: String) {
    driver.execute(-1792991897, """
        |DELETE FROM Device_Users
        |WHERE organisation_name = ? AND user_name = ?
        """.trimMargin(), 2) {
          bindString(0, orgName)
          bindString(1, userName)
        }
    notifyQueries(-1792991897) { emit ->
      emit("Device_Users")
    }
  }

  /**
   * Listeners are attached to the driver under the table name, so any write that notifies
   * "Device_Users" reaches this query.
   */
  private inner class FindByOrgAndUserNameQuery<out T : Any>(
    public val orgName: String,
    public val userName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Device_Users", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Device_Users", listener = listener)
    }

    /**
     * Runs the SELECT with the two stored names bound in order, organisation first and then user
     * name.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1679500293, """
    |SELECT *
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
