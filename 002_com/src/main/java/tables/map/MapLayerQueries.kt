/*
 * Reads and writes rows of the MapLayer table through a SqlDriver, returning Query objects for
 * reads and affected-row results for writes. Each read comes as a pair: a generic method that
 * decodes the 19 selected columns by position from the cursor and hands them to a caller mapper,
 * and a shorter overload that builds a MapLayer from them. Reads with fixed SQL are built directly
 * with Query. Reads whose SQL text depends on the arguments use private inner query classes that
 * rebuild the statement on every execute. All query listeners register under the "MapLayer" table
 * key, and every write calls notifyQueries with that key after its statement runs, so live queries
 * re-run once the table changes.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl so callers can group these calls in transactions on the same driver and
 * so the write methods can call notifyQueries. The driver passed in is shared by every query and
 * statement in the class.
 */
public class MapLayerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Runs the unfiltered SELECT and feeds each row to mapper. Cursor indexes 0 to 18 follow the
   * SELECT column order exactly, so adding or moving a column means changing the SQL, the mapper
   * signature and these getters together. Column 0 (_id) and column 10 (sortorder) are read with
   * !!, so a NULL in either throws while mapping; the other columns pass through as nullable. The
   * fixed identifier lets the driver reuse its prepared statement, and arrayOf("MapLayer") ties
   * the query's listeners to that table key.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    mapservice: String?,
    gisLayerName: String?,
    featuretype: String?,
    layerindex: Long?,
    layertype: String?,
    viewable: Long?,
    entitytype: String?,
    workorderasset: Long?,
    identitycolumn: String?,
    sortorder: Long,
    searchdefinitionjson: String?,
    opacity: Double?,
    popupinfojson: String?,
    spatialreference: String?,
    online: Long?,
    webmapitemid: String?,
    webmapid: String?,
    webmaptitle: String?
  ) -> T): Query<T> = Query(879626971, arrayOf("MapLayer"), driver, "MapLayer.sq", "selectAll",
      """
      |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
      |FROM MapLayer
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * Convenience overload that passes every decoded column, in the same order, into the MapLayer
   * constructor. The lambda's parameter order must stay aligned with the generic selectAll's
   * mapper signature, or values land in the wrong fields.
   */
  public fun selectAll(): Query<MapLayer> = selectAll { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Uses the same decoding as selectAll but is built on SelectByIdsQuery. The number of
   * placeholders in the IN list depends on ids.size, so the SQL cannot be fixed ahead of time.
   */
  public fun <T : Any> selectByIds(ids: Collection<String>, mapper: (
    _id: String,
    mapservice: String?,
    gisLayerName: String?,
    featuretype: String?,
    layerindex: Long?,
    layertype: String?,
    viewable: Long?,
    entitytype: String?,
    workorderasset: Long?,
    identitycolumn: String?,
    sortorder: Long,
    searchdefinitionjson: String?,
    opacity: Double?,
    popupinfojson: String?,
    spatialreference: String?,
    online: Long?,
    webmapitemid: String?,
    webmapid: String?,
    webmaptitle: String?
  ) -> T): Query<T> = SelectByIdsQuery(ids) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * Maps each row whose _id is in ids into a MapLayer. The statement has no ORDER BY, so results
   * come back in whatever order SQLite yields, not the order of ids.
   */
  public fun selectByIds(ids: Collection<String>): Query<MapLayer> = selectByIds(ids) { _id,
      mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype,
      workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson,
      spatialreference, online, webmapitemid, webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Returns only rows whose mapservice is NULL. insertShallowMapLayerInto sets only _id and
   * sortorder, so its rows appear here whenever the table leaves mapservice NULL by default.
   * Decoding matches selectAll column for column.
   */
  public fun <T : Any> selectShallowMapLayers(mapper: (
    _id: String,
    mapservice: String?,
    gisLayerName: String?,
    featuretype: String?,
    layerindex: Long?,
    layertype: String?,
    viewable: Long?,
    entitytype: String?,
    workorderasset: Long?,
    identitycolumn: String?,
    sortorder: Long,
    searchdefinitionjson: String?,
    opacity: Double?,
    popupinfojson: String?,
    spatialreference: String?,
    online: Long?,
    webmapitemid: String?,
    webmapid: String?,
    webmaptitle: String?
  ) -> T): Query<T> = Query(765502224, arrayOf("MapLayer"), driver, "MapLayer.sq",
      "selectShallowMapLayers", """
      |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
      |FROM MapLayer WHERE mapservice IS NULL
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * MapLayer-building overload of selectShallowMapLayers; by the WHERE clause, every mapped row
   * carries null for mapservice.
   */
  public fun selectShallowMapLayers(): Query<MapLayer> = selectShallowMapLayers { _id, mapservice,
      gisLayerName, featuretype, layerindex, layertype, viewable, entitytype, workorderasset,
      identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference,
      online, webmapitemid, webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Matches rows whose layertype equals either argument, sorted by layertype ascending. Passing
   * the same value twice searches for a single type. Because the filter is IN rather than IS, a
   * null argument matches no row: for layertype IN (NULL, 'x'), only the 'x' rows come back.
   */
  public fun <T : Any> findByLayerType(
    layertype: String?,
    layertype_: String?,
    mapper: (
      _id: String,
      mapservice: String?,
      gisLayerName: String?,
      featuretype: String?,
      layerindex: Long?,
      layertype: String?,
      viewable: Long?,
      entitytype: String?,
      workorderasset: Long?,
      identitycolumn: String?,
      sortorder: Long,
      searchdefinitionjson: String?,
      opacity: Double?,
      popupinfojson: String?,
      spatialreference: String?,
      online: Long?,
      webmapitemid: String?,
      webmapid: String?,
      webmaptitle: String?
    ) -> T
  ): Query<T> = FindByLayerTypeQuery(layertype, layertype_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * The lambda names the layertype column layertype_, which shadows the method's own layertype_
   * parameter inside the lambda. It is the column value, not either argument, that goes into
   * MapLayer.
   */
  public fun findByLayerType(layertype: String?, layertype_: String?): Query<MapLayer> =
      findByLayerType(layertype, layertype_) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype_, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype_,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Lists the entitytype of every row whose featuretype is Entity and whose entitytype is neither
   * NULL nor empty. There is no DISTINCT, so a type shared by three such rows appears three times
   * in the result. Because the WHERE clause excludes NULL, the single column can be read with !!
   * without throwing.
   */
  public fun getAllEntityTypes(): Query<String> = Query(391893185, arrayOf("MapLayer"), driver,
      "MapLayer.sq", "getAllEntityTypes", """
  |SELECT entitytype
  |FROM MapLayer
  |WHERE featuretype = "Entity" AND entitytype IS NOT NULL AND entitytype != ''""".trimMargin()) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Selects Entity rows with a given entitytype. The inner query class swaps = for IS when
   * entitytype is null, so a null argument finds Entity rows whose entitytype is NULL instead of
   * finding nothing.
   */
  public fun <T : Any> findEntityLayersByEntityType(entitytype: String?, mapper: (
    _id: String,
    mapservice: String?,
    gisLayerName: String?,
    featuretype: String?,
    layerindex: Long?,
    layertype: String?,
    viewable: Long?,
    entitytype: String?,
    workorderasset: Long?,
    identitycolumn: String?,
    sortorder: Long,
    searchdefinitionjson: String?,
    opacity: Double?,
    popupinfojson: String?,
    spatialreference: String?,
    online: Long?,
    webmapitemid: String?,
    webmapid: String?,
    webmaptitle: String?
  ) -> T): Query<T> = FindEntityLayersByEntityTypeQuery(entitytype) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * The column parameter is named entitytype_ so it does not collide with the method's entitytype
   * argument; the column value is what the MapLayer receives.
   */
  public fun findEntityLayersByEntityType(entitytype: String?): Query<MapLayer> =
      findEntityLayersByEntityType(entitytype) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype_, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype_,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Follows the same pattern as findEntityLayersByEntityType but filters Entity rows on
   * gisLayerName. The comparison is a plain = or IS, not the UPPER form used by
   * findByLayerNameAndIndex.
   */
  public fun <T : Any> findEntityLayersByLayerName(gisLayerName: String?, mapper: (
    _id: String,
    mapservice: String?,
    gisLayerName: String?,
    featuretype: String?,
    layerindex: Long?,
    layertype: String?,
    viewable: Long?,
    entitytype: String?,
    workorderasset: Long?,
    identitycolumn: String?,
    sortorder: Long,
    searchdefinitionjson: String?,
    opacity: Double?,
    popupinfojson: String?,
    spatialreference: String?,
    online: Long?,
    webmapitemid: String?,
    webmapid: String?,
    webmaptitle: String?
  ) -> T): Query<T> = FindEntityLayersByLayerNameQuery(gisLayerName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * gisLayerName_ holds the row's column value and is kept apart from the method argument
   * gisLayerName.
   */
  public fun findEntityLayersByLayerName(gisLayerName: String?): Query<MapLayer> =
      findEntityLayersByLayerName(gisLayerName) { _id, mapservice, gisLayerName_, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName_,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Filters Entity rows by webmaptitle. A null argument uses the IS form of the comparison and so
   * matches rows whose webmaptitle is NULL.
   */
  public fun <T : Any> findEntityLayersByWebmapTitle(webmaptitle: String?, mapper: (
    _id: String,
    mapservice: String?,
    gisLayerName: String?,
    featuretype: String?,
    layerindex: Long?,
    layertype: String?,
    viewable: Long?,
    entitytype: String?,
    workorderasset: Long?,
    identitycolumn: String?,
    sortorder: Long,
    searchdefinitionjson: String?,
    opacity: Double?,
    popupinfojson: String?,
    spatialreference: String?,
    online: Long?,
    webmapitemid: String?,
    webmapid: String?,
    webmaptitle: String?
  ) -> T): Query<T> = FindEntityLayersByWebmapTitleQuery(webmaptitle) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * webmaptitle_ is the row's column value, named apart from the method's webmaptitle argument.
   */
  public fun findEntityLayersByWebmapTitle(webmaptitle: String?): Query<MapLayer> =
      findEntityLayersByWebmapTitle(webmaptitle) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle_ ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle_
    )
  }

  /**
   * Unlike the findEntityLayers methods, this filter has no featuretype condition, so it returns
   * layers of every feature type that share the given webmapitemid. As with those methods, a null
   * argument matches NULL through IS.
   */
  public fun <T : Any> findLayersByWebMapLayerId(webmapitemid: String?, mapper: (
    _id: String,
    mapservice: String?,
    gisLayerName: String?,
    featuretype: String?,
    layerindex: Long?,
    layertype: String?,
    viewable: Long?,
    entitytype: String?,
    workorderasset: Long?,
    identitycolumn: String?,
    sortorder: Long,
    searchdefinitionjson: String?,
    opacity: Double?,
    popupinfojson: String?,
    spatialreference: String?,
    online: Long?,
    webmapitemid: String?,
    webmapid: String?,
    webmaptitle: String?
  ) -> T): Query<T> = FindLayersByWebMapLayerIdQuery(webmapitemid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * webmapitemid_ carries the column value into MapLayer, separate from the webmapitemid argument.
   */
  public fun findLayersByWebMapLayerId(webmapitemid: String?): Query<MapLayer> =
      findLayersByWebMapLayerId(webmapitemid) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid_,
      webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid_,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Looks up layers by name, ignoring case, and by exact index. Both sides of the name comparison
   * go through UPPER, so 'Roads' finds 'ROADS'. A null name gives UPPER(NULL), which equals
   * nothing, so no row matches. The index switches to IS when null, so a null layerIndex finds
   * rows whose layerindex is NULL.
   */
  public fun <T : Any> findByLayerNameAndIndex(
    layerName: String?,
    layerIndex: Long?,
    mapper: (
      _id: String,
      mapservice: String?,
      gisLayerName: String?,
      featuretype: String?,
      layerindex: Long?,
      layertype: String?,
      viewable: Long?,
      entitytype: String?,
      workorderasset: Long?,
      identitycolumn: String?,
      sortorder: Long,
      searchdefinitionjson: String?,
      opacity: Double?,
      popupinfojson: String?,
      spatialreference: String?,
      online: Long?,
      webmapitemid: String?,
      webmapid: String?,
      webmaptitle: String?
    ) -> T
  ): Query<T> = FindByLayerNameAndIndexQuery(layerName, layerIndex) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * The arguments layerName and layerIndex differ from the lambda's column names, so no renaming
   * is needed and each column passes straight into MapLayer.
   */
  public fun findByLayerNameAndIndex(layerName: String?, layerIndex: Long?): Query<MapLayer> =
      findByLayerNameAndIndex(layerName, layerIndex) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Matches entitytype ignoring case through UPPER, with no featuretype filter, so it can return
   * non-Entity layers as well. A null entityType matches no row, since a comparison against
   * UPPER(NULL) is never true. The SQL text is constant, so this query has a fixed identifier.
   */
  public fun <T : Any> findByEntityType(entityType: String?, mapper: (
    _id: String,
    mapservice: String?,
    gisLayerName: String?,
    featuretype: String?,
    layerindex: Long?,
    layertype: String?,
    viewable: Long?,
    entitytype: String?,
    workorderasset: Long?,
    identitycolumn: String?,
    sortorder: Long,
    searchdefinitionjson: String?,
    opacity: Double?,
    popupinfojson: String?,
    spatialreference: String?,
    online: Long?,
    webmapitemid: String?,
    webmapid: String?,
    webmaptitle: String?
  ) -> T): Query<T> = FindByEntityTypeQuery(entityType) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * entityType, with a capital T, differs from the lambda's entitytype column name, so the column
   * value passes through unchanged.
   */
  public fun findByEntityType(entityType: String?): Query<MapLayer> =
      findByEntityType(entityType) { _id, mapservice, gisLayerName, featuretype, layerindex,
      layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Filters all rows by exact gisLayerName, with no featuretype condition. A null argument
   * switches the comparison to IS and returns rows that have no layer name.
   */
  public fun <T : Any> findByLayerName(gisLayerName: String?, mapper: (
    _id: String,
    mapservice: String?,
    gisLayerName: String?,
    featuretype: String?,
    layerindex: Long?,
    layertype: String?,
    viewable: Long?,
    entitytype: String?,
    workorderasset: Long?,
    identitycolumn: String?,
    sortorder: Long,
    searchdefinitionjson: String?,
    opacity: Double?,
    popupinfojson: String?,
    spatialreference: String?,
    online: Long?,
    webmapitemid: String?,
    webmapid: String?,
    webmaptitle: String?
  ) -> T): Query<T> = FindByLayerNameQuery(gisLayerName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getDouble(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18)
    )
  }

  /**
   * gisLayerName_ is the row's column value, kept distinct from the gisLayerName argument.
   */
  public fun findByLayerName(gisLayerName: String?): Query<MapLayer> =
      findByLayerName(gisLayerName) { _id, mapservice, gisLayerName_, featuretype, layerindex,
      layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder, searchdefinitionjson,
      opacity, popupinfojson, spatialreference, online, webmapitemid, webmapid, webmaptitle ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName_,
      featuretype,
      layerindex,
      layertype,
      viewable,
      entitytype,
      workorderasset,
      identitycolumn,
      sortorder,
      searchdefinitionjson,
      opacity,
      popupinfojson,
      spatialreference,
      online,
      webmapitemid,
      webmapid,
      webmaptitle
    )
  }

  /**
   * Removes the row whose _id equals the argument. The returned QueryResult carries the driver's
   * affected-row count, so 0 means no row had that _id.
   */
  public fun deleteById(_id: String): QueryResult<Long> {
    val result = driver.execute(624251655, """DELETE FROM MapLayer
        |WHERE _id = ?""".trimMargin(), 1) {
          // Bind index 0 fills the statement's only placeholder.
          bindString(0, _id)
        }
    // Runs after the delete so that listeners registered under "MapLayer" re-query and see the row
    // gone. Without this call, live queries would keep showing the deleted row.
    notifyQueries(624251655) { emit ->
      emit("MapLayer")
    }
    return result
  }

  /**
   * Inserts a full row with all 19 columns. A plain INSERT does not replace: if the new row
   * conflicts with a uniqueness constraint on the table, the statement fails instead of
   * overwriting. This is what separates it from updateMapLayer.
   */
  public fun insertInto(MapLayer: MapLayer): QueryResult<Long> {
    // This column list puts webmapid before webmapitemid, the reverse of the SELECT order. The
    // bind indexes below follow this list, not the cursor indexes used when reading.
    val result = driver.execute(-173972573, """INSERT INTO MapLayer(_id, mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapid, webmapitemid, webmaptitle)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 19) {
          // Bind indexes 0 to 18 line up one for one with the column list above.
          bindString(0, MapLayer._id)
          bindString(1, MapLayer.mapservice)
          bindString(2, MapLayer.gisLayerName)
          bindString(3, MapLayer.featuretype)
          bindLong(4, MapLayer.layerindex)
          bindString(5, MapLayer.layertype)
          bindLong(6, MapLayer.viewable)
          bindString(7, MapLayer.entitytype)
          bindLong(8, MapLayer.workorderasset)
          bindString(9, MapLayer.identitycolumn)
          // sortorder is read back with !!, so a stored NULL here would make every read method
          // throw on this row.
          bindLong(10, MapLayer.sortorder)
          bindString(11, MapLayer.searchdefinitionjson)
          // opacity is the only floating-point column; it is bound with bindDouble and read with
          // getDouble at cursor index 12.
          bindDouble(12, MapLayer.opacity)
          bindString(13, MapLayer.popupinfojson)
          bindString(14, MapLayer.spatialreference)
          bindLong(15, MapLayer.online)
          // Index 16 is webmapid here, while the read path takes webmapitemid from cursor index
          // 16. The two orders are independent, and each must match its own SQL.
          bindString(16, MapLayer.webmapid)
          bindString(17, MapLayer.webmapitemid)
          bindString(18, MapLayer.webmaptitle)
        }
    // Notifies after the insert completes, under the same identifier as the statement, so queries
    // over MapLayer pick up the new row.
    notifyQueries(-173972573) { emit ->
      emit("MapLayer")
    }
    return result
  }

  /**
   * Creates a placeholder row holding only _id and sortorder; every other column takes the table
   * default. If that default leaves mapservice NULL, the row is returned by selectShallowMapLayers
   * until a later write sets mapservice.
   */
  public fun insertShallowMapLayerInto(MapLayer: MapLayer): QueryResult<Long> {
    val result = driver.execute(787148262, """INSERT INTO MapLayer(_id, sortorder)
        |VALUES (?, ?)""".trimMargin(), 2) {
          bindString(0, MapLayer._id)
          // Apart from _id, only sortorder is taken from the argument; values in its other fields
          // are ignored by this insert.
          bindLong(1, MapLayer.sortorder)
        }
    notifyQueries(787148262) { emit ->
      emit("MapLayer")
    }
    return result
  }

  /**
   * Writes a full row with INSERT OR REPLACE. When the new row collides with an existing one on a
   * uniqueness constraint, SQLite deletes the old row and inserts this one. Every column then
   * takes the new value, nulls included, not just the changed fields. With no collision it acts as
   * a plain insert.
   */
  public fun updateMapLayer(MapLayer: MapLayer): QueryResult<Long> {
    // The column list and bind order mirror insertInto, with webmapid at index 16 and webmapitemid
    // at 17.
    val result = driver.execute(-2056109272, """INSERT OR REPLACE INTO MapLayer(_id, mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapid, webmapitemid, webmaptitle)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 19) {
          bindString(0, MapLayer._id)
          bindString(1, MapLayer.mapservice)
          bindString(2, MapLayer.gisLayerName)
          bindString(3, MapLayer.featuretype)
          bindLong(4, MapLayer.layerindex)
          bindString(5, MapLayer.layertype)
          bindLong(6, MapLayer.viewable)
          bindString(7, MapLayer.entitytype)
          bindLong(8, MapLayer.workorderasset)
          bindString(9, MapLayer.identitycolumn)
          bindLong(10, MapLayer.sortorder)
          bindString(11, MapLayer.searchdefinitionjson)
          bindDouble(12, MapLayer.opacity)
          bindString(13, MapLayer.popupinfojson)
          bindString(14, MapLayer.spatialreference)
          bindLong(15, MapLayer.online)
          bindString(16, MapLayer.webmapid)
          bindString(17, MapLayer.webmapitemid)
          bindString(18, MapLayer.webmaptitle)
        }
    // Listeners are notified after the statement, so queries over MapLayer re-run whether a row
    // was added or replaced.
    notifyQueries(-2056109272) { emit ->
      emit("MapLayer")
    }
    return result
  }

  /**
   * Empties the MapLayer table. The result carries the driver's count of deleted rows, which is 0
   * for an already empty table.
   */
  public fun deleteAll(): QueryResult<Long> {
    // No arguments are bound, so the parameter count is 0 and no binder block is given.
    val result = driver.execute(-2058074164, """DELETE FROM MapLayer""", 0)
    // Even a delete that removes nothing still notifies, so listening queries re-run regardless.
    notifyQueries(-2058074164) { emit ->
      emit("MapLayer")
    }
    return result
  }

  /**
   * Query for the IN lookup by ids. It keeps ids so that each execute can rebuild the placeholder
   * list for the current size.
   */
  private inner class SelectByIdsQuery<out T : Any>(
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the MapLayer table key, which is the key every write method in this class
     * emits, so any insert, replace or delete here marks this query stale.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Must use the same table key as addListener, or the listener would stay attached after
     * removal.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Builds and runs the statement on every execution rather than holding a prepared form.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments produces one ? per id in a parenthesized list. For three ids the clause
      // becomes _id IN (?, ?, ?), bound at indexes 0, 1 and 2.
      val idsIndexes = createArguments(count = ids.size)
      // The identifier is null because the SQL text changes with ids.size, so there is no single
      // statement for the driver to cache under one key.
      return driver.executeQuery(null, """
          |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
          |FROM MapLayer
          |WHERE _id IN $idsIndexes
          """.trimMargin(), mapper, ids.size) {
            // The loop's second parameter shadows the ids property and holds a single id. index
            // starts at 0 and follows the collection's iteration order, matching the placeholder
            // order.
            ids.forEachIndexed { index, ids ->
              bindString(index, ids)
            }
          }
    }

    /**
     * Label used when the query is printed, naming the .sq source and the query.
     */
    override fun toString(): String = "MapLayer.sq:selectByIds"
  }

  /**
   * Holds the two layer-type arguments for findByLayerType. The SQL does not vary, so the query
   * executes under a constant identifier.
   */
  private inner class FindByLayerTypeQuery<out T : Any>(
    public val layertype: String?,
    public val layertype_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * The two values fill the two IN placeholders in order. ORDER BY layertype groups the results
     * by type, but within one type the rows come back in no defined order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1802806927,
        """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
    |FROM MapLayer
    |WHERE layertype IN (?, ?)
    |ORDER BY layertype ASC
    """.trimMargin(), mapper, 2) {
      bindString(0, layertype)
      bindString(1, layertype_)
    }

    override fun toString(): String = "MapLayer.sq:findByLayerType"
  }

  /**
   * The SQL depends on whether entitytype is null, so the statement is rebuilt and executed
   * without a cache identifier on each run.
   */
  private inner class FindEntityLayersByEntityTypeQuery<out T : Any>(
    public val entitytype: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * When entitytype is null, the clause reads entitytype IS ? and the bound NULL matches NULL
     * columns; otherwise it reads entitytype = ?. Using = with a NULL argument would match
     * nothing, because NULL = NULL is not true in SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
    |FROM MapLayer
    |WHERE featuretype = "Entity" AND entitytype ${ if (entitytype == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // bindString takes a nullable String, so a null argument binds SQL NULL for the IS case.
      bindString(0, entitytype)
    }

    override fun toString(): String = "MapLayer.sq:findEntityLayersByEntityType"
  }

  /**
   * Carries the gisLayerName argument for findEntityLayersByLayerName, using the same IS-or-=
   * switch as the entity-type query.
   */
  private inner class FindEntityLayersByLayerNameQuery<out T : Any>(
    public val gisLayerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * For gisLayerName 'Parcels' the clause is gisLayerName = 'Parcels'. For null it is
     * gisLayerName IS NULL. Both cases are limited to Entity rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
    |FROM MapLayer
    |WHERE featuretype = "Entity" AND gisLayerName ${ if (gisLayerName == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, gisLayerName)
    }

    override fun toString(): String = "MapLayer.sq:findEntityLayersByLayerName"
  }

  /**
   * Carries the webmaptitle argument; the SQL varies with its nullness, so the query runs
   * uncached.
   */
  private inner class FindEntityLayersByWebmapTitleQuery<out T : Any>(
    public val webmaptitle: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Switches between IS and = on webmaptitle and keeps the featuretype = "Entity" restriction.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
    |FROM MapLayer
    |WHERE featuretype = "Entity" AND webmaptitle ${ if (webmaptitle == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, webmaptitle)
    }

    override fun toString(): String = "MapLayer.sq:findEntityLayersByWebmapTitle"
  }

  /**
   * Carries the webmapitemid argument for findLayersByWebMapLayerId.
   */
  private inner class FindLayersByWebMapLayerIdQuery<out T : Any>(
    public val webmapitemid: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Switches between IS and = on webmapitemid without restricting featuretype, so layers of any
     * kind are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
    |FROM MapLayer
    |WHERE webmapitemid ${ if (webmapitemid == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, webmapitemid)
    }

    override fun toString(): String = "MapLayer.sq:findLayersByWebMapLayerId"
  }

  /**
   * Stores the name and index. Only the index gets the IS-or-= switch, because the name is always
   * compared through UPPER.
   */
  private inner class FindByLayerNameAndIndexQuery<out T : Any>(
    public val layerName: String?,
    public val layerIndex: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * For layerName 'Roads' and layerIndex 2, the clause is UPPER(gisLayerName) = UPPER('Roads')
     * AND layerindex = 2. With layerIndex null it becomes layerindex IS NULL. The two arguments
     * bind at indexes 0 and 1, in that order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
    |FROM MapLayer
    |WHERE UPPER(gisLayerName) = UPPER(?) AND layerindex ${ if (layerIndex == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindString(0, layerName)
      // bindLong takes a nullable Long, so a null index binds SQL NULL for the IS form.
      bindLong(1, layerIndex)
    }

    override fun toString(): String = "MapLayer.sq:findByLayerNameAndIndex"
  }

  /**
   * The SQL is constant, so unlike most of the single-argument finders it runs under a fixed
   * identifier that the driver can cache.
   */
  private inner class FindByEntityTypeQuery<out T : Any>(
    public val entityType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * UPPER on both sides makes the match case-insensitive. SQLite's built-in UPPER folds only
     * ASCII letters, so non-ASCII letters must still match in case.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1477651145,
        """SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
    |FROM MapLayer
    |WHERE UPPER(entitytype) = UPPER(?)""".trimMargin(), mapper, 1) {
      bindString(0, entityType)
    }

    override fun toString(): String = "MapLayer.sq:findByEntityType"
  }

  /**
   * Carries the gisLayerName argument for findByLayerName; the SQL varies with its nullness.
   */
  private inner class FindByLayerNameQuery<out T : Any>(
    public val gisLayerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Matches gisLayerName exactly across all feature types. A null argument switches the
     * comparison to IS and finds rows with no layer name.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle
    |FROM MapLayer
    |WHERE gisLayerName ${ if (gisLayerName == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, gisLayerName)
    }

    override fun toString(): String = "MapLayer.sq:findByLayerName"
  }
}
