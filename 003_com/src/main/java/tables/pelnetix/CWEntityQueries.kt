/*
 * Reads and writes the CWEntity table through a SqlDriver, returning each read as a SQLDelight
 * Query whose rows go either through a caller's lambda or into a row class such as CWEntity. Every
 * read comes in two overloads: a generic one that pulls six or seven columns by position from the
 * cursor, and a plain one that passes a constructor as that lambda. Fixed SQL is built with the
 * Query factory. Reads whose SQL or parameters vary use private inner Query subclasses that bind
 * arguments in execute and register listeners on the tables they read. The three writes run
 * through driver.execute and then call notifyQueries for CWEntity, so listening queries on that
 * table re-run after the change.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Holds no state beyond the driver handed to TransacterImpl; every query object it returns uses
 * that same driver to execute and to register listeners.
 */
public class CWEntityQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by their position in the SELECT list, so reordering the SQL columns means
   * changing these indexes. The !! reads on code, entityUidField and module throw if the database
   * holds NULL there, while description, entityTableType and mapLayerName pass NULL through. The
   * table name listed here lets the Query re-run when a write notifies CWEntity.
   */
  public fun <T : Any> selectAll(mapper: (
    code: String,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = Query(1486763572, arrayOf("CWEntity"), driver, "CWEntity.sq", "selectAll",
      """
      |SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module
      |FROM CWEntity
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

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
   * Unlike selectAll, the SQL here depends on how many codes are given, so the work goes to
   * FindByCodesQuery, which builds the statement each time it executes.
   */
  public fun <T : Any> findByCodes(codes: Collection<String>, mapper: (
    code: String,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = FindByCodesQuery(codes) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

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

  public fun <T : Any> findByModule(module: String, mapper: (
    code: String,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = FindByModuleQuery(module) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  /**
   * The lambda names its last parameter module_ because the enclosing function's parameter is
   * already called module.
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
   * childCounts is read as column 6 and is not NULL, since the SQL counts joined rows and defaults
   * to 0.
   */
  public fun <T : Any> findByModuleWithInspTemplateCount(module: String, mapper: (
    code: String,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
    childCounts: Long,
  ) -> T): Query<T> = FindByModuleWithInspTemplateCountQuery(module) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!
    )
  }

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
   * Same shape as the inspection-template variant, but the count comes from CW_WOTemplateBase rows
   * whose applyToEntity equals the entity code.
   */
  public fun <T : Any> findByModuleWithWorkOrderTemplateCount(module: String, mapper: (
    code: String,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
    childCounts: Long,
  ) -> T): Query<T> = FindByModuleWithWorkOrderTemplateCountQuery(module) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun findByModuleWithWorkOrderTemplateCount(module: String):
      Query<FindByModuleWithWorkOrderTemplateCount> = findByModuleWithWorkOrderTemplateCount(module)
      { code, description, entityTableType, entityUidField, mapLayerName, module_, childCounts ->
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
   * Only entities with a non-NULL mapLayerName are returned, yet the mapper still receives
   * mapLayerName typed as nullable.
   */
  public fun <T : Any> findAllEntityTypesWithLayerName(mapper: (
    code: String,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = Query(140231127, arrayOf("CWEntity"), driver, "CWEntity.sq",
      "findAllEntityTypesWithLayerName",
      """
      |SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module
      |FROM CWEntity
      |WHERE mapLayerName NOT NULL
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  public fun findAllEntityTypesWithLayerName(): Query<CWEntity> = findAllEntityTypesWithLayerName {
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
   * The seventh column, aliasName, comes from CWAssetAliases and is passed to the mapper as
   * nullable.
   */
  public fun <T : Any> findEntityByLayerName(layerName: String?, mapper: (
    code: String,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
    aliasName: String?,
  ) -> T): Query<T> = FindEntityByLayerNameQuery(layerName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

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
   * The entityType argument is matched against the code column, not against any type column.
   */
  public fun <T : Any> findByEntityCode(entityType: String, mapper: (
    code: String,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
  ) -> T): Query<T> = FindByEntityCodeQuery(entityType) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!
    )
  }

  public fun findByEntityCode(entityType: String): Query<CWEntity> = findByEntityCode(entityType) {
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
   * Because of the LEFT JOIN, an entity whose module has no CWModule row still appears with
   * moduleName NULL, and an entity whose module matches two CWModule rows appears twice. The Query
   * listens on both CWEntity and CWModule.
   */
  public fun <T : Any> findEntityWithModuleName(mapper: (
    code: String,
    description: String?,
    entityTableType: Long?,
    entityUidField: String,
    mapLayerName: String?,
    module: String,
    moduleName: String?,
  ) -> T): Query<T> = Query(587990922, arrayOf("CWEntity", "CWModule"), driver, "CWEntity.sq",
      "findEntityWithModuleName", """
  |SELECT
  |    cw.code, cw.description, cw.entityTableType, cw.entityUidField, cw.mapLayerName, cw.module,
  |    cm.cwModuleName AS moduleName
  |FROM
  |    CWEntity cw
  |LEFT JOIN
  |    CWModule cm
  |ON
  |    cw.module = cm.cwModule""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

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
   * Inserts one row built from a CWEntity value and returns the driver's result unchanged.
   */
  public fun insert(CWEntity: CWEntity): QueryResult<Long> {
    val result = driver.execute(-777990678, """INSERT INTO CWEntity (code, description, entityTableType, entityUidField, mapLayerName, module) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          // Bind indexes are zero-based and must follow the column order of the INSERT list.
          bindString(0, CWEntity.code)
          bindString(1, CWEntity.description)
          bindLong(2, CWEntity.entityTableType)
          bindString(3, CWEntity.entityUidField)
          bindString(4, CWEntity.mapLayerName)
          bindString(5, CWEntity.module)
        }
    // Notification runs only after the statement succeeds, so queries listening on CWEntity
    // re-execute against the new row; if execute throws, no notification is sent.
    notifyQueries(-777990678) { emit ->
      emit("CWEntity")
    }
    return result
  }

  /**
   * Re-reads whenever CWEntity changes, binding the held codes collection again on each execution.
   */
  private inner class FindByCodesQuery<out T : Any>(
    public val codes: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWEntity", listener = listener)
    }

    /**
     * identifier is null because the statement text changes with the number of codes, so it cannot
     * be cached under one fixed id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments yields a parenthesised list of placeholders; with three codes the filter
      // becomes code IN (?, ?, ?) and parameters is 3.
      val codesIndexes = createArguments(count = codes.size)
      return driver.executeQuery(identifier = null, sql =
          """
          |SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module
          |FROM CWEntity
          |WHERE code IN $codesIndexes
          """.trimMargin(), mapper = mapper, parameters = codes.size) {
            // Each code is bound at its own position, starting at 0, in the collection's iteration
            // order; a duplicate code takes a second placeholder but still matches each row only
            // once under IN.
            codes.forEachIndexed { index, codes_ ->
              bindString(index, codes_)
            }
          }
    }

    override fun toString(): String = "CWEntity.sq:findByCodes"
  }

  private inner class FindByModuleQuery<out T : Any>(
    public val module: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWEntity", listener = listener)
    }

    /**
     * An exact match on module with a single parameter at index 0; the fixed SQL allows a fixed
     * identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1875086099,
        sql = """
        |SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module FROM CWEntity
        |WHERE module = ?
        """.trimMargin(), mapper = mapper, parameters = 1) {
          bindString(0, module)
        }

    override fun toString(): String = "CWEntity.sq:findByModule"
  }

  /**
   * The LEFT JOIN keeps entities that have no inspection templates. COUNT skips the NULL template
   * id, so those entities report 0; for example, an entity with three matching templates reports
   * 3. Rows are grouped by code, so there is one row per entity.
   */
  private inner class FindByModuleWithInspTemplateCountQuery<out T : Any>(
    public val module: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables, so adding or removing an inspection template refreshes the counts,
     * not only changes to CWEntity.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWEntity", "CWInspectionTemplateEntityType", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWEntity", "CWInspectionTemplateEntityType", listener = listener)
    }

    /**
     * The module filter applies to CWEntity only; templates are joined with no module condition of
     * their own.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -461084032,
        sql = """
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
        """.trimMargin(), mapper = mapper, parameters = 1) {
          bindString(0, module)
        }

    override fun toString(): String = "CWEntity.sq:findByModuleWithInspTemplateCount"
  }

  private inner class FindByModuleWithWorkOrderTemplateCountQuery<out T : Any>(
    public val module: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the work-order template table too, so template changes refresh the counts.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWEntity", "CW_WOTemplateBase", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWEntity", "CW_WOTemplateBase", listener = listener)
    }

    /**
     * For example, an entity whose code appears as applyToEntity in two CW_WOTemplateBase rows
     * reports childCounts 2, and an entity with none reports 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1648132053,
        sql = """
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
        """.trimMargin(), mapper = mapper, parameters = 1) {
          bindString(0, module)
        }

    override fun toString(): String = "CWEntity.sq:findByModuleWithWorkOrderTemplateCount"
  }

  /**
   * Rows are matched ignoring case twice: the entity code against assetName in the join, then
   * aliasName against layerName in the filter. An entity appears once for each alias row that
   * passes the filter.
   */
  private inner class FindEntityByLayerNameQuery<out T : Any>(
    public val layerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on CWAssetAliases as well, since the alias table decides which entities match.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWEntity", "CWAssetAliases", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWEntity", "CWAssetAliases", listener = listener)
    }

    // A null layerName is compared with IS, since = never matches NULL.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = null,
        sql = """
    |SELECT
    |    cw.code, cw.description, cw.entityTableType, cw.entityUidField, cw.mapLayerName, cw.module, aa.aliasName
    |FROM
    |    CWEntity cw
    |LEFT JOIN
    |    CWAssetAliases aa
    |ON
    |    cw.code = aa.assetName COLLATE NOCASE
    |WHERE
    |    aa.aliasName ${if (layerName == null) "IS" else "="} ? COLLATE NOCASE
    """.trimMargin(), mapper = mapper, parameters = 1) {
          // layerName is bound even when null, so the IS form becomes aa.aliasName IS NULL, which
          // matches entities for which the LEFT JOIN found no alias row as well as aliases stored
          // as NULL.
          bindString(0, layerName)
        }

    override fun toString(): String = "CWEntity.sq:findEntityByLayerName"
  }

  private inner class FindByEntityCodeQuery<out T : Any>(
    public val entityType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWEntity", listener = listener)
    }

    /**
     * Uses a fixed identifier because this SQL never changes, unlike findByCodes and
     * findEntityByLayerName.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1569129073,
        sql = """
        |SELECT CWEntity.code, CWEntity.description, CWEntity.entityTableType, CWEntity.entityUidField, CWEntity.mapLayerName, CWEntity.module FROM CWEntity
        |WHERE code = ?
        """.trimMargin(), mapper = mapper, parameters = 1) {
          bindString(0, entityType)
        }

    override fun toString(): String = "CWEntity.sq:findByEntityCode"
  }

  /**
   * Deletes by code and returns the driver's result; a null code switches the comparison to IS so
   * the statement can match a NULL code.
   */
  public fun deleteByCode(code: String?): QueryResult<Long> {
    // identifier is null because the SQL text differs between the null and non-null cases.
    val result = driver.execute(null, """
        |DELETE FROM CWEntity
        |WHERE code ${ if (code == null) "IS" else "=" } ?
        """.trimMargin(), 1) {
      bindString(0, code)
    }
    // CWEntity listeners are notified even when no row matched the code.
    notifyQueries(-1420361876) { emit ->
      emit("CWEntity")
    }
    return result
  }

  /**
   * Rewrites the other columns of the row with the same code and module.
   */
  public fun updateBy(CWEntity: CWEntity): QueryResult<Long> {
    // code and module appear only in the WHERE clause, so this call cannot change either of them;
    // a row with the same code but another module is left alone.
    val result = driver.execute(null, """
        |UPDATE CWEntity
        |SET description = ?, entityTableType = ?, entityUidField = ?, mapLayerName = ?
        |WHERE code ${ if (CWEntity.code == null) "IS" else "=" } ? AND module = ?
        """.trimMargin(), 6) {
      // Binding order follows the placeholders: the four SET values at 0 to 3, then code at 4 and
      // module at 5.
      bindString(0, CWEntity.description)
      bindLong(1, CWEntity.entityTableType)
      bindString(2, CWEntity.entityUidField)
      bindString(3, CWEntity.mapLayerName)
      bindString(4, CWEntity.code)
      bindString(5, CWEntity.module)
    }
    // Listeners on CWEntity are told after the update, also when zero rows matched.
    notifyQueries(-1183409236) { emit ->
      emit("CWEntity")
    }
    return result
  }
}
