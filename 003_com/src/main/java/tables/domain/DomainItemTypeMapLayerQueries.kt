/*
 * Reads and writes the DomainItemTypeMapLayer table, whose rows hold four nullable text columns,
 * through a SqlDriver. Each read comes in two forms: one that hands the four column values to a
 * caller-supplied mapper, and one that builds a DomainItemTypeMapLayer from them. Every write runs
 * its statement and then calls notifyQueries with the table name, so any Query object listening on
 * that table re-runs. The finders that take parameters are private inner Query classes. They
 * register driver listeners under the same table name and build their SQL on each execution, using
 * IS instead of = when an argument is null so that NULL columns can match.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Uses the driver held by TransacterImpl for every statement and for notifyQueries, so reads and
 * writes built here share one connection and one listener registry.
 */
public class DomainItemTypeMapLayerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor indexes 0 to 3 follow the SELECT column order, and the mapper gets each value as
   * is, including null. The table name array ties this query to the notifications that every write
   * method sends.
   */
  public fun <T : Any> selectAll(mapper: (
    attributeDefinition: String?,
    compatibleDomainItemTypeId: String?,
    compatibleMapLayerId: String?,
    domainItemTypeId: String?,
  ) -> T): Query<T> = Query(-1_009_805_596, arrayOf("DomainItemTypeMapLayer"), driver, "DomainItemTypeMapLayer.sq", "selectAll",
      """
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
   * Passes the columns to DomainItemTypeMapLayer in the same positional order as the SELECT, so
   * changing the order on either side changes which field gets which value.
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
   * The attributeDefinitionId argument is compared against the attributeDefinition column, not
   * against a column of the same name.
   */
  public fun <T : Any> findByTypeAttribute(
    domainItemTypeId: String?,
    attributeDefinitionId: String?,
    mapper: (
      attributeDefinition: String?,
      compatibleDomainItemTypeId: String?,
      compatibleMapLayerId: String?,
      domainItemTypeId: String?,
    ) -> T,
  ): Query<T> = FindByTypeAttributeQuery(domainItemTypeId, attributeDefinitionId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  /**
   * The mapper's last parameter ends in an underscore so it does not shadow the domainItemTypeId
   * argument of this method.
   */
  public fun findByTypeAttribute(domainItemTypeId: String?, attributeDefinitionId: String?):
      Query<DomainItemTypeMapLayer> = findByTypeAttribute(domainItemTypeId,
      attributeDefinitionId) { attributeDefinition, compatibleDomainItemTypeId,
      compatibleMapLayerId, domainItemTypeId_ ->
    DomainItemTypeMapLayer(
      attributeDefinition,
      compatibleDomainItemTypeId,
      compatibleMapLayerId,
      domainItemTypeId_
    )
  }

  /**
   * Matches rows by domainItemTypeId alone. A null argument selects rows whose domainItemTypeId is
   * NULL.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String?, mapper: (
    attributeDefinition: String?,
    compatibleDomainItemTypeId: String?,
    compatibleMapLayerId: String?,
    domainItemTypeId: String?,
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
   * Filters on the compatibleMapLayerId column. A null mapLayerId returns rows whose
   * compatibleMapLayerId is NULL rather than no rows.
   */
  public fun <T : Any> findByCompatibleMapLayerId(mapLayerId: String?, mapper: (
    attributeDefinition: String?,
    compatibleDomainItemTypeId: String?,
    compatibleMapLayerId: String?,
    domainItemTypeId: String?,
  ) -> T): Query<T> = FindByCompatibleMapLayerIdQuery(mapLayerId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public fun findByCompatibleMapLayerId(mapLayerId: String?): Query<DomainItemTypeMapLayer> =
      findByCompatibleMapLayerId(mapLayerId) { attributeDefinition,
      compatibleDomainItemTypeId, compatibleMapLayerId, domainItemTypeId ->
    DomainItemTypeMapLayer(
      attributeDefinition,
      compatibleDomainItemTypeId,
      compatibleMapLayerId,
      domainItemTypeId
    )
  }

  /**
   * Both arguments must match at once, and each is compared with IS or = on its own. For example,
   * ("7", null) finds rows with domainItemTypeId = '7' and compatibleDomainItemTypeId IS NULL.
   */
  public fun <T : Any> findByDomainItemTypeAndCompatibleDomainItemType(
    domainItemTypeId: String?,
    compatibleDomainItemTypeId: String?,
    mapper: (
      attributeDefinition: String?,
      compatibleDomainItemTypeId: String?,
      compatibleMapLayerId: String?,
      domainItemTypeId: String?,
    ) -> T,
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
      /**
       * Both mapper parameters end in an underscore so they do not shadow the two method arguments
       * of the same names.
       */
      fun findByDomainItemTypeAndCompatibleDomainItemType(domainItemTypeId: String?,
      compatibleDomainItemTypeId: String?): Query<DomainItemTypeMapLayer> =
      findByDomainItemTypeAndCompatibleDomainItemType(domainItemTypeId,
      compatibleDomainItemTypeId) { attributeDefinition, compatibleDomainItemTypeId_,
      compatibleMapLayerId, domainItemTypeId_ ->
    DomainItemTypeMapLayer(
      attributeDefinition,
      compatibleDomainItemTypeId_,
      compatibleMapLayerId,
      domainItemTypeId_
    )
  }

  /**
   * EXISTS always yields one row holding 0 or 1, never NULL, which is what the non-null assertion
   * after getBoolean depends on.
   */
  public fun existsAnyRowWithCompatibleMapLayerId(): Query<Boolean> = Query(1_611_569_109,
      arrayOf("DomainItemTypeMapLayer"), driver, "DomainItemTypeMapLayer.sq",
      "existsAnyRowWithCompatibleMapLayerId",
      "SELECT EXISTS(SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId FROM DomainItemTypeMapLayer WHERE compatibleMapLayerId IS NOT NULL)") { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Removes rows whose domainItemTypeId is NULL, empty, or casts to a negative integer. For
   * example, '-3' becomes -3 and is deleted. In SQLite a non-numeric text such as 'x' casts to 0,
   * so such a row is kept.
   */
  public fun deleteItemsWithNodomainItemTypeId(): QueryResult<Long> {
    val result = driver.execute(562_003_975,
        """DELETE FROM DomainItemTypeMapLayer WHERE domainItemTypeId IS NULL OR domainItemTypeId = '' OR CAST(domainItemTypeId AS INTEGER ) < 0""",
        0)
    // Runs after the delete so that listening queries re-read the changed table.
    notifyQueries(562_003_975) { emit ->
      emit("DomainItemTypeMapLayer")
    }
    return result
  }

  /**
   * The parameter has the same name as its type, so inside the body DomainItemTypeMapLayer refers
   * to the argument, not the class.
   */
  public fun insert(DomainItemTypeMapLayer: DomainItemTypeMapLayer): QueryResult<Long> {
    val result = driver.execute(711_633_722,
        """
    |INSERT INTO DomainItemTypeMapLayer(attributeDefinition, compatibleDomainItemTypeId, compatibleMapLayerId, domainItemTypeId)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
          // Bind indexes 0 to 3 follow the column list in the INSERT, so the property bound at
          // each index must match the column at that position.
          bindString(0, DomainItemTypeMapLayer.attributeDefinition)
          bindString(1, DomainItemTypeMapLayer.compatibleDomainItemTypeId)
          bindString(2, DomainItemTypeMapLayer.compatibleMapLayerId)
          bindString(3, DomainItemTypeMapLayer.domainItemTypeId)
        }
    notifyQueries(711_633_722) { emit ->
      emit("DomainItemTypeMapLayer")
    }
    return result
  }

  public fun deleteByCompatibleDomainItemTypeId(compatibleDomainItemTypeId: String?): QueryResult<Long> {
    // The SQL text changes depending on whether the argument is null, so no fixed statement
    // identifier is passed. The IS form lets a null argument delete the rows whose column is NULL.
    val result = driver.execute(null, """
        |DELETE FROM DomainItemTypeMapLayer
        |WHERE compatibleDomainItemTypeId ${ if (compatibleDomainItemTypeId == null) "IS" else "="  } ?
        """.trimMargin(), 1) {
          bindString(0, compatibleDomainItemTypeId)
        }
    // Notifies under a fixed identifier even though the statement itself was run without one.
    notifyQueries(619_832_259) { emit ->
      emit("DomainItemTypeMapLayer")
    }
    return result
  }

  /**
   * Declared inner so it can reach the outer driver. It keeps mapLayerId so that every
   * re-execution uses the same filter.
   */
  private inner class FindByCompatibleMapLayerIdQuery<out T : Any>(
    public val mapLayerId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening under the table name is what lets notifyQueries from the write methods reach this
     * query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemTypeMapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemTypeMapLayer", listener = listener)
    }

    /**
     * The SQL is built on every call, so the choice between IS and = always follows the current
     * value of mapLayerId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId FROM DomainItemTypeMapLayer
    |WHERE compatibleMapLayerId ${ if (mapLayerId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
          bindString(0, mapLayerId)
        }

    /**
     * Names the query by its .sq file and query label, for example in logs.
     */
    override fun toString(): String = "DomainItemTypeMapLayer.sq:findByCompatibleMapLayerId"
  }

  /**
   * Holds both filter values so that each re-run after a table notification applies the same pair
   * of conditions.
   */
  private inner class FindByDomainItemTypeAndCompatibleDomainItemTypeQuery<out T : Any>(
    public val domainItemTypeId: String?,
    public val compatibleDomainItemTypeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemTypeMapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemTypeMapLayer", listener = listener)
    }

    /**
     * Each condition switches between IS and = on its own, so the four null and non-null
     * combinations produce four different SQL texts.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId FROM DomainItemTypeMapLayer
    |WHERE domainItemTypeId ${ if (domainItemTypeId == null) "IS" else "=" } ? AND compatibleDomainItemTypeId ${ if (compatibleDomainItemTypeId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
          // Index 0 goes to domainItemTypeId and index 1 to compatibleDomainItemTypeId, in the
          // order their placeholders appear in the WHERE clause.
          bindString(0, domainItemTypeId)
          bindString(1, compatibleDomainItemTypeId)
        }

    override fun toString(): String =
        "DomainItemTypeMapLayer.sq:findByDomainItemTypeAndCompatibleDomainItemType"
  }

  /**
   * Single-filter variant. It follows the same listener and SQL-building pattern as the other
   * inner queries.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemTypeMapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemTypeMapLayer", listener = listener)
    }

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
   * attributeDefinitionId is bound against the attributeDefinition column. The outer
   * findByTypeAttribute is the only place that creates this class.
   */
  private inner class FindByTypeAttributeQuery<out T : Any>(
    public val domainItemTypeId: String?,
    public val attributeDefinitionId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemTypeMapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemTypeMapLayer", listener = listener)
    }

    /**
     * As in the other inner queries, a null argument produces IS ? in the SQL, and the null is
     * bound to that placeholder so that NULL columns match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemTypeMapLayer.attributeDefinition, DomainItemTypeMapLayer.compatibleDomainItemTypeId, DomainItemTypeMapLayer.compatibleMapLayerId, DomainItemTypeMapLayer.domainItemTypeId FROM DomainItemTypeMapLayer
    |WHERE domainItemTypeId ${ if (domainItemTypeId == null) "IS" else "=" } ? AND attributeDefinition ${ if (attributeDefinitionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
          bindString(0, domainItemTypeId)
          bindString(1, attributeDefinitionId)
        }

    override fun toString(): String = "DomainItemTypeMapLayer.sq:findByTypeAttribute"
  }
}
