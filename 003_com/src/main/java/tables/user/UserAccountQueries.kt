/*
 * Reads and writes rows of the UserAccount table through a SQL driver and keeps observers of those
 * rows up to date. Each read comes in two forms: a generic one that passes the fifteen columns, by
 * position, to a caller's mapper, and a shorthand that feeds the same values into a UserAccount.
 * Reads return Query objects, which run their SQL only when executed. The two writes run at once
 * and then call notifyQueries for UserAccount, so any Query listening on that table is told to
 * re-run. Queries that join membership tables also listen on those tables, though no method here
 * writes to them.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@Suppress("NestedLambdaShadowedImplicitParameter",
  "PropertyName",
  "LocalVariableName",
  "ClassName",
  "FunctionName",
  "LocalVariableName",
  "LocalVariableName",
  "RemoveRedundantQualifierName",
  "LocalVariableName",
  "MemberVisibilityCanBePrivate",
  "UNCHECKED_CAST",
  "NestedLambdaSi", "RemoveParenthesesFromLambdaCall")
/**
 * Passes the driver up to TransacterImpl, which provides the driver property and notifyQueries
 * used throughout; the inner query classes reach that same driver.
 */
public class UserAccountQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every row in no set order, since the SQL has no ORDER BY. The cursor lambda reads
   * indexes 0 to 14 in the SELECT's column order, so adding or moving a column means changing both
   * together. The eleven columns read with !! throw NullPointerException if the database holds
   * NULL there; indexes 3, 4, 5 and 12 pass nulls through. Listening relies on the table list
   * given to the Query constructor, so any notify of UserAccount re-runs it.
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
  ) -> T): Query<T> = Query(-511453541, arrayOf("UserAccount"), driver, "UserAccount.sq", "selectAll", """
  |SELECT UserAccount._id, UserAccount.username, UserAccount.displayname, UserAccount.passwordexpiry, UserAccount.local_password_hash, UserAccount.local_full_username, UserAccount.active, UserAccount.is_supervisor, UserAccount.is_technician, UserAccount.is_rtu_manager, UserAccount.have_logged_in, UserAccount.mfaRequired, UserAccount.sessionTimeout, UserAccount.hasPendingAgreements, UserAccount.mfaSetupRequired
  |FROM UserAccount
  """.trimMargin()) { cursor ->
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
   * The lambda hands its fifteen values to UserAccount by position, so their order must match that
   * constructor's parameter order.
   */
  public fun selectAll(): Query<UserAccount> = selectAll { _id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(
      _id,
      username,
      displayname,
      passwordexpiry,
      local_password_hash,
      local_full_username,
      active,
      is_supervisor,
      is_technician,
      is_rtu_manager,
      have_logged_in,
      mfaRequired,
      sessionTimeout,
      hasPendingAgreements,
      mfaSetupRequired
    )
  }

  /**
   * Maps each row exactly as selectAll does; the SQL, the two bound arguments and the listener
   * setup come from FindByUsernameQuery.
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
   * The row's username is named username_ so it does not clash with the argument. The stored
   * value, not the argument, goes into UserAccount; since matching ignores case and may hit
   * local_full_username, the two can differ.
   */
  public fun findByUsername(username: String): Query<UserAccount> = findByUsername(username) { _id, username_, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(
      _id,
      username_,
      displayname,
      passwordexpiry,
      local_password_hash,
      local_full_username,
      active,
      is_supervisor,
      is_technician,
      is_rtu_manager,
      have_logged_in,
      mfaRequired,
      sessionTimeout,
      hasPendingAgreements,
      mfaSetupRequired
    )
  }

  /**
   * Uses the same positional mapping as selectAll, with the lookup done by FindByIdQuery.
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
   * The row's id is named __id only to avoid clashing with the _id argument; the stored value is
   * what reaches UserAccount.
   */
  public fun findById(_id: String): Query<UserAccount> = findById(_id) { __id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(
      __id,
      username,
      displayname,
      passwordexpiry,
      local_password_hash,
      local_full_username,
      active,
      is_supervisor,
      is_technician,
      is_rtu_manager,
      have_logged_in,
      mfaRequired,
      sessionTimeout,
      hasPendingAgreements,
      mfaSetupRequired
    )
  }

  /**
   * Lists the active accounts that share an organisational unit with the given account, using
   * FindAllByIdQuery and the same column mapping.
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

  /**
   * Shorthand that builds a UserAccount per row, in the display-name order set by the SQL.
   */
  public fun findAllById(userAccountId: String): Query<UserAccount> = findAllById(userAccountId) { _id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(
      _id,
      username,
      displayname,
      passwordexpiry,
      local_password_hash,
      local_full_username,
      active,
      is_supervisor,
      is_technician,
      is_rtu_manager,
      have_logged_in,
      mfaRequired,
      sessionTimeout,
      hasPendingAgreements,
      mfaSetupRequired
    )
  }

  /**
   * applicationId comes before userAccountId here and in the constructor, matching the order of
   * the SQL placeholders.
   */
  public fun <T : Any> findAllByIdAndApplication(
    applicationId: String,
    userAccountId: String,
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
    ) -> T,
  ): Query<T> = FindAllByIdAndApplicationQuery(applicationId, userAccountId) { cursor ->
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
   * Shorthand over the generic form; both ids are passed through unchanged.
   */
  public fun findAllByIdAndApplication(applicationId: String, userAccountId: String):
      Query<UserAccount> = findAllByIdAndApplication(applicationId, userAccountId) { _id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor, is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired ->
    UserAccount(
      _id,
      username,
      displayname,
      passwordexpiry,
      local_password_hash,
      local_full_username,
      active,
      is_supervisor,
      is_technician,
      is_rtu_manager,
      have_logged_in,
      mfaRequired,
      sessionTimeout,
      hasPendingAgreements,
      mfaSetupRequired
    )
  }

  /**
   * Writes one row from the given UserAccount, then notifies listeners of UserAccount.
   */
  public fun insertInto(UserAccount: UserAccount): QueryResult<Long> {
    // The column list, the fifteen placeholders, the parameter count 15 and the zero-based bind
    // calls below must all stay in step; a new column needs all four changed.
    val result = driver.execute(-347795485, """
        |INSERT INTO UserAccount(_id, username, displayname, passwordexpiry, local_password_hash, local_full_username, active, is_supervisor,is_technician, is_rtu_manager, have_logged_in, mfaRequired, sessionTimeout, hasPendingAgreements, mfaSetupRequired)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindString(0, UserAccount._id)
          bindString(1, UserAccount.username)
          bindString(2, UserAccount.displayname)
          // passwordexpiry is nullable, so a null value is bound as SQL NULL.
          bindLong(3, UserAccount.passwordexpiry)
          // local_password_hash and local_full_username below may be null and are bound as NULL in
          // that case.
          bindString(4, UserAccount.local_password_hash)
          bindString(5, UserAccount.local_full_username)
          bindBoolean(6, UserAccount.active)
          bindBoolean(7, UserAccount.is_supervisor)
          bindBoolean(8, UserAccount.is_technician)
          bindBoolean(9, UserAccount.is_rtu_manager)
          bindBoolean(10, UserAccount.have_logged_in)
          bindBoolean(11, UserAccount.mfaRequired)
          // sessionTimeout is the other nullable column in the write.
          bindLong(12, UserAccount.sessionTimeout)
          bindBoolean(13, UserAccount.hasPendingAgreements)
          bindBoolean(14, UserAccount.mfaSetupRequired)
        }
    // Runs only after execute returns, so a failed insert throws before any listener is told.
    // Every query here listens on UserAccount, so all of them re-run.
    notifyQueries(-347795485) { emit ->
      emit("UserAccount")
    }
    // Returns the driver's result unchanged.
    return result
  }

  /**
   * Removes every row of UserAccount, since the statement has no WHERE clause.
   */
  public fun delete(): QueryResult<Long> {
    // The parameter count is 0 and no binder is given, because the statement has no placeholders.
    val result = driver.execute(-101178923, """DELETE FROM UserAccount""", 0)
    // Lets every UserAccount query re-run, so observers then see empty results.
    notifyQueries(-101178923) { emit ->
      emit("UserAccount")
    }
    return result
  }

  /**
   * Holds the username bound into the lookup. It is an inner class so it can use the outer driver.
   */
  private inner class FindByUsernameQuery<out T : Any>(
    public val username: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers only on UserAccount, the one table this SQL reads.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserAccount", listener = listener)
    }

    /**
     * Must name the same table as addListener so the listener is fully detached.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserAccount", listener = listener)
    }

    /**
     * Matches a row whose username or local_full_username equals the argument, ignoring case. For
     * example, "ALICE" finds a stored "alice". NOCASE in SQLite folds only ASCII letters. More
     * than one row can come back if one account's username equals another's local_full_username.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(2088911632, """
    |SELECT UserAccount._id, UserAccount.username, UserAccount.displayname, UserAccount.passwordexpiry, UserAccount.local_password_hash, UserAccount.local_full_username, UserAccount.active, UserAccount.is_supervisor, UserAccount.is_technician, UserAccount.is_rtu_manager, UserAccount.have_logged_in, UserAccount.mfaRequired, UserAccount.sessionTimeout, UserAccount.hasPendingAgreements, UserAccount.mfaSetupRequired
    |FROM UserAccount
    |WHERE username = ? COLLATE NOCASE OR local_full_username = ? COLLATE NOCASE
    """.trimMargin(), mapper, 2) {
      // The same value fills both placeholders, one per column compared.
      bindString(0, username)
      bindString(1, username)
    }

    /**
     * Gives a label made of the query's file name and name.
     */
    override fun toString(): String = "UserAccount.sq:findByUsername"
  }

  /**
   * Holds the id for an exact, case-sensitive match on _id, which returns an empty result for an
   * unknown id.
   */
  private inner class FindByIdQuery<out T : Any>(
    public val _id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on UserAccount only, since the lookup touches no other table.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserAccount", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserAccount", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(51870421, """
    |SELECT UserAccount._id, UserAccount.username, UserAccount.displayname, UserAccount.passwordexpiry, UserAccount.local_password_hash, UserAccount.local_full_username, UserAccount.active, UserAccount.is_supervisor, UserAccount.is_technician, UserAccount.is_rtu_manager, UserAccount.have_logged_in, UserAccount.mfaRequired, UserAccount.sessionTimeout, UserAccount.hasPendingAgreements, UserAccount.mfaSetupRequired
    |FROM UserAccount
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      // Binds the single placeholder in the WHERE clause.
      bindString(0, _id)
    }

    override fun toString(): String = "UserAccount.sq:findById"
  }

  /**
   * Holds the id of the account whose organisational units limit the result.
   */
  private inner class FindAllByIdQuery<out T : Any>(
    public val userAccountId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The result depends on membership rows as well as accounts, so it listens on both tables.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserAccount", "UserAccount_OrganisationalUnit", listener = listener)
    }

    /**
     * Detaches from the same two tables that addListener registered.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserAccount", "UserAccount_OrganisationalUnit", listener = listener)
    }

    /**
     * Keeps active accounts that belong to at least one unit the given account also belongs to.
     * For example, if X is in units A and B, Y is in B and Z is in C, asking for X returns X and
     * Y. EXISTS keeps each account once, even when several units are shared. An id with no
     * memberships gives an empty result. Rows are sorted by displayname, ignoring case.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2144768208, """
    |SELECT u._id, u.username, u.displayname, u.passwordexpiry, u.local_password_hash, u.local_full_username, u.active, u.is_supervisor, u.is_technician, u.is_rtu_manager, u.have_logged_in, u.mfaRequired, u.sessionTimeout, u.hasPendingAgreements, u.mfaSetupRequired FROM UserAccount u
    |WHERE u.active = 1
    |AND EXISTS (SELECT 1
    |            FROM UserAccount_OrganisationalUnit uo
    |            WHERE u._id = uo.useraccount_id
    |            AND EXISTS (SELECT 1
    |                        FROM UserAccount_OrganisationalUnit uo2
    |                        WHERE uo2.useraccount_id = ? AND uo2.organisationalunit_id = uo.organisationalunit_id))
    |ORDER BY displayname
    |COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
      // Binds the innermost placeholder, the given account's id.
      bindString(0, userAccountId)
    }

    /**
     * Gives a label made of the query's file name and name.
     */
    override fun toString(): String = "UserAccount.sq:findAllById"
  }

  /**
   * Holds the application id and the account id, bound in that order.
   */
  private inner class FindAllByIdAndApplicationQuery<out T : Any>(
    public val applicationId: String,
    public val userAccountId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Watches all three tables the SQL reads, so a change to accounts, application links or unit
     * links re-runs the query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UserAccount", "UserAccount_Application", "UserAccount_OrganisationalUnit",
          listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UserAccount", "UserAccount_Application", "UserAccount_OrganisationalUnit",
          listener = listener)
    }

    /**
     * INTERSECT keeps the ids that both hold the application and share a unit with the given
     * account; the outer filter then drops inactive accounts. For example, if W and Y hold the
     * application and only Y and X share a unit with X, the result is Y. Rows are sorted by
     * displayname, ignoring case.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(397303369, """
    |SELECT u._id, u.username, u.displayname, u.passwordexpiry, u.local_password_hash, u.local_full_username, u.active, u.is_supervisor, u.is_technician, u.is_rtu_manager, u.have_logged_in, u.mfaRequired, u.sessionTimeout, u.hasPendingAgreements, u.mfaSetupRequired FROM UserAccount u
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
    |COLLATE NOCASE
    """.trimMargin(), mapper, 2) {
      // Index 0 is the first placeholder, in the UserAccount_Application filter.
      bindString(0, applicationId)
      // Index 1 is the second placeholder, in the innermost unit subquery.
      bindString(1, userAccountId)
    }

    /**
     * Gives a label made of the query's file name and name.
     */
    override fun toString(): String = "UserAccount.sq:findAllByIdAndApplication"
  }
}
