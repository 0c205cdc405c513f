/*
 * Reads and writes rows of the DomainItemClassification table through a SqlDriver, using the
 * SQLDelight runtime. Each read has two forms: a generic one that hands the twelve columns, in
 * SELECT order, to a caller's mapper, and a shorter one that builds a DomainItemClassification
 * from them. Reads return lazy Query objects; parameterised reads use private inner Query
 * subclasses that bind arguments only when executed. Each write runs a statement and then calls
 * notifyQueries with the table name, so every live Query on that table re-runs. getByApplicationId
 * also re-runs when Module_DomainItemClassification changes.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl provides transaction support and notifyQueries; the shared driver is reached by
 * every query and inner class here.
 */
public class DomainItemClassificationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 11 must match the SELECT column order, so reordering either side silently
   * swaps values. Only id is read with !!, so a row with a NULL id throws a NullPointerException
   * while mapping; every other column may come back null.
   */
  public fun <T : Any> selectAll(mapper: (
    alias: String?,
    formDefinition: String?,
    icon: Long?,
    id: String,
    manualCreationAllowed: Boolean?,
    pluralAlias: String?,
    shortCode: String?,
    version: Long?,
    domainItemTypeFilter: String?,
    displayCode: String?,
    quickActionConfig: String?,
    isDownloadingChildItems: Boolean?
  ) -> T): Query<T> = Query(1933692941, arrayOf("DomainItemClassification"), driver,
      "DomainItemClassification.sq", "selectAll", """
  |SELECT DomainItemClassification.alias, DomainItemClassification.formDefinition, DomainItemClassification.icon, DomainItemClassification.id, DomainItemClassification.manualCreationAllowed, DomainItemClassification.pluralAlias, DomainItemClassification.shortCode, DomainItemClassification.version, DomainItemClassification.domainItemTypeFilter, DomainItemClassification.displayCode, DomainItemClassification.quickActionConfig, DomainItemClassification.isDownloadingChildItems
  |FROM DomainItemClassification
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getBoolean(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getBoolean(11)
    )
  }

  /**
   * Arguments are passed to the DomainItemClassification constructor by position, so its parameter
   * order must match the mapper's order.
   */
  public fun selectAll(): Query<DomainItemClassification> = selectAll { alias, formDefinition,
      icon, id, manualCreationAllowed, pluralAlias, shortCode, version, domainItemTypeFilter,
      displayCode, quickActionConfig, isDownloadingChildItems ->
    DomainItemClassification(
      alias,
      formDefinition,
      icon,
      id,
      manualCreationAllowed,
      pluralAlias,
      shortCode,
      version,
      domainItemTypeFilter,
      displayCode,
      quickActionConfig,
      isDownloadingChildItems
    )
  }

  /**
   * Nothing runs until the Query is executed; an unknown id gives an empty result rather than an
   * error.
   */
  public fun <T : Any> findById(domainItemClassificationId: String, mapper: (
    alias: String?,
    formDefinition: String?,
    icon: Long?,
    id: String,
    manualCreationAllowed: Boolean?,
    pluralAlias: String?,
    shortCode: String?,
    version: Long?,
    domainItemTypeFilter: String?,
    displayCode: String?,
    quickActionConfig: String?,
    isDownloadingChildItems: Boolean?
  ) -> T): Query<T> = FindByIdQuery(domainItemClassificationId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getBoolean(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getBoolean(11)
    )
  }

  /**
   * Same positional mapping as selectAll(), applied to the single-id lookup.
   */
  public fun findById(domainItemClassificationId: String): Query<DomainItemClassification> =
      findById(domainItemClassificationId) { alias, formDefinition, icon, id, manualCreationAllowed,
      pluralAlias, shortCode, version, domainItemTypeFilter, displayCode, quickActionConfig,
      isDownloadingChildItems ->
    DomainItemClassification(
      alias,
      formDefinition,
      icon,
      id,
      manualCreationAllowed,
      pluralAlias,
      shortCode,
      version,
      domainItemTypeFilter,
      displayCode,
      quickActionConfig,
      isDownloadingChildItems
    )
  }

  /**
   * Unlike findByShortCode, this lookup also requires id > 0, so a row whose short code matches
   * but fails that test is left out. The match ignores case: "ab" finds a row stored as "AB".
   */
  public fun <T : Any> findByShortCodeFromUnityServer(shortCode: String?, mapper: (
    alias: String?,
    formDefinition: String?,
    icon: Long?,
    id: String,
    manualCreationAllowed: Boolean?,
    pluralAlias: String?,
    shortCode: String?,
    version: Long?,
    domainItemTypeFilter: String?,
    displayCode: String?,
    quickActionConfig: String?,
    isDownloadingChildItems: Boolean?
  ) -> T): Query<T> = FindByShortCodeFromUnityServerQuery(shortCode) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getBoolean(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getBoolean(11)
    )
  }

  /**
   * The lambda's seventh parameter is named shortCode_ so it does not shadow the method's
   * shortCode argument; the row's own value is what reaches the constructor.
   */
  public fun findByShortCodeFromUnityServer(shortCode: String?):
      Query<DomainItemClassification> = findByShortCodeFromUnityServer(shortCode) { alias,
      formDefinition, icon, id, manualCreationAllowed, pluralAlias, shortCode_, version,
      domainItemTypeFilter, displayCode, quickActionConfig, isDownloadingChildItems ->
    DomainItemClassification(
      alias,
      formDefinition,
      icon,
      id,
      manualCreationAllowed,
      pluralAlias,
      shortCode_,
      version,
      domainItemTypeFilter,
      displayCode,
      quickActionConfig,
      isDownloadingChildItems
    )
  }

  /**
   * This is a case-insensitive match with no id filter; several rows with the same short code in
   * different case all come back.
   */
  public fun <T : Any> findByShortCode(shortCode: String?, mapper: (
    alias: String?,
    formDefinition: String?,
    icon: Long?,
    id: String,
    manualCreationAllowed: Boolean?,
    pluralAlias: String?,
    shortCode: String?,
    version: Long?,
    domainItemTypeFilter: String?,
    displayCode: String?,
    quickActionConfig: String?,
    isDownloadingChildItems: Boolean?
  ) -> T): Query<T> = FindByShortCodeQuery(shortCode) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getBoolean(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getBoolean(11)
    )
  }

  /**
   * Same positional mapping as selectAll(); the row's short code arrives as shortCode_.
   */
  public fun findByShortCode(shortCode: String?): Query<DomainItemClassification> =
      findByShortCode(shortCode) { alias, formDefinition, icon, id, manualCreationAllowed,
      pluralAlias, shortCode_, version, domainItemTypeFilter, displayCode, quickActionConfig,
      isDownloadingChildItems ->
    DomainItemClassification(
      alias,
      formDefinition,
      icon,
      id,
      manualCreationAllowed,
      pluralAlias,
      shortCode_,
      version,
      domainItemTypeFilter,
      displayCode,
      quickActionConfig,
      isDownloadingChildItems
    )
  }

  /**
   * Counts only rows whose alias is NULL. COUNT(*) always yields one row, so the !! cannot fail;
   * an empty table gives 0.
   */
  public fun getShallowCount(): Query<Long> = Query(-841814823, arrayOf("DomainItemClassification"),
      driver, "DomainItemClassification.sq", "getShallowCount",
      "SELECT COUNT(*)\nFROM DomainItemClassification\nWHERE alias IS NULL") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Rows come from the join with Module_DomainItemClassification, one per link row for appId, so a
   * classification linked twice to the same application appears twice.
   */
  public fun <T : Any> getByApplicationId(appId: String, mapper: (
    alias: String?,
    formDefinition: String?,
    icon: Long?,
    id: String,
    manualCreationAllowed: Boolean?,
    pluralAlias: String?,
    shortCode: String?,
    version: Long?,
    domainItemTypeFilter: String?,
    displayCode: String?,
    quickActionConfig: String?,
    isDownloadingChildItems: Boolean?
  ) -> T): Query<T> = GetByApplicationIdQuery(appId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getBoolean(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getBoolean(11)
    )
  }

  /**
   * Same positional mapping as selectAll(), applied to the join result.
   */
  public fun getByApplicationId(appId: String): Query<DomainItemClassification> =
      getByApplicationId(appId) { alias, formDefinition, icon, id, manualCreationAllowed,
      pluralAlias, shortCode, version, domainItemTypeFilter, displayCode, quickActionConfig,
      isDownloadingChildItems ->
    DomainItemClassification(
      alias,
      formDefinition,
      icon,
      id,
      manualCreationAllowed,
      pluralAlias,
      shortCode,
      version,
      domainItemTypeFilter,
      displayCode,
      quickActionConfig,
      isDownloadingChildItems
    )
  }

  /**
   * DISTINCT folds repeats into one row, and a NULL formDefinition counts as one distinct value.
   * That is why the mapper's argument is nullable.
   */
  public fun <T : Any> getFormDefinitionIds(mapper: (formDefinition: String?) -> T):
      Query<T> = Query(-1482480829, arrayOf("DomainItemClassification"), driver,
      "DomainItemClassification.sq", "getFormDefinitionIds",
      "SELECT DISTINCT formDefinition FROM DomainItemClassification") { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Each distinct value is wrapped in a GetFormDefinitionIds holder.
   */
  public fun getFormDefinitionIds(): Query<GetFormDefinitionIds> = getFormDefinitionIds { formDefinition ->
    GetFormDefinitionIds(
      formDefinition
    )
  }

  /**
   * The parameter shares its name with the row type, so inside this method
   * DomainItemClassification refers to the argument. The INSERT has no conflict clause, so any
   * constraint the table declares makes execute fail, and no listener is notified.
   */
  public fun insertInto(DomainItemClassification: DomainItemClassification): QueryResult<Long> {
    // The 12 passed here is the number of placeholders and must equal the number of bind calls
    // below.
    val result = driver.execute(-1857665871, """
        |INSERT INTO DomainItemClassification(alias, formDefinition, icon, id, manualCreationAllowed, pluralAlias, shortCode, version, domainItemTypeFilter, displayCode, quickActionConfig, isDownloadingChildItems)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Bind indices start at 0 and follow the INSERT column list. For example, index 3 is id,
          // the fourth listed column.
          bindString(0, DomainItemClassification.alias)
          bindString(1, DomainItemClassification.formDefinition)
          bindLong(2, DomainItemClassification.icon)
          bindString(3, DomainItemClassification.id)
          bindBoolean(4, DomainItemClassification.manualCreationAllowed)
          bindString(5, DomainItemClassification.pluralAlias)
          bindString(6, DomainItemClassification.shortCode)
          bindLong(7, DomainItemClassification.version)
          bindString(8, DomainItemClassification.domainItemTypeFilter)
          bindString(9, DomainItemClassification.displayCode)
          bindString(10, DomainItemClassification.quickActionConfig)
          bindBoolean(11, DomainItemClassification.isDownloadingChildItems)
        }
    // Notification comes after execute, so listeners only re-query once the row is written. It
    // reuses the statement's number and emits only this table, so getByApplicationId listeners
    // also wake through their DomainItemClassification registration.
    notifyQueries(-1857665871) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * The result is the driver's count of rows deleted, 0 when no row has that id; listeners are
   * notified either way.
   */
  public fun deleteById(domainItemClassificationId: String): QueryResult<Long> {
    // The statement is keyed by its own number and binds one placeholder, the id, at index 0.
    val result = driver.execute(-1059441643, """
    |DELETE FROM  DomainItemClassification
    |WHERE id = ?
    """.trimMargin(), 1) {
          bindString(0, domainItemClassificationId)
        }
    notifyQueries(-1059441643) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * Both columns change in one statement, so a listener never sees one updated without the other.
   * Passing null stores NULL rather than leaving the old value.
   */
  public fun updateManualCreationAndConfigAllowed(
    manualCreationAllowed: Boolean?,
    quickActionConfig: String?,
    domainItemClassificationId: String,
  ): QueryResult<Long> {
    // Bind order follows the SET list and then the WHERE clause: flag at 0, config at 1, id at 2.
    val result = driver.execute(-1311324299, """
        |UPDATE DomainItemClassification
        |SET manualCreationAllowed = ?,
        |quickActionConfig = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindBoolean(0, manualCreationAllowed)
          bindString(1, quickActionConfig)
          bindString(2, domainItemClassificationId)
        }
    // Listeners are notified even when no row matched the id.
    notifyQueries(-1311324299) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * Only formDefinition changes; a null argument clears it. Results of getFormDefinitionIds
   * refresh through the notification.
   */
  public fun updateFormDefinition(formDefinition: String?, domainItemClassificationId: String):
      QueryResult<Long> {
    // The formDefinition is bound at 0 and the id at 1, following the placeholder order.
    val result = driver.execute(1551401048, """
        |UPDATE DomainItemClassification
        |SET  formDefinition = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, formDefinition)
          bindString(1, domainItemClassificationId)
        }
    notifyQueries(1551401048) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * A single-column update keyed by id; it returns 0 when the id is absent.
   */
  public fun updateIsDownloadingChildItems(isDownloadingChildItems: Boolean?,
      domainItemClassificationId: String): QueryResult<Long> {
    // The flag is bound at 0 and the id at 1; a null flag stores NULL.
    val result = driver.execute(-2058512141, """
        |UPDATE DomainItemClassification
        |SET isDownloadingChildItems = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindBoolean(0, isDownloadingChildItems)
          bindString(1, domainItemClassificationId)
        }
    notifyQueries(-2058512141) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * It is an inner class so it can reach the enclosing driver. The id is kept as a field and bound
   * on each execute, so re-runs triggered by listeners use the same id.
   */
  private inner class FindByIdQuery<out T : Any>(
    public val domainItemClassificationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name means any write here that emits "DomainItemClassification"
     * re-runs this lookup, whatever row it touched.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemClassification", listener = listener)
    }

    /**
     * The statement number lets the driver reuse the prepared statement across executions.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1239124771, """
    |SELECT DomainItemClassification.alias, DomainItemClassification.formDefinition, DomainItemClassification.icon, DomainItemClassification.id, DomainItemClassification.manualCreationAllowed, DomainItemClassification.pluralAlias, DomainItemClassification.shortCode, DomainItemClassification.version, DomainItemClassification.domainItemTypeFilter, DomainItemClassification.displayCode, DomainItemClassification.quickActionConfig, DomainItemClassification.isDownloadingChildItems
    |FROM DomainItemClassification
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemClassificationId)
    }

    override fun toString(): String = "DomainItemClassification.sq:findById"
  }

  /**
   * It holds the nullable short code so execute can pick the operator on every run.
   */
  private inner class FindByShortCodeFromUnityServerQuery<out T : Any>(
    public val shortCode: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * It registers on the same table name the writes emit, so inserts, deletes and updates re-run
     * this lookup.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemClassification", listener = listener)
    }

    // A null short code needs "IS" to match, so the statement is built per call and not cached.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemClassification.alias, DomainItemClassification.formDefinition, DomainItemClassification.icon, DomainItemClassification.id, DomainItemClassification.manualCreationAllowed, DomainItemClassification.pluralAlias, DomainItemClassification.shortCode, DomainItemClassification.version, DomainItemClassification.domainItemTypeFilter, DomainItemClassification.displayCode, DomainItemClassification.quickActionConfig, DomainItemClassification.isDownloadingChildItems
    |FROM DomainItemClassification
    |WHERE shortCode ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE AND id > 0
    """.trimMargin(), mapper, 1) {
      // When shortCode is null this binds NULL, which "IS" matches against rows with no short
      // code.
      bindString(0, shortCode)
    }

    override fun toString(): String =
        "DomainItemClassification.sq:findByShortCodeFromUnityServer"
  }

  /**
   * It holds the nullable short code so execute can pick the operator on every run.
   */
  private inner class FindByShortCodeQuery<out T : Any>(
    public val shortCode: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * It registers on the same table name the writes emit, so inserts, deletes and updates re-run
     * this lookup.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemClassification", listener = listener)
    }

    // A null short code needs "IS" to match, so the statement is built per call and not cached.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemClassification.alias, DomainItemClassification.formDefinition, DomainItemClassification.icon, DomainItemClassification.id, DomainItemClassification.manualCreationAllowed, DomainItemClassification.pluralAlias, DomainItemClassification.shortCode, DomainItemClassification.version, DomainItemClassification.domainItemTypeFilter, DomainItemClassification.displayCode, DomainItemClassification.quickActionConfig, DomainItemClassification.isDownloadingChildItems
    |FROM DomainItemClassification
    |WHERE shortCode ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
      // Binds NULL when shortCode is null; with "IS" that matches rows whose short code is NULL.
      bindString(0, shortCode)
    }

    override fun toString(): String = "DomainItemClassification.sq:findByShortCode"
  }

  /**
   * It holds appId and binds it on each run, so a refreshed result still belongs to the same
   * application.
   */
  private inner class GetByApplicationIdQuery<out T : Any>(
    public val appId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The query reads both joined tables, so it registers on both. A change to the link table
     * alone still re-runs it, even though no write in this class emits that name.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemClassification", "Module_DomainItemClassification",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemClassification", "Module_DomainItemClassification",
          listener = listener)
    }

    /**
     * Rows are ordered by the link table's sortOrder; rows with equal sortOrder have no guaranteed
     * relative order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1146017482, """
    |SELECT dic.alias, dic.formDefinition, dic.icon, dic.id, dic.manualCreationAllowed, dic.pluralAlias, dic.shortCode, dic.version, dic.domainItemTypeFilter, dic.displayCode, dic.quickActionConfig, dic.isDownloadingChildItems
    |FROM DomainItemClassification dic
    |INNER JOIN Module_DomainItemClassification dx ON dic.id = dx.domainitemclassification_id
    |WHERE dx.application_id = ?
    |ORDER BY dx.sortOrder
    """.trimMargin(), mapper, 1) {
      bindString(0, appId)
    }

    /**
     * toString gives the query's name, matching the label the other queries in this class use.
     */
    override fun toString(): String = "DomainItemClassification.sq:getByApplicationId"
  }
}
