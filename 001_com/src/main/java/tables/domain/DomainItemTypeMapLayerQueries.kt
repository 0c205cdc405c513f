/*
 * Reads and writes the DomainItemTypeMapLayer table, whose four columns are all nullable strings,
 * through a SqlDriver. Each lookup comes in two forms. The generic form passes the four column
 * values to a caller's mapper; they are read from cursor positions 0 to 3 in SELECT order. The
 * plain form uses the DomainItemTypeMapLayer constructor as that mapper. Lookups with arguments
 * are inner Query subclasses that register listeners on the table name and rebuild their SQL on
 * each execute. The insert and delete methods call notifyQueries with that same table name after
 * they run, which makes live queries over the table run again.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Gets transaction support and notifyQueries from TransacterImpl. The driver passed in runs every
 * statement here and holds the listener registry that the query classes use.
 */
public class DomainItemTypeMapLayerQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * The SQL never changes, so this uses the base Query with a constant identifier the driver may
   * use to cache the prepared statement. The table array makes the query re-run on notifications
   * for DomainItemTypeMapLayer.
   */
  public fun <T : Any> selectAll(mapper: (
    attributeDefinition: String?,
    compatibleDomainItemTypeId: String?,
    compatibleMapLayerId: String?,
    domainItemTypeId: String?
  ) -> T): Query<T> = Query(-1_009_805_596, arrayOf("DomainItemTypeMapLayer"), driver, "DomainItemTypeMapLayer.sq",
      "selectAll", """
  |SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId
  |FROM DomainItemTypeMapLayer
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  /**
   * Maps each row straight into a DomainItemTypeMapLayer, in the column order attributeDefinition,
   * compatibleDomainItemTypeId, compatibleMapLayerId, domainItemTypeId.
   */
  public fun selectAll(): Query<DomainItemTypeMapLayer> = selectAll { attributeDefinition,
      compatibleDomainItemTypeId, compatibleMapLayerId, domainItemTypeId ->
    DomainItemTypeMapLayer(
      attributeDefinition,
      compatibleDomainItemTypeId,
      compatibleMapLayerId,
      domainItemTypeId
    )
  }

  /**
   * attributeDefinitionId is matched against the attributeDefinition column. Either argument may
   * be null, and then it matches only rows whose column is NULL.
   */
  public fun <T : Any> findByTypeAttribute(
    domainItemTypeId: String?,
    attributeDefinitionId: String?,
    mapper: (
      attributeDefinition: String?,
      compatibleDomainItemTypeId: String?,
      compatibleMapLayerId: String?,
      domainItemTypeId: String?
    ) -> T
  ): Query<T> = FindByTypeAttributeQuery(domainItemTypeId, attributeDefinitionId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public fun findByTypeAttribute(domainItemTypeId: String?, attributeDefinitionId: String?):
      Query<DomainItemTypeMapLayer> = findByTypeAttribute(domainItemTypeId, attributeDefinitionId) {
      // The mapper's last parameter is named domainItemTypeId_ so it does not shadow the method
      // argument of the same name.
      attributeDefinition, compatibleDomainItemTypeId, compatibleMapLayerId, domainItemTypeId_ ->
    DomainItemTypeMapLayer(
      attributeDefinition,
      compatibleDomainItemTypeId,
      compatibleMapLayerId,
      domainItemTypeId_
    )
  }

  /**
   * A null argument selects rows whose domainItemTypeId is NULL; it does not return an empty
   * result.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String?, mapper: (
    attributeDefinition: String?,
    compatibleDomainItemTypeId: String?,
    compatibleMapLayerId: String?,
    domainItemTypeId: String?
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public fun findByDomainItemTypeId(domainItemTypeId: String?): Query<DomainItemTypeMapLayer> =
      findByDomainItemTypeId(domainItemTypeId) { attributeDefinition, compatibleDomainItemTypeId,
      compatibleMapLayerId, domainItemTypeId_ ->
    DomainItemTypeMapLayer(
      attributeDefinition,
      compatibleDomainItemTypeId,
      compatibleMapLayerId,
      domainItemTypeId_
    )
  }

  /**
   * The argument is named mapLayerId but filters the compatibleMapLayerId column.
   */
  public fun <T : Any> findByCompatibleMapLayerId(mapLayerId: String?, mapper: (
    attributeDefinition: String?,
    compatibleDomainItemTypeId: String?,
    compatibleMapLayerId: String?,
    domainItemTypeId: String?
  ) -> T): Query<T> = FindByCompatibleMapLayerIdQuery(mapLayerId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public fun findByCompatibleMapLayerId(mapLayerId: String?): Query<DomainItemTypeMapLayer> =
      findByCompatibleMapLayerId(mapLayerId) { attributeDefinition, compatibleDomainItemTypeId,
      compatibleMapLayerId, domainItemTypeId ->
    DomainItemTypeMapLayer(
      attributeDefinition,
      compatibleDomainItemTypeId,
      compatibleMapLayerId,
      domainItemTypeId
    )
  }

  /**
   * Both filters follow the same null rule: a null argument matches NULL in its column.
   */
  public fun <T : Any> findByDomainItemTypeAndCompatibleDomainItemType(
    domainItemTypeId: String?,
    compatibleDomainItemTypeId: String?,
    mapper: (
      attributeDefinition: String?,
      compatibleDomainItemTypeId: String?,
      compatibleMapLayerId: String?,
      domainItemTypeId: String?
    ) -> T
  ): Query<T> = FindByDomainItemTypeAndCompatibleDomainItemTypeQuery(domainItemTypeId,
      compatibleDomainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public
      fun findByDomainItemTypeAndCompatibleDomainItemType(domainItemTypeId: String?,
      compatibleDomainItemTypeId: String?): Query<DomainItemTypeMapLayer> =
      findByDomainItemTypeAndCompatibleDomainItemType(domainItemTypeId, compatibleDomainItemTypeId)
      { attributeDefinition, compatibleDomainItemTypeId_, compatibleMapLayerId, domainItemTypeId_ ->
    DomainItemTypeMapLayer(
      attributeDefinition,
      compatibleDomainItemTypeId_,
      compatibleMapLayerId,
      domainItemTypeId_
    )
  }

  /**
   * Yields true if at least one row has a non-null compatibleMapLayerId. SQL EXISTS always returns
   * 0 or 1, so the non-null assertion on the cursor value holds, and the column list inside EXISTS
   * does not change the result.
   */
  public fun existsAnyRowWithCompatibleMapLayerId(): Query<Boolean> = Query(1_611_569_109,
      arrayOf("DomainItemTypeMapLayer"), driver, "DomainItemTypeMapLayer.sq",
      "existsAnyRowWithCompatibleMapLayerId", """
  |SELECT EXISTS(SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId FROM DomainItemTypeMapLayer WHERE compatibleMapLayerId IS NOT NULL)
  """.trimMargin()) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Removes rows whose domainItemTypeId is NULL, empty, or reads as a negative integer. SQLite's
   * CAST takes the leading integer prefix of the text. So '-7' and '-7abc' both become -7 and are
   * deleted, while 'abc' becomes 0 and '12' becomes 12, and both are kept.
   */
  public fun deleteItemsWithNodomainItemTypeId(): QueryResult<Long> {
    // The statement has no placeholders, hence the parameter count 0.
    val result = driver.execute(562_003_975, """
        |DELETE FROM DomainItemTypeMapLayer WHERE domainItemTypeId IS NULL OR domainItemTypeId = '' OR CAST(domainItemTypeId AS INTEGER ) < 0
        """.trimMargin(), 0)
    // Signals every listener on DomainItemTypeMapLayer so open queries over the table fetch again;
    // without it, observers would keep showing deleted rows.
    notifyQueries(562_003_975) { emit ->
      emit("DomainItemTypeMapLayer")
    }
    // The QueryResult carries the row count the driver reports for the statement.
    return result
  }

  /**
   * The parameter has the same name as the row type; inside the body it refers to the row being
   * inserted.
   */
  public fun insert(DomainItemTypeMapLayer: DomainItemTypeMapLayer): QueryResult<Long> {
    val result = driver.execute(711_633_722, """
        |INSERT INTO DomainItemTypeMapLayer(attributeDefinition, compatibleDomainItemTypeId, compatibleMapLayerId, domainItemTypeId)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          // Indices are zero-based and follow the column list in the INSERT, so reordering either
          // side means changing the other. Null fields are bound as SQL NULL.
          bindString(0, DomainItemTypeMapLayer.attributeDefinition)
          bindString(1, DomainItemTypeMapLayer.compatibleDomainItemTypeId)
          bindString(2, DomainItemTypeMapLayer.compatibleMapLayerId)
          bindString(3, DomainItemTypeMapLayer.domainItemTypeId)
        }
    // Runs after the insert so listening queries see the new row.
    notifyQueries(711_633_722) { emit ->
      emit("DomainItemTypeMapLayer")
    }
    return result
  }

  public fun deleteByCompatibleDomainItemTypeId(compatibleDomainItemTypeId: String?):
      QueryResult<Long> {
    // The SQL text depends on whether the argument is null, so no fixed statement identifier is
    // passed for caching. The switch to IS is needed because '= NULL' never matches any row in
    // SQL.
    val result = driver.execute(null, """
        |DELETE FROM DomainItemTypeMapLayer
        |WHERE compatibleDomainItemTypeId ${ if (compatibleDomainItemTypeId == null) "IS" else "=" } ?
        """.trimMargin(), 1) {
          bindString(0, compatibleDomainItemTypeId)
        }
    // The notification still uses a fixed identifier, although the statement itself ran without
    // one.
    notifyQueries(619_832_259) { emit ->
      emit("DomainItemTypeMapLayer")
    }
    return result
  }

  /**
   * Keeps its two arguments so each execute can rebuild the WHERE clause from their nullness at
   * that moment. Listeners attach to the whole table, so any change to the table notifies this
   * query.
   */
  private inner class FindByTypeAttributeQuery<out T : Any>(
    public val domainItemTypeId: String?,
    public val attributeDefinitionId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Registers on the table name, which is the name the insert and delete methods emit.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemTypeMapLayer", listener = listener)
    }

    /**
     * Must receive the same listener given to addListener, or updates keep arriving.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemTypeMapLayer", listener = listener)
    }

    /**
     * With domainItemTypeId '5' and attributeDefinitionId null, the clause reads "domainItemTypeId
     * = ? AND attributeDefinition IS ?" and binds '5' and then NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId FROM DomainItemTypeMapLayer
    |WHERE domainItemTypeId ${ if (domainItemTypeId == null) "IS" else "=" } ? AND attributeDefinition ${ if (attributeDefinitionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
          bindString(0, domainItemTypeId)
          bindString(1, attributeDefinitionId)
        }

    /**
     * Label in file:label form, shown when the query is printed.
     */
    override fun toString(): String = "DomainItemTypeMapLayer.sq:findByTypeAttribute"
  }

  /**
   * Same structure as FindByTypeAttributeQuery, with a single filter on domainItemTypeId.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemTypeMapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemTypeMapLayer", listener = listener)
    }

    /**
     * One placeholder. A null domainItemTypeId switches the operator to IS so rows with a NULL
     * value are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId FROM DomainItemTypeMapLayer
    |WHERE domainItemTypeId ${ if (domainItemTypeId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
          bindString(0, domainItemTypeId)
        }

    override fun toString(): String = "DomainItemTypeMapLayer.sq:findByDomainItemTypeId"
  }

  /**
   * Keeps mapLayerId so the operator can be chosen again on every execute.
   */
  private inner class FindByCompatibleMapLayerIdQuery<out T : Any>(
    public val mapLayerId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemTypeMapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemTypeMapLayer", listener = listener)
    }

    /**
     * A null mapLayerId produces "compatibleMapLayerId IS ?", which returns rows with no map
     * layer.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId FROM DomainItemTypeMapLayer
    |WHERE compatibleMapLayerId ${ if (mapLayerId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
          bindString(0, mapLayerId)
        }

    override fun toString(): String = "DomainItemTypeMapLayer.sq:findByCompatibleMapLayerId"
  }

  /**
   * Filters on two columns, each with its own choice of IS or =.
   */
  private inner class FindByDomainItemTypeAndCompatibleDomainItemTypeQuery<out T : Any>(
    public val domainItemTypeId: String?,
    public val compatibleDomainItemTypeId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemTypeMapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemTypeMapLayer", listener = listener)
    }

    /**
     * With domainItemTypeId null and compatibleDomainItemTypeId 'A', the clause reads
     * "domainItemTypeId IS ? AND compatibleDomainItemTypeId = ?" and binds NULL and then 'A'.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId FROM DomainItemTypeMapLayer
    |WHERE domainItemTypeId ${ if (domainItemTypeId == null) "IS" else "=" } ? AND compatibleDomainItemTypeId ${ if (compatibleDomainItemTypeId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
          // Bind order must match the order of the placeholders in the WHERE clause.
          bindString(0, domainItemTypeId)
          bindString(1, compatibleDomainItemTypeId)
        }

    override fun toString(): String =
        "DomainItemTypeMapLayer.sq:findByDomainItemTypeAndCompatibleDomainItemType"
  }
}
