/*
 * Gives typed access to the Application_DomainItemType table through SQLDelight. Reads return lazy
 * Query objects that turn each cursor row into a value, either through a mapper the caller
 * supplies or, in the overloads without one, into an Application_DomainItemType. Writes run a
 * statement on the driver and then notify listeners registered under the table name. Every read
 * registers its listeners under that same key, so any insert or delete here makes active reads of
 * the table run again. The three parameterized reads are private inner Query subclasses that hold
 * their arguments and build their SQL when executed.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class Application_DomainItemTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, 0 to 3, in the order of the SELECT list. application_id and
   * domainitemtype_id are force-unwrapped, so a NULL stored in either column throws
   * NullPointerException when that row is mapped. user_id and parent pass through as nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    application_id: String,
    domainitemtype_id: String,
    user_id: String?,
    parent: Boolean?,
  ) -> T): Query<T> = Query(2111218456, arrayOf("Application_DomainItemType"), driver,
      "Application_DomainItemType.sq", "selectAll",
      "SELECT Application_DomainItemType.application_id, Application_DomainItemType.domainitemtype_id, Application_DomainItemType.user_id, Application_DomainItemType.parent\nFROM Application_DomainItemType") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)
    )
  }

  /**
   * Convenience overload that maps each row straight into the table's data class, with the same
   * non-null rules as the generic version.
   */
  public fun selectAll(): Query<Application_DomainItemType> = selectAll { application_id,
      domainitemtype_id, user_id, parent ->
    Application_DomainItemType(
      application_id,
      domainitemtype_id,
      user_id,
      parent
    )
  }

  /**
   * A null parent or userId does not act as a wildcard. It matches only rows whose column is NULL,
   * because of how the WHERE clause is built in execute below.
   */
  public fun <T : Any> getApplicationDomainItemTypes(
    appId: String,
    parent: Boolean?,
    userId: String?,
    mapper: (
      application_id: String,
      domainitemtype_id: String,
      user_id: String?,
      parent: Boolean?,
    ) -> T,
  ): Query<T> = GetApplicationDomainItemTypesQuery(appId, parent, userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)
    )
  }

  public fun getApplicationDomainItemTypes(
    appId: String,
    parent: Boolean?,
    userId: String?,
  ): Query<Application_DomainItemType> = getApplicationDomainItemTypes(appId, parent, userId) {
      // The lambda parameter is named parent_ so that it does not shadow the function's own parent
      // argument.
      application_id, domainitemtype_id, user_id, parent_ ->
    Application_DomainItemType(
      application_id,
      domainitemtype_id,
      user_id,
      parent_
    )
  }

  public fun <T : Any> getApplicationDomainItemTypesByApplicationId(appId: String, mapper: (
    application_id: String,
    domainitemtype_id: String,
    user_id: String?,
    parent: Boolean?,
  ) -> T): Query<T> = GetApplicationDomainItemTypesByApplicationIdQuery(appId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)
    )
  }

  public fun getApplicationDomainItemTypesByApplicationId(appId: String): Query<Application_DomainItemType>
      = getApplicationDomainItemTypesByApplicationId(appId) { application_id,
      domainitemtype_id, user_id, parent ->
    Application_DomainItemType(
      application_id,
      domainitemtype_id,
      user_id,
      parent
    )
  }

  public fun <T : Any> getByApplicationIdAndDomainItemTypeId(
    applicationId: String,
    domainItemTypeId: String,
    mapper: (
      application_id: String,
      domainitemtype_id: String,
      user_id: String?,
      parent: Boolean?,
    ) -> T,
  ): Query<T> = GetByApplicationIdAndDomainItemTypeIdQuery(applicationId, domainItemTypeId) { cursor
      ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)
    )
  }

  public fun getByApplicationIdAndDomainItemTypeId(applicationId: String, domainItemTypeId: String):
      Query<Application_DomainItemType> = getByApplicationIdAndDomainItemTypeId(applicationId,
      domainItemTypeId) { application_id, domainitemtype_id, user_id, parent ->
    Application_DomainItemType(
      application_id,
      domainitemtype_id,
      user_id,
      parent
    )
  }

  /**
   * A plain INSERT makes the statement fail when the new row breaks a uniqueness constraint of the
   * table. insertOrReplaceInto instead removes the conflicting row. The QueryResult holds the row
   * count reported by the driver.
   */
  public fun insertInto(Application_DomainItemType: Application_DomainItemType): QueryResult<Long> {
    val result = driver.execute(-649342202, """
    |INSERT INTO Application_DomainItemType (application_id, domainitemtype_id, user_id, parent)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
      bindString(0, Application_DomainItemType.application_id)
      bindString(1, Application_DomainItemType.domainitemtype_id)
      bindString(2, Application_DomainItemType.user_id)
      bindBoolean(3, Application_DomainItemType.parent)
    }
    // The notification is sent after the statement runs, so listeners that query again see the new
    // row. The identifier passed here matches the one used for execute.
    notifyQueries(-649342202) { emit ->
      emit("Application_DomainItemType")
    }
    return result
  }

  /**
   * INSERT OR REPLACE first deletes any existing row that conflicts on a unique constraint, then
   * inserts this one. Repeating the same pair is therefore accepted instead of failing.
   */
  public fun insertOrReplaceInto(Application_DomainItemType: Application_DomainItemType): QueryResult<Long> {
    val result = driver.execute(2087886699, """
    |INSERT OR REPLACE INTO Application_DomainItemType (application_id, domainitemtype_id, user_id, parent)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
      bindString(0, Application_DomainItemType.application_id)
      bindString(1, Application_DomainItemType.domainitemtype_id)
      bindString(2, Application_DomainItemType.user_id)
      bindBoolean(3, Application_DomainItemType.parent)
    }
    notifyQueries(2087886699) { emit ->
      emit("Application_DomainItemType")
    }
    return result
  }

  /**
   * Removes every row for the application, whatever its domain item type. It returns the number of
   * rows deleted, which is 0 when none match.
   */
  public fun deleteByApplicationId(applicationId: String): QueryResult<Long> {
    val result = driver.execute(-1019793956, """
    |DELETE FROM Application_DomainItemType
    |WHERE application_id = ?
    """.trimMargin(), 1) {
      bindString(0, applicationId)
    }
    notifyQueries(-1019793956) { emit ->
      emit("Application_DomainItemType")
    }
    return result
  }

  /**
   * Removes only the row or rows for one application and one domain item type pair.
   */
  public fun deleteByApplicationIdAndDomainItemType(applicationId: String, domainItemTypeId: String):
      QueryResult<Long> {
    val result = driver.execute(-1847543540, """
    |DELETE FROM  Application_DomainItemType
    |WHERE application_id = ? AND domainitemtype_id = ?
    """.trimMargin(), 2) {
      bindString(0, applicationId)
      bindString(1, domainItemTypeId)
    }
    notifyQueries(-1847543540) { emit ->
      emit("Application_DomainItemType")
    }
    return result
  }

  private inner class GetApplicationDomainItemTypesQuery<out T : Any>(
    public val appId: String,
    public val parent: Boolean?,
    public val userId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is keyed by table name, so notifyQueries from any write method in this class
     * triggers a re-run of this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Application_DomainItemType", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application_DomainItemType", listener = listener)
    }

    /**
     * The operators are chosen at execute time because "column = NULL" is never true in SQL. For
     * example, parent=null and userId="u1" produce "parent IS ? AND user_id = ?". The identifier
     * is null because the SQL text varies, so the driver is not given one fixed id for caching a
     * prepared statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Application_DomainItemType.application_id, Application_DomainItemType.domainitemtype_id, Application_DomainItemType.user_id, Application_DomainItemType.parent
    |FROM Application_DomainItemType
    |WHERE (application_id = ? AND parent ${ if (parent == null) "IS" else "=" } ? AND user_id ${ if (userId == null) "IS" else "=" } ?)
    """.trimMargin(), mapper, 3) {
      // The bind indexes follow the order of the three placeholders: application, parent, then
      // user.
      bindString(0, appId)
      bindBoolean(1, parent)
      bindString(2, userId)
    }

    override fun toString(): String = "Application_DomainItemType.sq:getApplicationDomainItemTypes"
  }

  private inner class GetApplicationDomainItemTypesByApplicationIdQuery<out T : Any>(
    public val appId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application_DomainItemType", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application_DomainItemType", listener = listener)
    }

    /**
     * The SQL is fixed, so a constant identifier lets the driver reuse one prepared statement
     * across calls.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1416082407, """
    |SELECT Application_DomainItemType.application_id, Application_DomainItemType.domainitemtype_id, Application_DomainItemType.user_id, Application_DomainItemType.parent
    |FROM Application_DomainItemType
    |WHERE (application_id = ?)
    """.trimMargin(), mapper, 1) {
      bindString(0, appId)
    }

    /**
     * This label is what the Query reports when printed, which helps identify it in logs.
     */
    override fun toString(): String =
        "Application_DomainItemType.sq:getApplicationDomainItemTypesByApplicationId"
  }

  private inner class GetByApplicationIdAndDomainItemTypeIdQuery<out T : Any>(
    public val applicationId: String,
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application_DomainItemType", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application_DomainItemType", listener = listener)
    }

    /**
     * Filters on both key columns. Callers usually expect at most one row, but the query returns
     * every match the table holds.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-672442824, """
    |SELECT Application_DomainItemType.application_id, Application_DomainItemType.domainitemtype_id, Application_DomainItemType.user_id, Application_DomainItemType.parent FROM Application_DomainItemType
    |WHERE application_id = ? AND domainitemtype_id = ?
    """.trimMargin(), mapper, 2) {
      // Placeholder 0 takes the application id and placeholder 1 takes the domain item type id,
      // matching the WHERE clause order.
      bindString(0, applicationId)
      bindString(1, domainItemTypeId)
    }

    override fun toString(): String =
        "Application_DomainItemType.sq:getByApplicationIdAndDomainItemTypeId"
  }
}
