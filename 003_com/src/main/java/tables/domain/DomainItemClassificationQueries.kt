/*
 * Wraps SQL access to the DomainItemClassification table on top of a SqlDriver: reads return lazy
 * Query objects, and writes run immediately through driver.execute. Each read comes as a pair, a
 * generic form that hands the twelve columns, read by cursor index in SELECT order, to a caller's
 * mapper, and a form that feeds that mapper into the DomainItemClassification constructor.
 * Parameterised reads are inner Query subclasses that bind their arguments on each execution and
 * register listeners on the tables they read. Every write calls notifyQueries with the table name
 * after its statement, so live queries listening on that table re-run.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, which supplies notifyQueries for the write methods and lets callers
 * group several of these writes in one transaction.
 */
class DomainItemClassificationQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Reads every row, in whatever order the database returns, since there is no ORDER BY. The
   * library Query factory is enough here because nothing has to be bound; the integer is the
   * identifier the driver can use to cache the prepared statement. Column 3 (id) is forced
   * non-null with !!, so a row with a null id would throw when mapped; every other column may be
   * null and is passed through as is.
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
    isDownloadingChildItems: Boolean?,
  ) -> T): Query<T> = Query(1_933_692_941, arrayOf("DomainItemClassification"), driver, "DomainItemClassification.sq", "selectAll", """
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
   * Lambda arguments must stay in the constructor's parameter order, which mirrors the SELECT
   * column order; swapping two String? columns would compile and silently mix values.
   */
  public fun selectAll(): Query<DomainItemClassification> = selectAll { alias, formDefinition, icon,
      id, manualCreationAllowed, pluralAlias, shortCode, version, domainItemTypeFilter, displayCode,
      quickActionConfig, isDownloadingChildItems ->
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
   * Matches rows whose id equals the argument and returns a Query, so the caller chooses
   * executeAsOne, executeAsOneOrNull or executeAsList. Cursor mapping is the same as selectAll;
   * the SQL and binding live in FindByIdQuery, which re-binds the id on every execution.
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
    isDownloadingChildItems: Boolean?,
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
   * Behaves like findByShortCode plus the extra id > 0 condition in
   * FindByShortCodeFromUnityServerQuery. shortCode may be null, in which case rows whose shortCode
   * is NULL are matched.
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
    isDownloadingChildItems: Boolean?,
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
   * The lambda names its column shortCode_ so it does not shadow the method's own shortCode
   * argument; using the argument instead would put the searched value, not the stored one, into
   * the result.
   */
  public fun findByShortCodeFromUnityServer(shortCode: String?): Query<DomainItemClassification> =
      findByShortCodeFromUnityServer(shortCode) { alias, formDefinition, icon, id,
      manualCreationAllowed, pluralAlias, shortCode_, version, domainItemTypeFilter, displayCode,
      quickActionConfig, isDownloadingChildItems ->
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
   * Case-insensitive match because of COLLATE NOCASE: searching "abc" also returns a row stored as
   * "ABC". Several rows can match, so callers that expect one row rely on short codes being unique
   * in the data.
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
    isDownloadingChildItems: Boolean?,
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
   * Counts rows whose alias is NULL. COUNT(*) always yields exactly one row, 0 on an empty table,
   * so the !! on column 0 cannot fail. It listens on DomainItemClassification, so the count
   * refreshes after each write in this class.
   */
  public fun getShallowCount(): Query<Long> = Query(-841_814_823, arrayOf("DomainItemClassification"), driver, "DomainItemClassification.sq", "getShallowCount", """
  |SELECT COUNT(*)
  |FROM DomainItemClassification
  |WHERE alias IS NULL
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the classifications linked to one application through Module_DomainItemClassification,
   * ordered by that table's sortOrder. The inner join has no DISTINCT, so a classification linked
   * twice to the same application appears twice, and one with no link row does not appear at all.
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
    isDownloadingChildItems: Boolean?,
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
   * Returns each distinct formDefinition once, in unspecified order. If any row has a NULL
   * formDefinition, one null appears in the result, which is why the mapper takes String?.
   */
  public fun <T : Any> getFormDefinitionIds(mapper: (String?) -> T): Query<T> = Query(-1_482_480_829,
      arrayOf("DomainItemClassification"), driver, "DomainItemClassification.sq", "getFormDefinitionIds", """
  |SELECT DISTINCT formDefinition FROM DomainItemClassification
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps each value in GetFormDefinitionIds, so a null formDefinition becomes an object holding
   * null rather than a skipped row.
   */
  public fun getFormDefinitionIds(): Query<GetFormDefinitionIds> = getFormDefinitionIds { formDefinition ->
    GetFormDefinitionIds(
      formDefinition
    )
  }

  /**
   * Inserts one row with all twelve columns bound from the given object. Placeholders are 0-based
   * and follow the column list order, so adding a column means changing the list, the VALUES
   * count, the parameter count 12 and the binds together.
   */
  public fun insertInto(DomainItemClassification: DomainItemClassification): QueryResult<Long> {
    val result = driver.execute(-1_857_665_871, """
        |INSERT INTO DomainItemClassification(alias, formDefinition, icon, id, manualCreationAllowed, pluralAlias, shortCode, version, domainItemTypeFilter, displayCode, quickActionConfig, isDownloadingChildItems)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // A null property binds SQL NULL rather than skipping the column.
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
    // Runs only after driver.execute returns, so if the statement throws, no listening query is
    // re-run. Emitting the table name also wakes GetByApplicationIdQuery, which listens on this
    // table.
    notifyQueries(-1_857_665_871) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * Removes the row with this id. A missing id deletes nothing, but listeners are still notified
   * because notifyQueries runs unconditionally. This statement does not touch rows in
   * Module_DomainItemClassification that reference the id.
   */
  public fun deleteById(domainItemClassificationId: String): QueryResult<Long> {
    val result = driver.execute(-1_059_441_643, """
        |DELETE FROM  DomainItemClassification
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, domainItemClassificationId)
        }
    notifyQueries(-1_059_441_643) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * Sets both columns in one statement; a null argument writes NULL to its column rather than
   * leaving the old value in place.
   */
  public fun updateManualCreationAndConfigAllowed(
    manualCreationAllowed: Boolean?,
    quickActionConfig: String?,
    domainItemClassificationId: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_311_324_299, """
        |UPDATE DomainItemClassification
        |SET manualCreationAllowed = ?,
        |quickActionConfig = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindBoolean(0, manualCreationAllowed)
          bindString(1, quickActionConfig)
          bindString(2, domainItemClassificationId)
        }
    notifyQueries(-1_311_324_299) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * Changes only formDefinition; getFormDefinitionIds queries re-run afterwards because they
   * listen on the same table name.
   */
  public fun updateFormDefinition(formDefinition: String?, domainItemClassificationId: String):
      QueryResult<Long> {
    val result = driver.execute(1_551_401_048, """
        |UPDATE DomainItemClassification
        |SET  formDefinition = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, formDefinition)
          bindString(1, domainItemClassificationId)
        }
    notifyQueries(1_551_401_048) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * Stores the flag for one row. Passing null writes NULL, which readers then get as a null
   * Boolean, not false.
   */
  public fun updateIsDownloadingChildItems(isDownloadingChildItems: Boolean?,
      domainItemClassificationId: String): QueryResult<Long> {
    val result = driver.execute(-2_058_512_141, """
        |UPDATE DomainItemClassification
        |SET isDownloadingChildItems = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindBoolean(0, isDownloadingChildItems)
          bindString(1, domainItemClassificationId)
        }
    notifyQueries(-2_058_512_141) { emit ->
      emit("DomainItemClassification")
    }
    return result
  }

  /**
   * Keeps the id so each execution re-binds it. addListener and removeListener tie the query to
   * changes announced for DomainItemClassification, which is how notifyQueries in the write
   * methods refreshes it.
   */
  private inner class FindByIdQuery<out T : Any>(
    public val domainItemClassificationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemClassification", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_239_124_771, """
    |SELECT DomainItemClassification.alias, DomainItemClassification.formDefinition, DomainItemClassification.icon, DomainItemClassification.id, DomainItemClassification.manualCreationAllowed, DomainItemClassification.pluralAlias, DomainItemClassification.shortCode, DomainItemClassification.version, DomainItemClassification.domainItemTypeFilter, DomainItemClassification.displayCode, DomainItemClassification.quickActionConfig, DomainItemClassification.isDownloadingChildItems
    |FROM DomainItemClassification
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemClassificationId)
    }

    /**
     * Label in the form file:query name, used when the query is printed.
     */
    override fun toString(): String = "DomainItemClassification.sq:findById"
  }

  private inner class FindByShortCodeFromUnityServerQuery<out T : Any>(
    public val shortCode: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemClassification", listener = listener)
    }

    /**
     * The identifier is null because the SQL text depends on whether shortCode is null, so a
     * single cached statement cannot serve both shapes. A null shortCode produces "shortCode IS ?"
     * with NULL bound, which matches rows whose shortCode is NULL; a value produces "=", because
     * "= NULL" never matches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemClassification.alias, DomainItemClassification.formDefinition, DomainItemClassification.icon, DomainItemClassification.id, DomainItemClassification.manualCreationAllowed, DomainItemClassification.pluralAlias, DomainItemClassification.shortCode, DomainItemClassification.version, DomainItemClassification.domainItemTypeFilter, DomainItemClassification.displayCode, DomainItemClassification.quickActionConfig, DomainItemClassification.isDownloadingChildItems
    |FROM DomainItemClassification
    |WHERE shortCode ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE AND id > 0
    """.trimMargin(), mapper, 1) {
          bindString(0, shortCode)
        }

    override fun toString(): String = "DomainItemClassification.sq:findByShortCodeFromUnityServer"
  }

  private inner class FindByShortCodeQuery<out T : Any>(
    public val shortCode: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemClassification", listener = listener)
    }

    /**
     * Uses the same IS or = switch and null identifier as the query above, but without the id > 0
     * condition, so it can return rows that findByShortCodeFromUnityServer leaves out.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemClassification.alias, DomainItemClassification.formDefinition, DomainItemClassification.icon, DomainItemClassification.id, DomainItemClassification.manualCreationAllowed, DomainItemClassification.pluralAlias, DomainItemClassification.shortCode, DomainItemClassification.version, DomainItemClassification.domainItemTypeFilter, DomainItemClassification.displayCode, DomainItemClassification.quickActionConfig, DomainItemClassification.isDownloadingChildItems
    |FROM DomainItemClassification
    |WHERE shortCode ${ if (shortCode == null) "IS" else "=" } ? COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
          bindString(0, shortCode)
        }

    override fun toString(): String = "DomainItemClassification.sq:findByShortCode"
  }

  private inner class GetByApplicationIdQuery<out T : Any>(
    public val appId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables because the result depends on both. Writes in this class only
     * announce DomainItemClassification, so changes to the join table refresh this query only when
     * the code writing that table notifies its name.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemClassification", "Module_DomainItemClassification", listener =
          listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemClassification", "Module_DomainItemClassification", listener =
          listener)
    }

    /**
     * The join links dx.domainitemclassification_id to dic.id, and the bound appId filters join
     * rows, not classifications. The dic and dx aliases are needed only because both tables are
     * read.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_146_017_482, """
    |SELECT dic.alias, dic.formDefinition, dic.icon, dic.id, dic.manualCreationAllowed, dic.pluralAlias, dic.shortCode, dic.version, dic.domainItemTypeFilter, dic.displayCode, dic.quickActionConfig, dic.isDownloadingChildItems
    |FROM DomainItemClassification dic
    |INNER JOIN Module_DomainItemClassification dx ON dic.id = dx.domainitemclassification_id
    |WHERE dx.application_id = ?
    |ORDER BY dx.sortOrder
    """.trimMargin(), mapper, 1) {
      bindString(0, appId)
    }

    override fun toString(): String = "DomainItemClassification.sq:getByApplicationId"
  }
}
