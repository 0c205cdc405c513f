/*
 * Reads and writes the UserAccount table through an SqlDriver, and returns each read as a Query
 * that can be run once or watched for changes. Every read comes in two forms. One takes a mapper
 * that receives the fifteen columns in a fixed order. The other passes that mapper a UserAccount
 * constructor call. Reads with parameters are built from private inner Query classes, which bind
 * their arguments on each run and register listeners with the driver on the tables their SQL
 * reads. insertInto and delete write through the same driver and then call notifyQueries with
 * "UserAccount", so every query listening on that table is told to run again.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies transaction support and notifyQueries. The constructor's
 * driver becomes the inherited driver that every method and inner query below uses.
 */
public class UserAccountQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Each column is read by the same index it has in the SELECT list: 0 is _id and 14 is
   * mfaSetupRequired. Because of the !! on the non-nullable columns, a NULL stored in any of them
   * throws NullPointerException during mapping. getLong on columns 3 and 12 passes NULL through as
   * null. This read has no parameters, so it uses the plain Query constructor, and its table list
   * decides which notifications make it run again.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    username: String,
    displayname: String,
    passwordexpiry: Long?,
    local_password_hash: String?,
    local_full_username: String?,
    active: Boolean,
    is_supervisor: Boolean,
    is_technician: Boolean,
    is_rtu_manager: Boolean,
    have_logged_in: Boolean,
    mfaRequired: Boolean,
    sessionTimeout: Long?,
    hasPendingAgreements: Boolean,
    mfaSetupRequired: Boolean,
  ) -> T): Query<T> = Query(-511453541, arrayOf("UserAccount"), driver, "UserAccount.sq", "selectAll",
      "SELECT UserAccount._id, UserAccount.username, UserAccount.displayname, UserAccount.passwordexpiry, UserAccount.local_password_hash, UserAccount.local_full_username, UserAccount.active, UserAccount.is_supervisor, UserAccount.is_technician, UserAccount.is_rtu_manager, UserAccount.have_logged_in, UserAccount.mfaRequired, UserAccount.sessionTimeout, UserAccount.hasPendingAgreements, UserAccount.mfaSetupRequired\nFROM UserAccount") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getLong(12),
      cursor.getBoolean(13)!!,
      cursor.getBoolean(14)!!
    )
  }

  /**
   * The lambda forwards every column unchanged into UserAccount by position, so the constructor's
   * parameter order must stay in step with the column order of the mapper.
   */
  public fun selectAll(): Query<UserAccount> = selectAll { _id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(_id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired)
  }

  /**
   * Matches on either username or local_full_username. One call can therefore return more than one
   * row, for example when one account's username equals another account's full name. A caller that
   * wants a single account has to handle that case.
   */
  public fun <T : Any> findByUsername(username: String, mapper: (
    _id: String,
    username: String,
    displayname: String,
    passwordexpiry: Long?,
    local_password_hash: String?,
    local_full_username: String?,
    active: Boolean,
    is_supervisor: Boolean,
    is_technician: Boolean,
    is_rtu_manager: Boolean,
    have_logged_in: Boolean,
    mfaRequired: Boolean,
    sessionTimeout: Long?,
    hasPendingAgreements: Boolean,
    mfaSetupRequired: Boolean,
  ) -> T): Query<T> = FindByUsernameQuery(username) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getLong(12),
      cursor.getBoolean(13)!!,
      cursor.getBoolean(14)!!
    )
  }

  /**
   * The lambda parameter is named username_ because username is already the function's argument.
   * The row's stored username, not the search text, goes into UserAccount, so a match made through
   * local_full_username still yields the stored username.
   */
  public fun findByUsername(username: String): Query<UserAccount> = findByUsername(username) { _id, username_, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(_id, username_, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired)
  }

  /**
   * Looks up one account by its _id and maps the row with the same fifteen-column mapping that
   * every read here uses.
   */
  public fun <T : Any> findById(_id: String, mapper: (
    _id: String,
    username: String,
    displayname: String,
    passwordexpiry: Long?,
    local_password_hash: String?,
    local_full_username: String?,
    active: Boolean,
    is_supervisor: Boolean,
    is_technician: Boolean,
    is_rtu_manager: Boolean,
    have_logged_in: Boolean,
    mfaRequired: Boolean,
    sessionTimeout: Long?,
    hasPendingAgreements: Boolean,
    mfaSetupRequired: Boolean,
  ) -> T): Query<T> = FindByIdQuery(_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getLong(12),
      cursor.getBoolean(13)!!,
      cursor.getBoolean(14)!!
    )
  }

  /**
   * The name _id_ avoids shadowing the _id argument, so UserAccount receives the id read from the
   * row.
   */
  public fun findById(_id: String): Query<UserAccount> = findById(_id) { _id_, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(_id_, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired)
  }

  /**
   * Returns the active accounts that share at least one organisational unit with the given
   * account. That account is included too when it is active and linked to any unit. The SQL is in
   * FindAllByIdQuery.
   */
  public fun <T : Any> findAllById(userAccountId: String, mapper: (
    _id: String,
    username: String,
    displayname: String,
    passwordexpiry: Long?,
    local_password_hash: String?,
    local_full_username: String?,
    active: Boolean,
    is_supervisor: Boolean,
    is_technician: Boolean,
    is_rtu_manager: Boolean,
    have_logged_in: Boolean,
    mfaRequired: Boolean,
    sessionTimeout: Long?,
    hasPendingAgreements: Boolean,
    mfaSetupRequired: Boolean,
  ) -> T): Query<T> = FindAllByIdQuery(userAccountId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getLong(12),
      cursor.getBoolean(13)!!,
      cursor.getBoolean(14)!!
    )
  }

  public fun findAllById(userAccountId: String): Query<UserAccount> = findAllById(userAccountId) { _id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(_id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired)
  }

  /**
   * Narrows findAllById to accounts that are also linked to applicationId. Both ids are passed on
   * in argument order, applicationId first.
   */
  public fun <T : Any> findAllByIdAndApplication(applicationId: String, userAccountId: String,
      mapper: (
    _id: String,
    username: String,
    displayname: String,
    passwordexpiry: Long?,
    local_password_hash: String?,
    local_full_username: String?,
    active: Boolean,
    is_supervisor: Boolean,
    is_technician: Boolean,
    is_rtu_manager: Boolean,
    have_logged_in: Boolean,
    mfaRequired: Boolean,
    sessionTimeout: Long?,
    hasPendingAgreements: Boolean,
    mfaSetupRequired: Boolean,
  ) -> T): Query<T> = FindAllByIdAndApplicationQuery(applicationId, userAccountId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getBoolean(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getLong(12),
      cursor.getBoolean(13)!!,
      cursor.getBoolean(14)!!
    )
  }

  public fun findAllByIdAndApplication(applicationId: String, userAccountId: String): Query<UserAccount>
      = findAllByIdAndApplication(applicationId, userAccountId) { _id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(_id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired)
  }

  /**
   * Binds the fifteen fields at zero-based positions that match the column list of the INSERT, so
   * any change to the column order needs the same change to the binds. The count 15 must equal the
   * number of placeholders. The notification runs inside also, after execute returns, so a query
   * that runs again sees the new row. If execute throws, no notification is sent.
   */
  public fun insertInto(UserAccount: UserAccount): QueryResult<Long> = driver.execute(-347795485,
      """
          |INSERT INTO UserAccount(_id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor,is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired)
          |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
          """.trimMargin(), 15) {
        bindString(0, UserAccount._id)
        bindString(1, UserAccount.username)
        bindString(2, UserAccount.displayname)
        // passwordexpiry and sessionTimeout are Long?, and a null is bound as SQL NULL. This
        // matches the nullable getLong reads at indexes 3 and 12.
        bindLong(3, UserAccount.passwordexpiry)
        bindString(4, UserAccount.local_password_hash)
        bindString(5, UserAccount.local_full_username)
        // The active = 1 filters in the two membership queries depend on bindBoolean storing true
        // as 1.
        bindBoolean(6, UserAccount.active)
        bindBoolean(7, UserAccount.is_supervisor)
        bindBoolean(8, UserAccount.is_technician)
        bindBoolean(9, UserAccount.is_rtu_manager)
        bindBoolean(10, UserAccount.have_logged_in)
        bindBoolean(11, UserAccount.mfaRequired)
        bindLong(12, UserAccount.sessionTimeout)
        bindBoolean(13, UserAccount.hasPendingAgreements)
        bindBoolean(14, UserAccount.mfaSetupRequired)
      }.also {
        // Only "UserAccount" is emitted, and the two membership queries also register on that
        // name, so they run again after an insert as well.
        notifyQueries(-347795485) { emit ->
          emit("UserAccount")
        }
      }

  /**
   * Removes every row of UserAccount, since the statement has no WHERE clause, and returns the
   * driver's result for that statement.
   */
  public fun delete(): QueryResult<Long> {
    // The statement has no placeholders, so the parameter count is 0 and no binder is passed.
    val result = driver.execute(-101178923, """DELETE FROM UserAccount""", 0)
    // Notifies after the delete has run, so observers run again against the emptied table. The
    // number passed here is the same one given to execute above.
    notifyQueries(-101178923) { emit ->
      emit("UserAccount")
    }
    return result
  }

  /**
   * Declared inner so it can use the outer class's driver. It keeps the search text, so every run,
   * including runs after a notification, binds the same value.
   */
  private inner class FindByUsernameQuery<out T : Any>(
    public val username: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on UserAccount lets inserts and deletes in this class trigger another run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserAccount", listener = listener)
    }

    /**
     * Must name the same table as addListener, or the listener stays registered with the driver.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserAccount", listener = listener)
    }

    /**
     * COLLATE NOCASE makes both comparisons ignore case for ASCII letters, so "jdoe" matches a
     * stored "JDoe" in either column. Each row is tested once, so an account that matches on both
     * columns still appears only once.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2088911632,
        """SELECT UserAccount._id, UserAccount.username, UserAccount.displayname, UserAccount.passwordexpiry, UserAccount.local_password_hash, UserAccount.local_full_username, UserAccount.active, UserAccount.is_supervisor, UserAccount.is_technician, UserAccount.is_rtu_manager, UserAccount.have_logged_in, UserAccount.mfaRequired, UserAccount.sessionTimeout, UserAccount.hasPendingAgreements, UserAccount.mfaSetupRequired
    |FROM UserAccount
    |WHERE username = ? COLLATE NOCASE OR local_full_username = ? COLLATE NOCASE""".trimMargin(), mapper, 2) {
      // The same text fills both placeholders: index 0 for username and index 1 for
      // local_full_username.
      bindString(0, username)
      bindString(1, username)
    }

    /**
     * Names the query by its file and label in toString output.
     */
    override fun toString(): String = "UserAccount.sq:findByUsername"
  }

  private inner class FindByIdQuery<out T : Any>(
    public val _id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserAccount", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserAccount", listener = listener)
    }

    /**
     * Compares _id with the default collation. Unlike findByUsername, the id must therefore match
     * in case too.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(51870421,
        """SELECT UserAccount._id, UserAccount.username, UserAccount.displayname, UserAccount.passwordexpiry, UserAccount.local_password_hash, UserAccount.local_full_username, UserAccount.active, UserAccount.is_supervisor, UserAccount.is_technician, UserAccount.is_rtu_manager, UserAccount.have_logged_in, UserAccount.mfaRequired, UserAccount.sessionTimeout, UserAccount.hasPendingAgreements, UserAccount.mfaSetupRequired
    |FROM UserAccount
    |WHERE _id = ?""".trimMargin(), mapper, 1) {
      bindString(0, _id)
    }

    override fun toString(): String = "UserAccount.sq:findById"
  }

  private inner class FindAllByIdQuery<out T : Any>(
    public val userAccountId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both UserAccount and the account-to-unit link table, because the result depends
     * on both.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserAccount", "UserAccount_OrganisationalUnit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserAccount", "UserAccount_OrganisationalUnit", listener = listener)
    }

    /**
     * The outer EXISTS keeps user u when some link row uo of u names a unit that the given account
     * is also linked to, which the inner EXISTS checks. Example: A is in units X and Y, B is in Y,
     * and C is only in Z. With A's id the result is A and B, not C. A user who shares several
     * units still appears once, because EXISTS only tests each u. Rows are sorted by displayname
     * ignoring case, so "alice" comes before "Bob".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2144768208,
        """SELECT u._id, u.username, u.displayname, u.passwordexpiry, u.local_password_hash, u.local_full_username, u.active, u.is_supervisor, u.is_technician, u.is_rtu_manager, u.have_logged_in, u.mfaRequired, u.sessionTimeout, u.hasPendingAgreements, u.mfaSetupRequired FROM UserAccount u
        |WHERE u.active = 1
        |AND EXISTS (SELECT 1
        |            FROM UserAccount_OrganisationalUnit uo
        |            WHERE u._id = uo.useraccount_id
        |            AND EXISTS (SELECT 1
        |                        FROM UserAccount_OrganisationalUnit uo2
        |                        WHERE uo2.useraccount_id = ? AND uo2.organisationalunit_id = uo.organisationalunit_id))
        |ORDER BY displayname
        |COLLATE NOCASE""".trimMargin(), mapper, 1) {
      bindString(0, userAccountId)
    }

    override fun toString(): String = "UserAccount.sq:findAllById"
  }

  private inner class FindAllByIdAndApplicationQuery<out T : Any>(
    public val applicationId: String,
    public val userAccountId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on all three tables the SQL reads, so a change to application links or unit links
     * also makes it run again.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserAccount", "UserAccount_Application",
          "UserAccount_OrganisationalUnit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserAccount", "UserAccount_Application",
          "UserAccount_OrganisationalUnit", listener = listener)
    }

    /**
     * INTERSECT keeps the ids that are both linked to the application and linked to a unit the
     * given account belongs to, and the outer WHERE then keeps only active users. Example: A and B
     * share unit X, C is only in Z, and application P is linked to B and C. With P and A the
     * result is B alone, because C shares no unit with A and A is not linked to P.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(397303369,
        """SELECT u._id, u.username, u.displayname, u.passwordexpiry, u.local_password_hash, u.local_full_username, u.active, u.is_supervisor, u.is_technician, u.is_rtu_manager, u.have_logged_in, u.mfaRequired, u.sessionTimeout, u.hasPendingAgreements, u.mfaSetupRequired FROM UserAccount u
        |WHERE u.active = 1 AND u._id
        |IN (SELECT ua.useraccount_id
        |    FROM UserAccount_Application ua
        |    WHERE ua.application_id = ? INTERSECT SELECT uo.useraccount_id
        |                                          FROM UserAccount_OrganisationalUnit uo
        |                                          WHERE organisationalunit_id
        |                                          IN (SELECT uo2.organisationalunit_id
        |                                              FROM UserAccount_OrganisationalUnit uo2
        |                                              WHERE uo2.useraccount_id = ?))
        |ORDER BY displayname
        |COLLATE NOCASE""".trimMargin(), mapper, 2) {
      // applicationId fills the placeholder on the left side of the INTERSECT, and userAccountId
      // fills the innermost one. The order of the two binds must follow the order of the
      // placeholders in the SQL.
      bindString(0, applicationId)
      bindString(1, userAccountId)
    }

    override fun toString(): String = "UserAccount.sq:findAllByIdAndApplication"
  }
}
