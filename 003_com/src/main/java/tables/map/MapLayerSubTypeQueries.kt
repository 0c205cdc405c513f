/*
 * Reads and inserts MapLayerSubtype rows through a SqlDriver. Each select comes in two forms: a
 * generic one taking a mapper over the six columns, and an overload that builds MapLayerSubtype
 * directly. The filtered selects use private Query subclasses that hold the filter value, bind it
 * on each execution and listen on the MapLayerSubtype table. insertInto writes one row and then
 * notifies that table, so every live select from this class is told to re-run. Cursor columns 0
 * and 1 are read with !!, so a NULL mapLayerId or subtypeId in a row throws during mapping.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class MapLayerSubTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    mapLayerId: String,
    subtypeId: String,
    subtypeName: String?,
    assetTypeId: String?,
    assetTypeName: String?,
    entityType: String?,
  ) -> T): Query<T> = Query(42_417_561, arrayOf("MapLayerSubtype"), driver, "MapLayerSubType.sq",
      "selectAll", """
  |SELECT MapLayerSubtype.mapLayerId, MapLayerSubtype.subtypeId, MapLayerSubtype.subtypeName, MapLayerSubtype.assetTypeId, MapLayerSubtype.assetTypeName, MapLayerSubtype.entityType FROM MapLayerSubtype
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public fun selectAll(): Query<MapLayerSubtype> = selectAll { mapLayerId, subtypeId, subtypeName,
      assetTypeId, assetTypeName, entityType ->
    MapLayerSubtype(
      mapLayerId,
      subtypeId,
      subtypeName,
      assetTypeId,
      assetTypeName,
      entityType
    )
  }

  /**
   * No SQL runs here; the returned query object executes only when it is run, and it binds
   * mapLayerId afresh on each execution.
   */
  public fun <T : Any> selectByMapLayerId(mapLayerId: String, mapper: (
    mapLayerId: String,
    subtypeId: String,
    subtypeName: String?,
    assetTypeId: String?,
    assetTypeName: String?,
    entityType: String?,
  ) -> T): Query<T> = SelectByMapLayerIdQuery(mapLayerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * The lambda names its first parameter mapLayerId_ so it does not shadow the function argument.
   * For every returned row both hold the same value, because the WHERE clause matches on equality.
   */
  public fun selectByMapLayerId(mapLayerId: String): Query<MapLayerSubtype> =
      selectByMapLayerId(mapLayerId) { mapLayerId_, subtypeId, subtypeName, assetTypeId,
      assetTypeName, entityType ->
    MapLayerSubtype(
      mapLayerId_,
      subtypeId,
      subtypeName,
      assetTypeId,
      assetTypeName,
      entityType
    )
  }

  /**
   * A null entityType is accepted and selects the rows whose entityType is NULL, because
   * SelectByEntityTypeQuery switches the comparison operator.
   */
  public fun <T : Any> selectByEntityType(entityType: String?, mapper: (
    mapLayerId: String,
    subtypeId: String,
    subtypeName: String?,
    assetTypeId: String?,
    assetTypeName: String?,
    entityType: String?,
  ) -> T): Query<T> = SelectByEntityTypeQuery(entityType) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public fun selectByEntityType(entityType: String?): Query<MapLayerSubtype> =
      selectByEntityType(entityType) { mapLayerId, subtypeId, subtypeName, assetTypeId, assetTypeName,
      entityType_ ->
    MapLayerSubtype(
      mapLayerId,
      subtypeId,
      subtypeName,
      assetTypeId,
      assetTypeName,
      entityType_
    )
  }

  public fun insertInto(MapLayerSubtype: MapLayerSubtype): QueryResult<Long> {
    val result = driver.execute(-357_660_507, """
        |INSERT INTO MapLayerSubtype(mapLayerId, subtypeId, subtypeName, assetTypeId, assetTypeName, entityType)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, MapLayerSubtype.mapLayerId)
          bindString(1, MapLayerSubtype.subtypeId)
          bindString(2, MapLayerSubtype.subtypeName)
          bindString(3, MapLayerSubtype.assetTypeId)
          bindString(4, MapLayerSubtype.assetTypeName)
          bindString(5, MapLayerSubtype.entityType)
        }
    // The emitted table name reaches the listeners added by both query classes below and those of
    // selectAll, which names the same table.
    notifyQueries(-357_660_507) { emit ->
      emit("MapLayerSubtype")
    }
    return result
  }

  /**
   * Keeps mapLayerId for the life of the query object, so a different id needs a new query.
   * Listeners register per table, not per id, so an insert for any map layer notifies this query.
   */
  private inner class SelectByMapLayerIdQuery<out T : Any>(
    public val mapLayerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayerSubtype", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayerSubtype", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_757_813_775, """
    |SELECT MapLayerSubtype.mapLayerId, MapLayerSubtype.subtypeId, MapLayerSubtype.subtypeName, MapLayerSubtype.assetTypeId, MapLayerSubtype.assetTypeName, MapLayerSubtype.entityType FROM MapLayerSubtype
    |WHERE mapLayerId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, mapLayerId)
    }

    override fun toString(): String = "MapLayerSubType.sq:selectByMapLayerId"
  }

  private inner class SelectByEntityTypeQuery<out T : Any>(
    public val entityType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayerSubtype", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayerSubtype", listener = listener)
    }

    /**
     * In SQL, = NULL is never true, so a null entityType switches to IS. For example, "A" yields
     * WHERE entityType = ? and null yields WHERE entityType IS ?. Because the statement text
     * varies, null is passed as the identifier instead of a fixed number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayerSubtype.mapLayerId, MapLayerSubtype.subtypeId, MapLayerSubtype.subtypeName, MapLayerSubtype.assetTypeId, MapLayerSubtype.assetTypeName, MapLayerSubtype.entityType FROM MapLayerSubtype
    |WHERE entityType ${ if (entityType == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, entityType)
    }

    override fun toString(): String = "MapLayerSubType.sq:selectByEntityType"
  }
}
