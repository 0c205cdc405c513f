/*
 * Runs SQL reads and inserts on Domain_Item_Classification_Role through a SqlDriver, turning each
 * cursor row into a type the caller chooses or into the row data class. Each read comes in two
 * forms: a generic one that takes a mapper, and a shorthand that builds
 * Domain_Item_Classification_Role. The reads that take an argument are private inner Query
 * classes; each binds its argument when executed and registers listeners on every table it reads.
 * insertInto writes one row and then notifies listeners of that table, so live queries over it
 * re-run, including the two joins with User_Role.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class Domain_Item_Classification_RoleQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Reads every row with no filter. Column 0 is forced non-null with !! to fit the String
   * parameter, while columns 1 and 2 pass nulls through. The leading number identifies the
   * statement to the driver.
   */
  public fun <T : Any> selectAll(mapper: (
    classification_id: String,
    role_id: Long?,
    role_internal_name: String?,
  ) -> T): Query<T> = Query(745194918, arrayOf("Domain_Item_Classification_Role"), driver,
      "Domain_Item_Classification_Role.sq", "selectAll", """
  |SELECT *
  |FROM Domain_Item_Classification_Role
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  public fun selectAll(): Query<Domain_Item_Classification_Role> = selectAll { classification_id,
      role_id, role_internal_name ->
    Domain_Item_Classification_Role(
      classification_id,
      role_id,
      role_internal_name
    )
  }

  /**
   * Returns a query object, not results: the SQL runs only when the caller executes it, for
   * example through executeAsList, and classificationId is bound at that time.
   */
  public fun <T : Any> findByClassificationId(classificationId: String, mapper: (
    classification_id: String,
    role_id: Long?,
    role_internal_name: String?,
  ) -> T): Query<T> = FindByClassificationIdQuery(classificationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  public fun findByClassificationId(classificationId: String): Query<Domain_Item_Classification_Role>
      = findByClassificationId(classificationId) { classification_id, role_id, role_internal_name ->
    Domain_Item_Classification_Role(
      classification_id,
      role_id,
      role_internal_name
    )
  }

  /**
   * Links classifications to a user through User_Role by role internal name. A row whose
   * role_internal_name is null never joins, because NULL = NULL is not true in SQL.
   */
  public fun <T : Any> findClassificationByUserNameOnRoleInternalName(userName: String,
      mapper: (
    classification_id: String,
    role_id: Long?,
    role_internal_name: String?,
  ) -> T): Query<T> = FindClassificationByUserNameOnRoleInternalNameQuery(userName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  public fun findClassificationByUserNameOnRoleInternalName(userName: String):
      Query<Domain_Item_Classification_Role> = findClassificationByUserNameOnRoleInternalName(userName)
      { classification_id, role_id, role_internal_name ->
    Domain_Item_Classification_Role(
      classification_id,
      role_id,
      role_internal_name
    )
  }

  /**
   * Differs from the internal-name lookup only in the join column. A row can therefore match here
   * and not there, for example when role_id is set but role_internal_name is null.
   */
  public fun <T : Any> findClassificationByUserNameOnRoleId(userName: String, mapper: (
    classification_id: String,
    role_id: Long?,
    role_internal_name: String?,
  ) -> T): Query<T> = FindClassificationByUserNameOnRoleIdQuery(userName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  public fun findClassificationByUserNameOnRoleId(userName: String):
      Query<Domain_Item_Classification_Role> = findClassificationByUserNameOnRoleId(userName) {
      classification_id, role_id, role_internal_name ->
    Domain_Item_Classification_Role(
      classification_id,
      role_id,
      role_internal_name
    )
  }

  /**
   * Binds the three fields in column order, and nullable role fields bind as SQL NULL. After the
   * statement, notifyQueries, called with the same identifier, makes listeners on this table
   * refresh; without it, live queries would keep stale results.
   */
  public fun insertInto(Domain_Item_Classification_Role: Domain_Item_Classification_Role) {
    driver.execute(-46398920, """
        |INSERT INTO Domain_Item_Classification_Role(classification_id, role_id, role_internal_name)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, Domain_Item_Classification_Role.classification_id)
          bindLong(1, Domain_Item_Classification_Role.role_id)
          bindString(2, Domain_Item_Classification_Role.role_internal_name)
        }
    notifyQueries(-46398920) { emit ->
      emit("Domain_Item_Classification_Role")
    }
  }

  private inner class FindByClassificationIdQuery<out T : Any>(
    public val classificationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on this single table only, since the query reads no other.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Domain_Item_Classification_Role", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Domain_Item_Classification_Role", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1881790128, """
    |SELECT *
    |FROM Domain_Item_Classification_Role
    |WHERE classification_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, classificationId)
    }

    override fun toString(): String = "Domain_Item_Classification_Role.sq:findByClassificationId"
  }

  private inner class FindClassificationByUserNameOnRoleInternalNameQuery<out T : Any>(
    public val userName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Registers on both joined tables, so a change to User_Role also re-runs this query, not
      // just a change to the classification table.
      driver.addListener("Domain_Item_Classification_Role", "User_Role", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Domain_Item_Classification_Role", "User_Role", listener = listener)
    }

    /**
     * COLLATE NOCASE makes the user name match ignore ASCII case, so 'Alice' finds User_Role rows
     * stored as 'alice'. No DISTINCT is applied, so one classification can come back once per
     * matching User_Role row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2020566168, """
    |SELECT dicr.* FROM Domain_Item_Classification_Role dicr
    |INNER JOIN User_Role ur ON dicr.role_internal_name = ur.role_internal_name
    |WHERE ur.user_name = ? COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
      bindString(0, userName)
    }

    override fun toString(): String =
        "Domain_Item_Classification_Role.sq:findClassificationByUserNameOnRoleInternalName"
  }

  private inner class FindClassificationByUserNameOnRoleIdQuery<out T : Any>(
    public val userName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on both tables for the same reason as the internal-name query, since this query
     * also joins User_Role.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Domain_Item_Classification_Role", "User_Role", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Domain_Item_Classification_Role", "User_Role", listener =
          listener)
    }

    /**
     * Joins on role_id with the same case-insensitive user name match. For example, a user whose
     * two User_Role rows share a role_id gets each matching classification twice.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(763705755, """
    |SELECT dicr.* FROM Domain_Item_Classification_Role dicr
    |INNER JOIN User_Role ur ON dicr.role_id = ur.role_id
    |WHERE ur.user_name = ? COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
      bindString(0, userName)
    }

    override fun toString(): String = "Domain_Item_Classification_Role.sq:findClassificationByUserNameOnRoleId"
  }
}
