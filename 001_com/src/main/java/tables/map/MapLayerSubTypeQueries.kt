/*
 * Reads and writes rows of the MapLayerSubtype table through an SQLDelight driver. Each select has
 * two forms: a generic one that passes the six cursor columns to a caller-supplied mapper, and an
 * overload that builds MapLayerSubtype objects. Selects that take an argument use private Query
 * subclasses, which bind that argument each time they execute and listen for changes on the
 * MapLayerSubtype table. insertInto notifies that same table, so live queries re-run after a
 * write.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Transactions and listener notification come from TransacterImpl, which wraps the same driver
 * that every query here uses.
 */
public class MapLayerSubTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 and 1 are asserted non-null with !!, so a NULL mapLayerId or subtypeId throws when
   * the row is mapped. Columns 2 to 5 pass nulls through. The SQL runs only when the returned
   * Query is executed, for example with executeAsList.
   */
  public fun <T : Any> selectAll(mapper: (
    mapLayerId: String,
    subtypeId: String,
    subtypeName: String?,
    assetTypeId: String?,
    assetTypeName: String?,
    entityType: String?,
  ) -> T): Query<T> = Query(42417561, arrayOf("MapLayerSubtype"), driver, "MapLayerSubType.sq", "selectAll", "SELECT MapLayerSubtype.mapLayerId, MapLayerSubtype.subtypeId, MapLayerSubtype.subtypeName, MapLayerSubtype.assetTypeId, MapLayerSubtype.assetTypeName, MapLayerSubtype.entityType FROM MapLayerSubtype") { cursor ->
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
   * Passes the column values, in select order, straight to the data class constructor.
   */
  public fun selectAll(): Query<MapLayerSubtype> = selectAll { mapLayerId, subtypeId,
      subtypeName, assetTypeId, assetTypeName, entityType ->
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
   * Maps rows the same way as selectAll, but the id is stored in SelectByMapLayerIdQuery, so it is
   * bound again on each execution.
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
   * The lambda parameter mapLayerId_ holds the row's value, which equals the argument for every
   * returned row.
   */
  public fun selectByMapLayerId(mapLayerId: String): Query<MapLayerSubtype> =
      selectByMapLayerId(mapLayerId) { mapLayerId_, subtypeId, subtypeName, assetTypeId, assetTypeName,
      entityType ->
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
   * Passing null matches rows whose entityType is NULL rather than returning no rows;
   * SelectByEntityTypeQuery handles this.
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

  /**
   * Null optional fields are stored as SQL NULL. The returned QueryResult carries the affected row
   * count reported by the driver.
   */
  public fun insertInto(MapLayerSubtype: MapLayerSubtype): QueryResult<Long> {
    val result = driver.execute(-357660507, """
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
    // Notifying after execute makes every Query listening on MapLayerSubtype re-run. Without it,
    // live results would go stale.
    notifyQueries(-357660507, { emit ->
      emit("MapLayerSubtype")
    })
    return result
  }

  /**
   * Listeners attach to the table name, so any change to MapLayerSubtype notifies this query, not
   * only changes to rows of this layer.
   */
  private inner class SelectByMapLayerIdQuery<out T : Any>(
    public val mapLayerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayerSubtype", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayerSubtype", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1757813775, """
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
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayerSubtype", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayerSubtype", listener = listener)
    }

    /**
     * The SQL text depends on whether the argument is null, because "= NULL" is never true in SQL.
     * A null entityType gives "WHERE entityType IS ?", which matches NULL rows. Because the text
     * varies, the identifier is null, so the driver does not cache one statement for both forms.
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
