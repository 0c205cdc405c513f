/*
 * Runs reads and one insert against the CWEntity table through a SqlDriver, and hands back
 * SQLDelight Query objects that re-run when the tables they name are notified of a change. Each
 * select comes as a pair: a generic form that passes the cursor's columns, read by position, to a
 * caller's mapper, and an overload that builds a row class from those values. Selects whose SQL
 * text is fixed are built with Query(...) and a constant identifier. Selects whose SQL text
 * depends on an argument use private inner Query subclasses that register their own table
 * listeners and build the SQL when executed. insert notifies CWEntity listeners after writing, so
 * live queries over that table refresh.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits driver and notifyQueries from TransacterImpl; every query below runs through that one
 * driver.
 */
public class CWEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index 0 to 5 in SELECT order. entityUidField and module are asserted with
   * !!, so a NULL in either column throws during mapping. The constant identifier lets the driver
   * reuse the prepared statement, and "CWEntity" ties the query to that table's change
   * notifications.
   */
  public fun <T : Any> selectAll(mapper: (
    code: String?,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = Query(1_486_763_572, arrayOf("CWEntity"), driver, "CWEntity.sq", "selectAll",
      """
      |SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module
      |FROM CWEntity
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  /**
   * Maps each row straight into CWEntity, passing the fields in column order.
   */
  public fun selectAll(): Query<CWEntity> = selectAll { code, description, entityTableType,
      entityUidField, mapLayerName, module ->
    CWEntity(
      code,
      description,
      entityTableType,
      entityUidField,
      mapLayerName,
      module
    )
  }

  /**
   * Delegates to FindByCodesQuery because the length of the IN list follows codes.size, so the SQL
   * text cannot be fixed.
   */
  public fun <T : Any> findByCodes(codes: Collection<String>, mapper: (
    code: String?,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = FindByCodesQuery(codes) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  /**
   * Same mapping into CWEntity as selectAll, limited to the given codes.
   */
  public fun findByCodes(codes: Collection<String>): Query<CWEntity> = findByCodes(codes) { code,
      description, entityTableType, entityUidField, mapLayerName, module ->
    CWEntity(
      code,
      description,
      entityTableType,
      entityUidField,
      mapLayerName,
      module
    )
  }

  /**
   * Matches module exactly through a bound parameter. The row mapping is the same as selectAll.
   */
  public fun <T : Any> findByModule(module: String, mapper: (
    code: String?,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = FindByModuleQuery(module) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  /**
   * The lambda names its last parameter module_ so it does not shadow the function's module
   * argument.
   */
  public fun findByModule(module: String): Query<CWEntity> = findByModule(module) { code,
      description, entityTableType, entityUidField, mapLayerName, module_ ->
    CWEntity(
      code,
      description,
      entityTableType,
      entityUidField,
      mapLayerName,
      module_
    )
  }

  /**
   * The seventh column, childCounts, is read at index 6. Its !! cannot fail here, because the SQL
   * wraps the count in COALESCE(..., 0).
   */
  public fun <T : Any> findByModuleWithInspTemplateCount(module: String, mapper: (
    code: String?,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
    childCounts: Long,
  ) -> T): Query<T> = FindByModuleWithInspTemplateCountQuery(module) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Builds one FindByModuleWithInspTemplateCount per entity in the module, with its inspection
   * template count.
   */
  public fun findByModuleWithInspTemplateCount(module: String): Query<FindByModuleWithInspTemplateCount>
      = findByModuleWithInspTemplateCount(module) { code, description, entityTableType,
      entityUidField, mapLayerName, module_, childCounts ->
    FindByModuleWithInspTemplateCount(
      code,
      description,
      entityTableType,
      entityUidField,
      mapLayerName,
      module_,
      childCounts
    )
  }

  /**
   * Same shape as findByModuleWithInspTemplateCount, but it counts rows in CW_WOTemplateBase
   * instead.
   */
  public fun <T : Any> findByModuleWithWorkOrderTemplateCount(module: String, mapper: (
    code: String?,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
    childCounts: Long,
  ) -> T): Query<T> = FindByModuleWithWorkOrderTemplateCountQuery(module) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * The convenience overload; module_ again avoids shadowing the module argument.
   */
  public fun findByModuleWithWorkOrderTemplateCount(module: String):
      Query<FindByModuleWithWorkOrderTemplateCount> =
      findByModuleWithWorkOrderTemplateCount(module) { code, description, entityTableType,
      entityUidField, mapLayerName, module_, childCounts ->
    FindByModuleWithWorkOrderTemplateCount(
      code,
      description,
      entityTableType,
      entityUidField,
      mapLayerName,
      module_,
      childCounts
    )
  }

  /**
   * Returns only entities whose mapLayerName is set; in SQLite, NOT NULL written after a column
   * means IS NOT NULL.
   */
  public fun <T : Any> findAllEntityTypesWithLayerName(mapper: (
    code: String?,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = Query(140_231_127, arrayOf("CWEntity"), driver, "CWEntity.sq",
      "findAllEntityTypesWithLayerName",
      """
      |SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module
      |FROM CWEntity
      |WHERE mapLayerName NOT NULL
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  /**
   * Maps the layered entities into CWEntity with no extra columns.
   */
  public fun findAllEntityTypesWithLayerName(): Query<CWEntity> =
      findAllEntityTypesWithLayerName { code, description, entityTableType, entityUidField,
      mapLayerName, module ->
    CWEntity(
      code,
      description,
      entityTableType,
      entityUidField,
      mapLayerName,
      module
    )
  }

  /**
   * Adds aliasName at index 6 from CWAssetAliases, which is nullable because it comes from the
   * joined table. layerName may be null; see FindEntityByLayerNameQuery.
   */
  public fun <T : Any> findEntityByLayerName(layerName: String?, mapper: (
    code: String?,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
    aliasName: String?,
  ) -> T): Query<T> = FindEntityByLayerNameQuery(layerName) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Wraps each match, with its aliasName, in FindEntityByLayerName.
   */
  public fun findEntityByLayerName(layerName: String?): Query<FindEntityByLayerName> =
      findEntityByLayerName(layerName) { code, description, entityTableType, entityUidField,
      mapLayerName, module, aliasName ->
    FindEntityByLayerName(
      code,
      description,
      entityTableType,
      entityUidField,
      mapLayerName,
      module,
      aliasName
    )
  }

  /**
   * Compares entityType with the code column. Because the code column is nullable, a null argument
   * selects rows whose code is NULL.
   */
  public fun <T : Any> findByEntityCode(entityType: String?, mapper: (
    code: String?,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = FindByEntityCodeQuery(entityType) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  /**
   * Convenience overload returning CWEntity rows for the given code.
   */
  public fun findByEntityCode(entityType: String?): Query<CWEntity> = findByEntityCode(entityType) {
      code, description, entityTableType, entityUidField, mapLayerName, module ->
    CWEntity(
      code,
      description,
      entityTableType,
      entityUidField,
      mapLayerName,
      module
    )
  }

  /**
   * The LEFT JOIN keeps entities with no matching CWModule row, and moduleName is null for those.
   * The query listens on both tables, so a change to either one re-runs it.
   */
  public fun <T : Any> findEntityWithModuleName(mapper: (
    code: String?,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
    moduleName: String?,
  ) -> T): Query<T> = Query(587_990_922, arrayOf("CWEntity", "CWModule"), driver, "CWEntity.sq",
      "findEntityWithModuleName", """
  |SELECT
  |    cw.code, cw.description, cw.entityTableType, cw.entityUidField, cw.mapLayerName, cw.module,
  |    cm.cwModuleName AS moduleName
  |FROM
  |    CWEntity cw
  |LEFT JOIN
  |    CWModule cm
  |ON
  |    cw.module = cm.cwModule
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Each entity comes back with its module's display name, or null when no module matches.
   */
  public fun findEntityWithModuleName(): Query<FindEntityWithModuleName> =
      findEntityWithModuleName { code, description, entityTableType, entityUidField, mapLayerName,
      module, moduleName ->
    FindEntityWithModuleName(
      code,
      description,
      entityTableType,
      entityUidField,
      mapLayerName,
      module,
      moduleName
    )
  }

  /**
   * Binds the six fields to the placeholders in column order, then returns the driver's result
   * unchanged.
   */
  public fun insert(CWEntity: CWEntity): QueryResult<Long> {
    val result = driver.execute(-777_990_678, """
        |INSERT INTO CWEntity (code, description, entityTableType, entityUidField, mapLayerName, module) VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // The bind index is zero-based and must follow the column list in the INSERT text.
          bindString(0, CWEntity.code)
          bindString(1, CWEntity.description)
          bindLong(2, CWEntity.entityTableType)
          bindString(3, CWEntity.entityUidField)
          bindString(4, CWEntity.mapLayerName)
          bindString(5, CWEntity.module)
        }
    // Runs after the write, so listeners re-query and see the new row; emit("CWEntity") marks the
    // one affected table.
    notifyQueries(-777_990_678) { emit ->
      emit("CWEntity")
    }
    return result
  }

  /**
   * Rebuilds its SQL each time it executes, so the placeholder count always equals codes.size.
   */
  private inner class FindByCodesQuery<out T : Any>(
    public val codes: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Only CWEntity is read, so only its changes re-run this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments turns the count into a parenthesised list of placeholders; for three codes
      // that is "(?, ?, ?)".
      val codesIndexes = createArguments(count = codes.size)
      // The identifier is null because the SQL text changes with the list length, so no cached
      // statement is keyed to it.
      return driver.executeQuery(
        identifier = null,
        sql = """
          |SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module
          |FROM CWEntity
          |WHERE code IN $codesIndexes
          """.trimMargin(),
        mapper = mapper,
        parameters = codes.size
      ) {
        // Each code is bound at the index of its placeholder, in the collection's iteration order.
        codes.forEachIndexed { index, code ->
          bindString(index, code)
        }
      }
    }

    /**
     * Names the query as file:label for debugging output.
     */
    override fun toString(): String = "CWEntity.sq:findByCodes"
  }

  /**
   * Wraps a fixed statement with one parameter, so unlike the dynamic queries it can pass a
   * constant identifier.
   */
  private inner class FindByModuleQuery<out T : Any>(
    public val module: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens only on CWEntity, the one table this query reads.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWEntity", listener = listener)
    }

    /**
     * The constant identifier lets the driver cache this statement across executions.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_875_086_099,
        """SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module FROM CWEntity
    |WHERE module = ?""".trimMargin(), mapper, 1) {
      // Binds the module argument to the single placeholder.
      bindString(0, module)
    }

    override fun toString(): String = "CWEntity.sq:findByModule"
  }

  private inner class FindByModuleWithInspTemplateCountQuery<out T : Any>(
    public val module: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Template rows change the counts, so the query listens on CWInspectionTemplateEntityType as
     * well as CWEntity.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWEntity", "CWInspectionTemplateEntityType", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWEntity", "CWInspectionTemplateEntityType", listener = listener)
    }

    /**
     * COUNT skips the NULLs that the LEFT JOIN produces, so an entity with no inspection templates
     * still appears, with a count of 0. Rows are grouped by code, so there is one row per entity.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-461_084_032,
        """
    |SELECT
    |    ce.code, ce.description, ce.entityTableType, ce.entityUidField, ce.mapLayerName, ce.module,
    |    COALESCE(COUNT(inspTemp.inspTemplateId), 0) AS childCounts
    |FROM
    |    CWEntity ce
    |LEFT JOIN CWInspectionTemplateEntityType inspTemp ON
    |    ce.code = inspTemp.entityType
    |WHERE
    |	ce.module = ?
    |GROUP BY
    |    ce.code
  """.trimMargin(), mapper, 1) {
      // The only placeholder is the module filter in the WHERE clause.
      bindString(0, module)
    }

    override fun toString(): String = "CWEntity.sq:findByModuleWithInspTemplateCount"
  }

  private inner class FindByModuleWithWorkOrderTemplateCountQuery<out T : Any>(
    public val module: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Work order template changes alter childCounts, so CW_WOTemplateBase is watched too.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWEntity", "CW_WOTemplateBase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWEntity", "CW_WOTemplateBase", listener = listener)
    }

    /**
     * COUNT skips the NULLs that the LEFT JOIN produces, so an entity with no work order templates
     * still appears, with a count of 0. Rows are grouped by code, so there is one row per entity.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_648_132_053,
        """
    |SELECT
    |    ce.code, ce.description, ce.entityTableType, ce.entityUidField, ce.mapLayerName, ce.module,
    |    COALESCE(COUNT(woTemp.woTemplateId), 0) AS childCounts
    |FROM
    |    CWEntity ce
    |LEFT JOIN CW_WOTemplateBase woTemp ON
    |    ce.code = woTemp.applyToEntity
    |WHERE
    |    ce.module = ?
    |GROUP BY
    |    ce.code
  """.trimMargin(), mapper, 1) {
      // Binds module to the single placeholder, as in the inspection template variant.
      bindString(0, module)
    }

    override fun toString(): String = "CWEntity.sq:findByModuleWithWorkOrderTemplateCount"
  }

  /**
   * Builds its SQL at execution time, because the comparison operator depends on whether layerName
   * is null.
   */
  private inner class FindEntityByLayerNameQuery<out T : Any>(
    public val layerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Alias edits change the results, so CWAssetAliases is watched alongside CWEntity.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWEntity", "CWAssetAliases", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWEntity", "CWAssetAliases", listener = listener)
    }

    // A null layer name is matched with IS, since "= NULL" never matches in SQL.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT
    |    cw.code, cw.description, cw.entityTableType, cw.entityUidField, cw.mapLayerName, cw.module, aa.aliasName
    |FROM
    |    CWEntity cw
    |LEFT JOIN
    |    CWAssetAliases aa
    |ON
    |    cw.code = aa.assetName COLLATE NOCASE
    |WHERE
    |    aa.aliasName ${ if (layerName == null) "IS" else "=" } ? COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
      // When layerName is null, "aa.aliasName IS NULL" also matches entities that had no alias
      // row, since the LEFT JOIN leaves aliasName NULL for them. With a value, only entities whose
      // alias matches it ignoring case are returned.
      bindString(0, layerName)
    }

    override fun toString(): String = "CWEntity.sq:findEntityByLayerName"
  }

  /**
   * Switches between IS and = at execution time, so the statement is not cached.
   */
  private inner class FindByEntityCodeQuery<out T : Any>(
    public val entityType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens only on CWEntity, since no other table is read.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWEntity", listener = listener)
    }

    /**
     * The identifier is null because two SQL texts are possible, one for a null entityType and one
     * for a value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module FROM CWEntity
    |WHERE code ${ if (entityType == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // bindString takes a nullable value here, so a null entityType is bound as SQL NULL for the
      // IS comparison.
      bindString(0, entityType)
    }

    /**
     * Labels the query for debug output in the same file:label form as the others.
     */
    override fun toString(): String = "CWEntity.sq:findByEntityCode"
  }
}
