/*
 * Reads and writes rows of the Application_DomainItemType table through an SqlDriver. Each read
 * comes in two forms: one takes a mapper lambda, and the other builds Application_DomainItemType
 * objects by handing the generic form a constructor lambda. Every cursor is read by column index
 * in SELECT order: application_id, domainitemtype_id, user_id, parent. Each write method runs
 * driver.execute and then calls notifyQueries with the table name, so any Query listening on that
 * name re-runs. The parameterised reads are private inner Query classes that register their
 * listeners under that same table name.
 */
package tables.apps

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, which supplies notifyQueries to the write methods and lets callers group
 * several of these calls in one transaction.
 */
@StabilityInferred(parameters = 0)
class Application_DomainItemTypeQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Columns 0 and 1 are asserted non-null with !!, so a row with a null application_id or
   * domainitemtype_id throws while mapping. user_id and parent pass through as nullable values.
   */
  public fun <T : Any> selectAll(mapper: (
    application_id: String,
    domainitemtype_id: String,
    user_id: String?,
    parent: Boolean?
  ) -> T): Query<T> = Query(2111218456, arrayOf("Application_DomainItemType"), driver,
      "Application_DomainItemType.sq", "selectAll", """
  |SELECT Application_DomainItemType.application_id, Application_DomainItemType.domainitemtype_id, Application_DomainItemType.user_id, Application_DomainItemType.parent
  |FROM Application_DomainItemType
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)
    )
  }

  /**
   * Supplies the data class constructor as the mapper, so each row becomes one
   * Application_DomainItemType.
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
   * Matches rows on all three arguments, and a null parent or userId matches rows whose column is
   * NULL, not every row. For example, with parent = null and userId = "u1", the WHERE clause
   * becomes "parent IS ? AND user_id = ?".
   */
  public fun <T : Any> getApplicationDomainItemTypes(
    appId: String,
    parent: Boolean?,
    userId: String?,
    mapper: (
      application_id: String,
      domainitemtype_id: String,
      user_id: String?,
      parent: Boolean?
    ) -> T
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
    userId: String?
  ): Query<Application_DomainItemType> = getApplicationDomainItemTypes(appId, parent, userId) {
      application_id, domainitemtype_id, user_id, parent ->
    Application_DomainItemType(
      application_id,
      domainitemtype_id,
      user_id,
      parent
    )
  }

  /**
   * Returns every row for one application, whatever its parent and user_id values are.
   */
  public fun <T : Any> getApplicationDomainItemTypesByApplicationId(appId: String, mapper: (
    application_id: String,
    domainitemtype_id: String,
    user_id: String?,
    parent: Boolean?
  ) -> T): Query<T> = GetApplicationDomainItemTypesByApplicationIdQuery(appId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)
    )
  }

  public fun getApplicationDomainItemTypesByApplicationId(appId: String):
      Query<Application_DomainItemType> = getApplicationDomainItemTypesByApplicationId(appId) {
      application_id, domainitemtype_id, user_id, parent ->
    Application_DomainItemType(
      application_id,
      domainitemtype_id,
      user_id,
      parent
    )
  }

  /**
   * Both keys are compared with "=", so this returns only the rows that match the pair.
   */
  public fun <T : Any> getByApplicationIdAndDomainItemTypeId(
    applicationId: String,
    domainItemTypeId: String,
    mapper: (
      application_id: String,
      domainitemtype_id: String,
      user_id: String?,
      parent: Boolean?
    ) -> T
  ): Query<T> = GetByApplicationIdAndDomainItemTypeIdQuery(applicationId, domainItemTypeId) { cursor ->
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
   * Plain INSERT, so a constraint conflict is not resolved by replacing the existing row, unlike
   * insertOrReplaceInto.
   */
  public fun insertInto(Application_DomainItemType: Application_DomainItemType): QueryResult<Long>
      {
    val result = driver.execute(-649342202, """
        |INSERT INTO Application_DomainItemType (application_id, domainitemtype_id, user_id, parent)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, Application_DomainItemType.application_id)
          bindString(1, Application_DomainItemType.domainitemtype_id)
          bindString(2, Application_DomainItemType.user_id)
          bindBoolean(3, Application_DomainItemType.parent)
        }
    // Runs after the statement so listeners re-query data that already includes the new row. The
    // emitted name has to equal the string the query classes pass to addListener, or they are not
    // refreshed.
    notifyQueries(-649342202) { emit -> emit("Application_DomainItemType") }
    return result
  }

  /**
   * With SQLite's OR REPLACE, a row that conflicts on a unique or primary key is deleted and the
   * new values are inserted in its place.
   */
  public fun insertOrReplaceInto(Application_DomainItemType: Application_DomainItemType):
      QueryResult<Long> {
    val result = driver.execute(2087886699, """
        |INSERT OR REPLACE INTO Application_DomainItemType (application_id, domainitemtype_id, user_id, parent)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, Application_DomainItemType.application_id)
          bindString(1, Application_DomainItemType.domainitemtype_id)
          bindString(2, Application_DomainItemType.user_id)
          bindBoolean(3, Application_DomainItemType.parent)
        }
    notifyQueries(2087886699) { emit -> emit("Application_DomainItemType") }
    return result
  }

  /**
   * Removes every row whose application_id matches, across all domain item types and users.
   */
  public fun deleteByApplicationId(applicationId: String): QueryResult<Long> {
    val result = driver.execute(-1019793956, """
        |DELETE FROM Application_DomainItemType
        |WHERE application_id = ?
        """.trimMargin(), 1) {
          bindString(0, applicationId)
        }
    notifyQueries(-1019793956) { emit -> emit("Application_DomainItemType") }
    return result
  }

  /**
   * Removes only the rows that match both the application and the domain item type.
   */
  public fun deleteByApplicationIdAndDomainItemType(applicationId: String, domainItemTypeId:
      String): QueryResult<Long> {
    val result = driver.execute(-1847543540, """
        |DELETE FROM  Application_DomainItemType
        |WHERE application_id = ? AND domainitemtype_id = ?
        """.trimMargin(), 2) {
          bindString(0, applicationId)
          bindString(1, domainItemTypeId)
        }
    notifyQueries(-1847543540) { emit -> emit("Application_DomainItemType") }
    return result
  }

  /**
   * Keeps the arguments as fields so that execute can rebuild the SQL and bind the values each
   * time the query runs or is re-run after a notification.
   */
  private inner class GetApplicationDomainItemTypesQuery<out T : Any>(
    public val appId: String,
    public val parent: Boolean?,
    public val userId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Registers under the table name, which is the key that every write method emits in
     * notifyQueries.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Application_DomainItemType", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Application_DomainItemType", listener = listener)
    }

    /**
     * No statement identifier is passed because the SQL text changes with the nullness of parent
     * and userId. A fixed identifier would tie the "=" and "IS" variants to one cached statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Application_DomainItemType.application_id, Application_DomainItemType.domainitemtype_id, Application_DomainItemType.user_id, Application_DomainItemType.parent
    |FROM Application_DomainItemType
    |WHERE (application_id = ? AND parent ${ if (parent == null) "IS" else "=" } ? AND user_id ${ if (userId == null) "IS" else "=" } ?)
    """.trimMargin(), mapper, 3) {
      // Indices 0 to 2 follow the order of the placeholders in the WHERE clause. When a value is
      // null, NULL is bound and paired with IS.
      bindString(0, appId)
      bindBoolean(1, parent)
      bindString(2, userId)
    }

    override fun toString(): String = "Application_DomainItemType.sq:getApplicationDomainItemTypes"
  }

  /**
   * Needs only the application id, so the SQL text never changes and a fixed identifier is passed
   * to executeQuery.
   */
  private inner class GetApplicationDomainItemTypesByApplicationIdQuery<out T : Any>(
    public val appId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Application_DomainItemType", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Application_DomainItemType", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1416082407, """
    |SELECT Application_DomainItemType.application_id, Application_DomainItemType.domainitemtype_id, Application_DomainItemType.user_id, Application_DomainItemType.parent
    |FROM Application_DomainItemType
    |WHERE (application_id = ?)
    """.trimMargin(), mapper, 1) {
      bindString(0, appId)
    }

    override fun toString(): String =
        "Application_DomainItemType.sq:getApplicationDomainItemTypesByApplicationId"
  }

  /**
   * Looks up rows by the application and domain item type pair. Like the other query classes, it
   * re-runs on any write to the table.
   */
  private inner class GetByApplicationIdAndDomainItemTypeIdQuery<out T : Any>(
    public val applicationId: String,
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Application_DomainItemType", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Application_DomainItemType", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-672442824, """
    |SELECT Application_DomainItemType.application_id, Application_DomainItemType.domainitemtype_id, Application_DomainItemType.user_id, Application_DomainItemType.parent FROM Application_DomainItemType
    |WHERE application_id = ? AND domainitemtype_id = ?
    """.trimMargin(), mapper, 2) {
      // Binds applicationId first and domainItemTypeId second, which is the order of the two "?"
      // placeholders.
      bindString(0, applicationId)
      bindString(1, domainItemTypeId)
    }

    /**
     * Names the query by its source file and query name, which shows which query a Query object is
     * when it is logged or debugged.
     */
    override fun toString(): String =
        "Application_DomainItemType.sq:getByApplicationIdAndDomainItemTypeId"
  }
}
