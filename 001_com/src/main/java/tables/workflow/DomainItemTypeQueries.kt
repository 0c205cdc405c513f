/*
 * Reads and writes rows of the DomainItemType table through a SQLDelight driver, returning selects
 * as observable Query objects and running writes at once. Each row-returning select comes in two
 * forms: a generic one that hands the ten columns, in table order, to a caller's mapper, and a
 * convenience one that passes that mapper's values to the DomainItemType constructor. Selects with
 * fixed SQL use the Query factory, while parameterized ones are inner Query subclasses that build
 * and bind their SQL on every execution and subscribe to the tables they read. Each write ends by
 * notifying "DomainItemType", and every query here listens to that table, so live queries re-run
 * after any write.
 */
package tables.workflow

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Holds no state beyond the driver given to TransacterImpl, so every statement and listener
 * registration below goes through that one driver.
 */
@StabilityInferred(parameters = 1)
class DomainItemTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so this relies on SELECT * returning them in table order. Index
   * 0 (_id) and index 6 (domain_item_classification_id) are the only ones asserted with !!, which
   * throws if a row holds NULL there; the rest map to nullable values.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    description: String?,
    initialstatus_id: String?,
    application_id: String?,
    child_domain_item_type_id: String?,
    formdefinition: String?,
    domain_item_classification_id: String,
    internal_name: String?,
    can_create_new: Boolean?,
    createInfoLastSync: Long?,
  ) -> T): Query<T> = Query(1_374_213_748, arrayOf("DomainItemType"), driver, "DomainItemType.sq",
      "selectAll", """
  |SELECT *
  |FROM DomainItemType
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8),
      cursor.getLong(9)
    )
  }

  /**
   * Passes the generic overload's ten values straight to the DomainItemType constructor in the
   * same order.
   */
  public fun selectAll(): Query<DomainItemType> = selectAll { _id, description,
      initialstatus_id, application_id, child_domain_item_type_id, formdefinition,
      domain_item_classification_id, internal_name, can_create_new, createInfoLastSync ->
    DomainItemType(
      _id,
      description,
      initialstatus_id,
      application_id,
      child_domain_item_type_id,
      formdefinition,
      domain_item_classification_id,
      internal_name,
      can_create_new,
      createInfoLastSync
    )
  }

  /**
   * The cursor mapping is the same as selectAll's, so a change to the table's columns must be
   * applied to every copy of it. GetByIdQuery binds the id only when executed; no match gives an
   * empty result.
   */
  public fun <T : Any> getById(appDomainItemTypeId: String, mapper: (
    _id: String,
    description: String?,
    initialstatus_id: String?,
    application_id: String?,
    child_domain_item_type_id: String?,
    formdefinition: String?,
    domain_item_classification_id: String,
    internal_name: String?,
    can_create_new: Boolean?,
    createInfoLastSync: Long?,
  ) -> T): Query<T> = GetByIdQuery(appDomainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8),
      cursor.getLong(9)
    )
  }

  /**
   * Applies the selectAll-style row mapping to the single-id lookup.
   */
  public fun getById(appDomainItemTypeId: String): Query<DomainItemType> = getById(appDomainItemTypeId) {
      _id, description, initialstatus_id, application_id, child_domain_item_type_id, formdefinition,
      domain_item_classification_id, internal_name, can_create_new, createInfoLastSync ->
    DomainItemType(
      _id,
      description,
      initialstatus_id,
      application_id,
      child_domain_item_type_id,
      formdefinition,
      domain_item_classification_id,
      internal_name,
      can_create_new,
      createInfoLastSync
    )
  }

  /**
   * GetByIdsQuery makes one placeholder per element; a duplicate id still returns its row once,
   * since IN only tests membership.
   */
  public fun <T : Any> getByIds(appDomainItemTypeIds: Collection<String>, mapper: (
    _id: String,
    description: String?,
    initialstatus_id: String?,
    application_id: String?,
    child_domain_item_type_id: String?,
    formdefinition: String?,
    domain_item_classification_id: String,
    internal_name: String?,
    can_create_new: Boolean?,
    createInfoLastSync: Long?,
  ) -> T): Query<T> = GetByIdsQuery(appDomainItemTypeIds) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8),
      cursor.getLong(9)
    )
  }

  /**
   * The SQL has no ORDER BY, so rows do not come back in the order of the given ids.
   */
  public fun getByIds(appDomainItemTypeIds: Collection<String>): Query<DomainItemType> = getByIds(appDomainItemTypeIds)
      { _id, description, initialstatus_id, application_id, child_domain_item_type_id, formdefinition,
      domain_item_classification_id, internal_name, can_create_new, createInfoLastSync ->
    DomainItemType(
      _id,
      description,
      initialstatus_id,
      application_id,
      child_domain_item_type_id,
      formdefinition,
      domain_item_classification_id,
      internal_name,
      can_create_new,
      createInfoLastSync
    )
  }

  /**
   * Returns only _id values of types linked to the user through User_DomainItemType; the join has
   * no DISTINCT, so a type linked twice to the same user appears twice.
   */
  public fun getUserAllowedDomainItemTypeIds(userID: String): Query<String> = GetUserAllowedDomainItemTypeIdsQuery(userID) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * parent and userId are nullable because GetApplicationDomainItemTypesQuery switches to IS for a
   * null value, so null selects rows whose column is NULL instead of matching nothing.
   */
  public fun <T : Any> getApplicationDomainItemTypes(
    applicationId: String,
    parent: Boolean?,
    userId: String?,
    mapper: (
      _id: String,
      description: String?,
      initialstatus_id: String?,
      application_id: String?,
      child_domain_item_type_id: String?,
      formdefinition: String?,
      domain_item_classification_id: String,
      internal_name: String?,
      can_create_new: Boolean?,
      createInfoLastSync: Long?,
    ) -> T
  ): Query<T> = GetApplicationDomainItemTypesQuery(applicationId, parent, userId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8),
      cursor.getLong(9)
    )
  }

  /**
   * Only dt.* reaches the cursor, so column positions match selectAll despite the join.
   */
  public fun getApplicationDomainItemTypes(
    applicationId: String,
    parent: Boolean?,
    userId: String?,
  ): Query<DomainItemType> = getApplicationDomainItemTypes(applicationId, parent, userId) { _id, description,
      initialstatus_id, application_id, child_domain_item_type_id, formdefinition,
      domain_item_classification_id, internal_name, can_create_new, createInfoLastSync ->
    DomainItemType(
      _id,
      description,
      initialstatus_id,
      application_id,
      child_domain_item_type_id,
      formdefinition,
      domain_item_classification_id,
      internal_name,
      can_create_new,
      createInfoLastSync
    )
  }

  /**
   * DISTINCT collapses repeated values and treats NULL as one value, so at most one null appears;
   * the mapper therefore takes a nullable String.
   */
  public fun <T : Any> getFormDefinitionIds(mapper: (formdefinition: String?) -> T):
      Query<T> = Query(754_312_828, arrayOf("DomainItemType"), driver, "DomainItemType.sq",
      "getFormDefinitionIds", "SELECT DISTINCT formdefinition FROM DomainItemType") { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps each distinct form definition value in a GetFormDefinitionIds object.
   */
  public fun getFormDefinitionIds(): Query<GetFormDefinitionIds> = getFormDefinitionIds {
      formdefinition ->
    GetFormDefinitionIds(
      formdefinition
    )
  }

  /**
   * A null internalName makes the query use IS, so it finds types whose internal_name is NULL; the
   * !! applies to _id, which every read here asserts non-null.
   */
  public fun getDomainTypeIdByInternalName(internalName: String?): Query<String> =
      GetDomainTypeIdByInternalNameQuery(internalName) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Matches on internal_name rather than _id; a name shared by several types returns all of them.
   */
  public fun <T : Any> getDomainTypeByInternalNames(internalNames: Collection<String>, mapper: (
    _id: String,
    description: String?,
    initialstatus_id: String?,
    application_id: String?,
    child_domain_item_type_id: String?,
    formdefinition: String?,
    domain_item_classification_id: String,
    internal_name: String?,
    can_create_new: Boolean?,
    createInfoLastSync: Long?,
  ) -> T): Query<T> = GetDomainTypeByInternalNamesQuery(internalNames) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8),
      cursor.getLong(9)
    )
  }

  /**
   * Same row mapping as selectAll, applied to the internal-name lookup.
   */
  public fun getDomainTypeByInternalNames(internalNames: Collection<String>): Query<DomainItemType>
      = getDomainTypeByInternalNames(internalNames) { _id, description, initialstatus_id,
      application_id, child_domain_item_type_id, formdefinition, domain_item_classification_id,
      internal_name, can_create_new, createInfoLastSync ->
    DomainItemType(
      _id,
      description,
      initialstatus_id,
      application_id,
      child_domain_item_type_id,
      formdefinition,
      domain_item_classification_id,
      internal_name,
      can_create_new,
      createInfoLastSync
    )
  }

  /**
   * Reads application_id on DomainItemType itself, not the Application_DomainItemType link that
   * getApplicationDomainItemTypes joins, and a null id matches rows whose application_id is NULL.
   */
  public fun <T : Any> getDomainItemTypeByApplicationId(applicationId: String?, mapper: (
    _id: String,
    description: String?,
    initialstatus_id: String?,
    application_id: String?,
    child_domain_item_type_id: String?,
    formdefinition: String?,
    domain_item_classification_id: String,
    internal_name: String?,
    can_create_new: Boolean?,
    createInfoLastSync: Long?,
  ) -> T): Query<T> = GetDomainItemTypeByApplicationIdQuery(applicationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8),
      cursor.getLong(9)
    )
  }

  /**
   * Same row mapping as selectAll, applied to the application-id lookup.
   */
  public fun getDomainItemTypeByApplicationId(applicationId: String?): Query<DomainItemType>
      = getDomainItemTypeByApplicationId(applicationId) { _id, description, initialstatus_id,
      application_id, child_domain_item_type_id, formdefinition, domain_item_classification_id,
      internal_name, can_create_new, createInfoLastSync ->
    DomainItemType(
      _id,
      description,
      initialstatus_id,
      application_id,
      child_domain_item_type_id,
      formdefinition,
      domain_item_classification_id,
      internal_name,
      can_create_new,
      createInfoLastSync
    )
  }

  /**
   * Writes nine columns and leaves createInfoLastSync out of the column list, so the new row gets
   * that column's table default rather than the object's value. If the row breaks a unique
   * constraint, this plain INSERT fails instead of replacing.
   */
  public fun insertInto(DomainItemType: DomainItemType) {
    // The same identifier is passed to notifyQueries below, tying the notification to this
    // statement.
    driver.execute(-2_021_651_670,
        """
    |INSERT INTO DomainItemType(_id, description, initialstatus_id, application_id, child_domain_item_type_id, formdefinition, domain_item_classification_id, internal_name, can_create_new)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 9) {
      // Bind indexes are zero-based and must follow the order of the column list; a null nullable
      // field binds SQL NULL.
      bindString(0, DomainItemType._id)
      bindString(1, DomainItemType.description)
      bindString(2, DomainItemType.initialstatus_id)
      bindString(3, DomainItemType.application_id)
      bindString(4, DomainItemType.child_domain_item_type_id)
      bindString(5, DomainItemType.formdefinition)
      bindString(6, DomainItemType.domain_item_classification_id)
      bindString(7, DomainItemType.internal_name)
      // bindBoolean stores the flag in the ninth column, which reads use getBoolean(8) to read
      // back.
      bindBoolean(8, DomainItemType.can_create_new)
    }
    // Runs after the insert so re-executed listeners already see the new row.
    notifyQueries(-2_021_651_670) { emit ->
      emit("DomainItemType")
    }
  }

  /**
   * INSERT OR REPLACE deletes any row that conflicts on a unique key and inserts this one, so no
   * old column values survive; unlike insertInto it also writes createInfoLastSync.
   */
  public fun insertOrReplaceInto(DomainItemType: DomainItemType) {
    driver.execute(-204_386_361,
        """
    |INSERT OR REPLACE INTO DomainItemType(_id, description, initialstatus_id, application_id, child_domain_item_type_id, formdefinition, domain_item_classification_id, internal_name, can_create_new, createInfoLastSync)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 10) {
      bindString(0, DomainItemType._id)
      bindString(1, DomainItemType.description)
      bindString(2, DomainItemType.initialstatus_id)
      bindString(3, DomainItemType.application_id)
      bindString(4, DomainItemType.child_domain_item_type_id)
      bindString(5, DomainItemType.formdefinition)
      bindString(6, DomainItemType.domain_item_classification_id)
      bindString(7, DomainItemType.internal_name)
      bindBoolean(8, DomainItemType.can_create_new)
      // Index 9 exists only here, matching the parameter count of 10 given above.
      bindLong(9, DomainItemType.createInfoLastSync)
    }
    // Notifies the table after the replace, the same as insertInto.
    notifyQueries(-204_386_361) { emit ->
      emit("DomainItemType")
    }
  }

  /**
   * Matches by _id only; an id with no row changes nothing, yet listeners are still notified.
   */
  public fun updateDescription(description: String?, id: String) {
    driver.execute(1_073_276_898,
        """
    |UPDATE DomainItemType
    |SET description = ?
    |WHERE _id = ?
    """.trimMargin(), 2) {
      bindString(0, description)
      bindString(1, id)
    }
    notifyQueries(1_073_276_898) { emit ->
      emit("DomainItemType")
    }
  }

  /**
   * A null canCreateNew stores NULL, which later reads return as null.
   */
  public fun updateCanCreateNew(canCreateNew: Boolean?, id: String) {
    driver.execute(682_533_358, """
    |UPDATE DomainItemType
    |SET can_create_new = ?
    |WHERE _id = ?
    """.trimMargin(), 2) {
      bindBoolean(0, canCreateNew)
      bindString(1, id)
    }
    notifyQueries(682_533_358) { emit ->
      emit("DomainItemType")
    }
  }

  /**
   * classificationId is non-null because reads assert this column with !!, so a NULL here would
   * make them throw.
   */
  public fun updateDomainItemClassificationId(classificationId: String, id: String) {
    driver.execute(899_852_050,
        """
    |UPDATE DomainItemType
    |SET domain_item_classification_id = ?
    |WHERE _id = ?
    """.trimMargin(), 2) {
      bindString(0, classificationId)
      bindString(1, id)
    }
    notifyQueries(899_852_050) { emit ->
      emit("DomainItemType")
    }
  }

  /**
   * This is the only update for createInfoLastSync, which insertInto never writes; passing null
   * clears it.
   */
  public fun updateCreateInfoLastSync(lastSync: Long?, id: String) {
    driver.execute(355_404_181,
        """
    |UPDATE DomainItemType
    |SET createInfoLastSync = ?
    |WHERE _id = ?
    """.trimMargin(), 2) {
      bindLong(0, lastSync)
      bindString(1, id)
    }
    notifyQueries(355_404_181) { emit ->
      emit("DomainItemType")
    }
  }

  /**
   * The IN list is built per call: three ids give three placeholders bound at indexes 0, 1 and 2
   * in the collection's iteration order.
   */
  public fun deleteByIds(ids: Collection<String>) {
    // createArguments returns a parenthesized list with count ? placeholders.
    val idsIndexes = createArguments(count = ids.size)
    // No statement identifier is passed because the SQL text changes with the number of ids.
    driver.execute(null, "DELETE FROM DomainItemType WHERE _id IN $idsIndexes", ids.size) {
          ids.forEachIndexed { index, id ->
      bindString(index, id)
    }
    }
    // Listeners are keyed by table name, so they are notified even though execute received no
    // identifier.
    notifyQueries(728_455_077) { emit ->
      emit("DomainItemType")
    }
  }

  /**
   * Deletes at most the rows whose _id equals id, then notifies like the other writes.
   */
  public fun deleteById(id: String) {
    driver.execute(-1_223_427_442, """DELETE FROM DomainItemType WHERE _id = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(-1_223_427_442) { emit ->
      emit("DomainItemType")
    }
  }

  /**
   * Removes every type of one classification in a single statement. Only "DomainItemType" is
   * notified, so queries that also listen to link tables re-run because they include this table.
   */
  public fun deleteByDomainItemClassificationId(domainItemClassificationId: String) {
    driver.execute(268_081_195, """DELETE FROM DomainItemType WHERE domain_item_classification_id = ?""", 1) {
      bindString(0, domainItemClassificationId)
    }
    notifyQueries(268_081_195) { emit ->
      emit("DomainItemType")
    }
  }

  /**
   * Keeps the id so that each execution, including re-runs after a notification, binds the same
   * value.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val appDomainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the table name, so the driver calls this listener when notifyQueries emits
     * "DomainItemType".
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemType", listener = listener)
    }

    /**
     * Must name the same tables as addListener, or the listener is not removed.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemType", listener = listener)
    }

    /**
     * Runs the SELECT each time the Query is executed; the row mapper given to the constructor is
     * applied through the mapper passed in here.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(155_504_503, """
    |SELECT *
    |FROM DomainItemType
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      // The only bind, filling the placeholder in WHERE _id = ?.
      bindString(0, appDomainItemTypeId)
    }

    /**
     * Returns the file and label pair that the factory-built queries receive as arguments.
     */
    override fun toString(): String = "DomainItemType.sq:getById"
  }

  /**
   * Holds the id collection, whose size sets the shape of the SQL on every execution.
   */
  private inner class GetByIdsQuery<out T : Any>(
    public val appDomainItemTypeIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes to the table only, the same as getById.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemType", listener = listener)
    }

    /**
     * Mirrors addListener's table list.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemType", listener = listener)
    }

    /**
     * Rebuilds the placeholder list on each run, so the collection's size at execution time
     * decides the SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // For two ids this gives two placeholders, and two parameters are declared to the driver
      // below.
      val appDomainItemTypeIdsIndexes = createArguments(count = appDomainItemTypeIds.size)
      return driver.executeQuery(null, """
          |SELECT *
          |FROM DomainItemType
          |WHERE _id IN $appDomainItemTypeIdsIndexes
          """.trimMargin(), mapper, appDomainItemTypeIds.size) {
            // Bind positions follow the collection's iteration order, one per placeholder.
            appDomainItemTypeIds.forEachIndexed { index, id ->
        bindString(index, id)
      }
          }
    }

    /**
     * Gives the file and label pair used for this query.
     */
    override fun toString(): String = "DomainItemType.sq:getByIds"
  }

  /**
   * Joins types to User_DomainItemType and returns only the joined _id column.
   */
  private inner class GetUserAllowedDomainItemTypeIdsQuery<out T : Any>(
    public val userID: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to both joined tables, so a notification for either table re-runs the query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemType", "User_DomainItemType", listener = listener)
    }

    /**
     * Removes the listener from both tables, matching addListener.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemType", "User_DomainItemType", listener = listener)
    }

    /**
     * The user_id filter is applied to the link table, so types with no link for that user are
     * excluded.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_394_902_511, """
    |SELECT wt._id FROM DomainItemType wt
    |INNER JOIN User_DomainItemType uwt ON wt._id = uwt.domainitemtype_id WHERE uwt.user_id = ?
    """.trimMargin(), mapper, 1) {
      // userID is non-null, so this always compares with = and never matches NULL user links.
      bindString(0, userID)
    }

    /**
     * Gives the file and label pair used for this query.
     */
    override fun toString(): String = "DomainItemType.sq:getUserAllowedDomainItemTypeIds"
  }

  /**
   * Stores the three filter values that execute reads to choose the SQL and bind its parameters.
   */
  private inner class GetApplicationDomainItemTypesQuery<out T : Any>(
    public val applicationId: String,
    public val parent: Boolean?,
    public val userId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes to the type table and the application link table it joins.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemType", "Application_DomainItemType", listener = listener)
    }

    /**
     * Mirrors addListener's two tables.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemType", "Application_DomainItemType", listener = listener)
    }

    /**
     * Picks IS or = for each nullable filter when building the SQL, so there are four possible
     * texts and no fixed identifier. Example: parent = true, userId = null gives "adt.parent = ?"
     * and "adt.user_id IS ?", matching only links that have no user.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT dt.* FROM DomainItemType dt
    |INNER JOIN Application_DomainItemType adt ON dt._id = adt.domainitemtype_id
    |WHERE adt.application_id = ? AND adt.parent ${ if (parent == null) "IS" else "=" } ? AND adt.user_id ${ if (userId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 3) {
      // applicationId is non-null and always compared with =.
      bindString(0, applicationId)
      // A null parent binds NULL, which only the IS form can match.
      bindBoolean(1, parent)
      // A null userId binds NULL, paired with the IS form chosen above.
      bindString(2, userId)
    }

    /**
     * Gives the file and label pair used for this query.
     */
    override fun toString(): String = "DomainItemType.sq:getApplicationDomainItemTypes"
  }

  /**
   * Keeps the nullable name that decides between IS and = on each execution.
   */
  private inner class GetDomainTypeIdByInternalNameQuery<out T : Any>(
    public val internalName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to the type table only, which is the only table the query reads.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemType", listener = listener)
    }

    /**
     * Mirrors addListener.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemType", listener = listener)
    }

    /**
     * "internal_name = ?" with NULL would match no row, so a null name switches to IS.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT _id FROM DomainItemType WHERE internal_name ${ if (internalName == null) "IS" else "=" } ?""",
        mapper, 1) {
      // Binds the name, or NULL when it is null.
      bindString(0, internalName)
    }

    /**
     * Gives the file and label pair used for this query.
     */
    override fun toString(): String = "DomainItemType.sq:getDomainTypeIdByInternalName"
  }

  /**
   * Holds the internal names; the size of the collection sets the number of placeholders.
   */
  private inner class GetDomainTypeByInternalNamesQuery<out T : Any>(
    public val internalNames: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes to the type table only.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemType", listener = listener)
    }

    /**
     * Mirrors addListener.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemType", listener = listener)
    }

    /**
     * Builds the IN list anew on each run, in the same way as GetByIdsQuery.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val internalNamesIndexes = createArguments(count = internalNames.size)
      // No identifier is passed because the statement text depends on the number of names.
      return driver.executeQuery(null, "SELECT * FROM DomainItemType WHERE internal_name IN $internalNamesIndexes",
          mapper, internalNames.size) {
            // The lambda's parameter is called id but holds an internal name; binding follows
            // iteration order.
            internalNames.forEachIndexed { index, id ->
        bindString(index, id)
      }
          }
    }

    /**
     * Gives the file and label pair used for this query.
     */
    override fun toString(): String = "DomainItemType.sq:getDomainTypeByInternalNames"
  }

  /**
   * Keeps the nullable application id that decides between IS and = on each execution.
   */
  private inner class GetDomainItemTypeByApplicationIdQuery<out T : Any>(
    public val applicationId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes to the type table only; changes to application links do not re-run this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemType", listener = listener)
    }

    /**
     * Mirrors addListener.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemType", listener = listener)
    }

    /**
     * As in the internal-name lookup, null switches to IS so rows with a NULL application_id
     * match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, "SELECT * FROM DomainItemType WHERE application_id ${ if
            (applicationId == null) "IS" else "=" } ?", mapper, 1) {
      // Binds the id, or NULL when it is null.
      bindString(0, applicationId)
    }

    /**
     * Gives the file and label pair used for this query.
     */
    override fun toString(): String = "DomainItemType.sq:getDomainItemTypeByApplicationId"
  }
}
