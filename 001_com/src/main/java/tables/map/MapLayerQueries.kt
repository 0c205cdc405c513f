/*
 * Reads and writes rows of the MapLayer table through a SqlDriver, and returns each read as a
 * Query object whose SQL runs only when the caller executes it. Every read has two forms. The
 * generic form hands the row's columns, by position, to a caller-supplied mapper. The shorthand
 * form builds a MapLayer, or a one-column wrapper, from those values. Reads with fixed SQL use the
 * Query factory; reads whose SQL text or bound arguments change per call are private inner Query
 * subclasses that bind in execute and register listeners on the tables they read. Every write goes
 * through driver.execute and then notifyQueries for MapLayer, so live queries listening on that
 * table re-run.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Takes driver and notifyQueries from TransacterImpl and keeps no state of its own besides that
 * driver, so one instance can serve every read and write below.
 */
public class MapLayerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every MapLayer row in whatever order SQLite yields them, since there is no ORDER BY.
   * The cursor lambda reads by position, so index 0 must stay _id and index 20 typeIdField,
   * exactly as in the SELECT list; reordering one side without the other silently swaps values
   * between same-typed columns. _id and sortorder are read with !!, so a row holding NULL in
   * either throws NullPointerException during mapping. The integer is this query's identifier for
   * the driver, and arrayOf("MapLayer") is the table whose notifications re-run it.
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
    webmaptitle: String?,
    hasSubtypes: Boolean?,
    typeIdField: String?,
  ) -> T): Query<T> = Query(879626971, arrayOf("MapLayer"), driver, "MapLayer.sq", "selectAll",
      """
  |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * Packs the 21 values into MapLayer positionally, so the argument order here must follow the
   * MapLayer constructor's parameter order, not just its names.
   */
  public fun selectAll(): Query<MapLayer> = selectAll { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Returns rows whose _id is in ids, mapped column by column like selectAll. Each id gets its own
   * placeholder, so three ids give _id IN (?, ?, ?). Duplicate ids do not duplicate rows, because
   * IN matches a row at most once, and the result order is not tied to the order of ids.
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
    webmaptitle: String?,
    hasSubtypes: Boolean?,
    typeIdField: String?,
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * Shorthand of selectByIds that builds a MapLayer from each matching row, in the same positional
   * order as selectAll's shorthand.
   */
  public fun selectByIds(ids: Collection<String>): Query<MapLayer> = selectByIds(ids) { _id,
      mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype,
      workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson,
      spatialreference, online, webmapitemid, webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Returns only rows whose mapservice IS NULL. Rows written by insertShallowMapLayerInto set only
   * _id and sortorder, so they land here unless the table gives mapservice a non-null default. A
   * row written by insertInto with a null mapservice matches as well.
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
    webmaptitle: String?,
    hasSubtypes: Boolean?,
    typeIdField: String?,
  ) -> T): Query<T> = Query(765502224, arrayOf("MapLayer"), driver, "MapLayer.sq",
      "selectShallowMapLayers", """
  |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * Shorthand of selectShallowMapLayers yielding MapLayer objects.
   */
  public fun selectShallowMapLayers(): Query<MapLayer> = selectShallowMapLayers { _id, mapservice,
      gisLayerName, featuretype, layerindex, layertype, viewable, entitytype, workorderasset,
      identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference,
      online, webmapitemid, webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Matches rows whose layertype equals either of the two arguments, sorted ascending by
   * layertype. Passing the same value twice restricts the result to one type. A null argument
   * binds NULL into the IN list, which never compares equal, so it adds no rows:
   * findByLayerType("A", null) returns only rows whose layertype is A.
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
      webmaptitle: String?,
      hasSubtypes: Boolean?,
      typeIdField: String?,
    ) -> T,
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * The row's layertype column arrives as layertype__, a name distinct from this function's
   * layertype argument, so the column value rather than the argument goes into MapLayer.
   */
  public fun findByLayerType(layertype: String?, layertype_: String?): Query<MapLayer> =
      findByLayerType(layertype, layertype_) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype__, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle, hasSubtypes, typeIdField ->
    MapLayer(
      _id,
      mapservice,
      gisLayerName,
      featuretype,
      layerindex,
      layertype__,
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Collects each distinct entity type named either by a MapLayer row of featuretype Entity or by
   * any MapLayerSubtype row. UNION ALL keeps duplicates inside the subquery and the outer DISTINCT
   * removes them, so a type present in both tables appears once. NULL and empty values are
   * filtered out. Because the query reads both tables, it is registered on both and re-runs when
   * either is notified.
   */
  public fun <T : Any> getAllEntityTypes(mapper: (entityType: String?) -> T): Query<T> =
      Query(391893185, arrayOf("MapLayer", "MapLayerSubtype"), driver, "MapLayer.sq",
      "getAllEntityTypes", """
  |SELECT DISTINCT T.entityType FROM (
  |    SELECT entitytype AS entityType FROM MapLayer WHERE featuretype = "Entity"
  |    UNION ALL
  |    SELECT entityType FROM MapLayerSubtype
  |) AS T
  |WHERE T.entityType IS NOT NULL AND T.entityType != ''
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps each entity type in GetAllEntityTypes; the value is nullable by type, although the WHERE
   * clause already drops NULLs.
   */
  public fun getAllEntityTypes(): Query<GetAllEntityTypes> = getAllEntityTypes { entityType ->
    GetAllEntityTypes(
      entityType
    )
  }

  /**
   * Combines two sources. The first is MapLayer rows of featuretype Entity whose own entitytype
   * matches. The second is any MapLayer joined to a MapLayerSubtype row with that entityType,
   * whatever the layer's featuretype. With UNION ALL, a layer that matches both ways, or matches
   * through several subtype rows with the same type, is returned once per match, so callers
   * needing unique layers must dedupe, for example by _id.
   */
  public fun <T : Any> findEntityLayersByEntityType(entityType: String?, mapper: (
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
    webmaptitle: String?,
    hasSubtypes: Boolean?,
    typeIdField: String?,
  ) -> T): Query<T> = FindEntityLayersByEntityTypeQuery(entityType) { cursor ->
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * Shorthand of findEntityLayersByEntityType; duplicate rows from the union become separate equal
   * MapLayer objects.
   */
  public fun findEntityLayersByEntityType(entityType: String?): Query<MapLayer> =
      findEntityLayersByEntityType(entityType) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Returns only Entity-featuretype rows whose gisLayerName equals the argument exactly; a null
   * argument switches the test to IS NULL, so it returns Entity rows that have no layer name.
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
    webmaptitle: String?,
    hasSubtypes: Boolean?,
    typeIdField: String?,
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * The column value is named gisLayerName_ so it is not confused with this function's argument;
   * the row's value is the one stored in MapLayer.
   */
  public fun findEntityLayersByLayerName(gisLayerName: String?): Query<MapLayer> =
      findEntityLayersByLayerName(gisLayerName) { _id, mapservice, gisLayerName_, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Returns Entity-featuretype rows whose webmaptitle equals the argument; null matches Entity
   * rows whose title is NULL.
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
    webmaptitle: String?,
    hasSubtypes: Boolean?,
    typeIdField: String?,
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * Shorthand that keeps the row's title, received as webmaptitle_, separate from the webmaptitle
   * argument.
   */
  public fun findEntityLayersByWebmapTitle(webmaptitle: String?): Query<MapLayer> =
      findEntityLayersByWebmapTitle(webmaptitle) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle_, hasSubtypes, typeIdField ->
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
      webmaptitle_,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Filters on the webmapitemid column, not webmapid, and unlike the findEntityLayers methods it
   * does not restrict featuretype; a null argument matches rows whose webmapitemid is NULL.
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
    webmaptitle: String?,
    hasSubtypes: Boolean?,
    typeIdField: String?,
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * The row's webmapitemid arrives as webmapitemid_ so the argument of the same name is not what
   * gets stored in MapLayer.
   */
  public fun findLayersByWebMapLayerId(webmapitemid: String?): Query<MapLayer> =
      findLayersByWebMapLayerId(webmapitemid) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid_,
      webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Compares the name case-insensitively through UPPER on both sides and the index exactly. A null
   * layerIndex switches the index test to IS, so it matches rows whose layerindex is NULL. The
   * name always uses =, and UPPER(NULL) is NULL, so a null layerName matches no rows at all.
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
      webmaptitle: String?,
      hasSubtypes: Boolean?,
      typeIdField: String?,
    ) -> T,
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * Shorthand of findByLayerNameAndIndex building MapLayer objects in constructor order.
   */
  public fun findByLayerNameAndIndex(layerName: String?, layerIndex: Long?): Query<MapLayer> =
      findByLayerNameAndIndex(layerName, layerIndex) { _id, mapservice, gisLayerName, featuretype,
      layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Matches gisLayerName with plain = and no UPPER, so unlike findByLayerNameAndIndex the casing
   * must agree unless the column declares a case-insensitive collation; null matches rows without
   * a name.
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
    webmaptitle: String?,
    hasSubtypes: Boolean?,
    typeIdField: String?,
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * The row's name arrives as gisLayerName_, distinct from the gisLayerName argument passed to the
   * query.
   */
  public fun findByLayerName(gisLayerName: String?): Query<MapLayer> =
      findByLayerName(gisLayerName) { _id, mapservice, gisLayerName_, featuretype, layerindex,
      layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
      searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapitemid,
      webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Keeps rows whose hasSubtypes is exactly 1. bindBoolean in insertInto and updateMapLayer stores
   * true as 1, so those rows match. Rows holding 0 or NULL are excluded.
   */
  public fun <T : Any> selectLayersWithSubtypes(mapper: (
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
    webmaptitle: String?,
    hasSubtypes: Boolean?,
    typeIdField: String?,
  ) -> T): Query<T> = Query(237525767, arrayOf("MapLayer"), driver, "MapLayer.sq",
      "selectLayersWithSubtypes", """
  |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
  |FROM MapLayer
  |WHERE hasSubtypes = 1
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
      cursor.getString(18),
      cursor.getBoolean(19),
      cursor.getString(20)
    )
  }

  /**
   * Shorthand of selectLayersWithSubtypes producing MapLayer objects.
   */
  public fun selectLayersWithSubtypes(): Query<MapLayer> = selectLayersWithSubtypes { _id,
      mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype,
      workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson,
      spatialreference, online, webmapitemid, webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
      webmaptitle,
      hasSubtypes,
      typeIdField
    )
  }

  /**
   * Reads only typeIdField for one _id. An unknown id yields no items, while a known id whose
   * typeIdField is NULL yields one item carrying null; the two cases differ in item count, not in
   * the mapped value.
   */
  public fun <T : Any> getSubtypeField(_id: String, mapper: (typeIdField: String?) -> T): Query<T> =
      GetSubtypeFieldQuery(_id) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps the single column in GetSubtypeField, so executeAsOneOrNull returning null means no such
   * layer, while a wrapper holding null means the layer has no subtype field.
   */
  public fun getSubtypeField(_id: String): Query<GetSubtypeField> = getSubtypeField(_id) {
      typeIdField ->
    GetSubtypeField(
      typeIdField
    )
  }

  /**
   * Lists the distinct, non-empty entity types tied to one layer: its own entitytype plus the
   * entityType of each of its MapLayerSubtype rows. For a layer with entitytype X and subtypes X
   * and Y, the result is X and Y once each.
   */
  public fun <T : Any> getEntityTypesForLayer(layerId: String, mapper: (entityType: String?) -> T):
      Query<T> = GetEntityTypesForLayerQuery(layerId) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps each entity type for the layer in GetEntityTypesForLayer.
   */
  public fun getEntityTypesForLayer(layerId: String): Query<GetEntityTypesForLayer> =
      getEntityTypesForLayer(layerId) { entityType ->
    GetEntityTypesForLayer(
      entityType
    )
  }

  /**
   * Deletes the row with the given _id. The QueryResult holds the number of rows removed, which is
   * 0 for an unknown id.
   */
  public fun deleteById(_id: String): QueryResult<Long> = driver.execute(624251655,
      """
  |DELETE FROM MapLayer
  |WHERE _id = ?
  """.trimMargin(), 1) {
    // Bind indexes here are zero-based, so index 0 fills the statement's only placeholder.
    bindString(0, _id)
  }.also {
    // Passes the statement's identifier along with the MapLayer table name; every query registered
    // on MapLayer is told to re-run, even when no row was deleted, because also runs
    // unconditionally.
    notifyQueries(624251655) { emit ->
      emit("MapLayer")
    }
  }

  /**
   * Plain INSERT, so a row that violates a uniqueness constraint on the table makes the statement
   * fail rather than overwrite; updateMapLayer is the replacing variant. All 21 fields of the
   * given MapLayer are written.
   */
  public fun insertInto(MapLayer: MapLayer): QueryResult<Long> = driver.execute(-173972573,
      """
  |INSERT INTO MapLayer(_id, mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapid, webmapitemid, webmaptitle, hasSubtypes, typeIdField)
  |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 21) {
    // Each bind index must match this INSERT's column list position, not the position used by the
    // SELECT queries.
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
    // opacity is bound as a double; a null value is stored as NULL and reads back as null through
    // getDouble.
    bindDouble(12, MapLayer.opacity)
    bindString(13, MapLayer.popupinfojson)
    bindString(14, MapLayer.spatialreference)
    bindLong(15, MapLayer.online)
    // The INSERT column list puts webmapid before webmapitemid, the reverse of the SELECT order.
    // So index 16 is webmapid here, while cursor index 16 is webmapitemid. Swapping these binds
    // would swap the two values on the next read.
    bindString(16, MapLayer.webmapid)
    bindString(17, MapLayer.webmapitemid)
    bindString(18, MapLayer.webmaptitle)
    // bindBoolean stores true as 1 and false as 0, which selectLayersWithSubtypes compares against
    // 1; null stays NULL.
    bindBoolean(19, MapLayer.hasSubtypes)
    bindString(20, MapLayer.typeIdField)
  }.also {
    // Notifies MapLayer listeners after the insert so open queries on the table refresh.
    notifyQueries(-173972573) { emit ->
      emit("MapLayer")
    }
  }

  /**
   * Writes only _id and sortorder from the given MapLayer and ignores its other fields. Every
   * other column takes the table default, which makes these rows candidates for
   * selectShallowMapLayers.
   */
  public fun insertShallowMapLayerInto(MapLayer: MapLayer): QueryResult<Long> =
      driver.execute(787148262, """
  |INSERT INTO MapLayer(_id, sortorder)
  |VALUES (?, ?)
  """.trimMargin(), 2) {
    // Index 0 is the _id placeholder and index 1 the sortorder placeholder, following the
    // two-column INSERT list.
    bindString(0, MapLayer._id)
    bindLong(1, MapLayer.sortorder)
  }.also {
    // Same MapLayer notification as the other writes, so shallow rows appear in live queries at
    // once.
    notifyQueries(787148262) { emit ->
      emit("MapLayer")
    }
  }

  /**
   * INSERT OR REPLACE: when the new row conflicts with an existing one on a uniqueness constraint,
   * SQLite deletes the old row and inserts this one. Every column therefore takes the new values,
   * and null fields overwrite stored data. With no conflict, the statement simply inserts.
   */
  public fun updateMapLayer(MapLayer: MapLayer): QueryResult<Long> = driver.execute(-2056109272,
      """
  |INSERT OR REPLACE INTO MapLayer(_id, mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapid, webmapitemid, webmaptitle, hasSubtypes, typeIdField)
  |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 21) {
    // Binds follow the same 21-column list and order as insertInto, so both statements must be
    // changed together when a column is added or moved.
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
    // As in insertInto, webmapid sits at 16 and webmapitemid at 17 to match this statement's
    // column list.
    bindString(16, MapLayer.webmapid)
    bindString(17, MapLayer.webmapitemid)
    bindString(18, MapLayer.webmaptitle)
    // true is stored as 1 here too, keeping replaced rows visible to selectLayersWithSubtypes.
    bindBoolean(19, MapLayer.hasSubtypes)
    bindString(20, MapLayer.typeIdField)
  }.also {
    // Notifies MapLayer listeners so queries reading a replaced row pick up its new values.
    notifyQueries(-2056109272) { emit ->
      emit("MapLayer")
    }
  }

  /**
   * Removes every MapLayer row; the statement names only MapLayer, and the QueryResult holds the
   * number of rows deleted.
   */
  public fun deleteAll(): QueryResult<Long> = driver.execute(-2058074164, """DELETE FROM MapLayer""",
      0).also {
    // Notifies MapLayer, which also reaches the queries registered on both MapLayer and
    // MapLayerSubtype.
    notifyQueries(-2058074164) { emit ->
      emit("MapLayer")
    }
  }

  /**
   * A dedicated Query subclass, because the placeholder count depends on ids.size and so the SQL
   * text is built on each execution. ids stays fixed for the life of the query.
   */
  private inner class SelectByIdsQuery<out T : Any>(
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on MapLayer, the same name the writes emit, so their notifications reach this
     * query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Must name the same tables as addListener, or the listener stays registered after removal.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Rebuilds the SQL from ids on every run, so re-executions after a notification see the same
     * ids.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments yields one placeholder per id, such as (?, ?) for two ids, and () for an
      // empty collection, which SQLite's IN treats as matching nothing.
      val idsIndexes = createArguments(count = ids.size)
      // A null identifier means the driver does not cache this statement under an id, since the
      // text changes with ids.size; the parameter count passed is ids.size.
      return driver.executeQuery(null, """
          |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
          |FROM MapLayer
          |WHERE _id IN $idsIndexes
          """.trimMargin(), mapper, ids.size) {
            // Binds ids in the collection's iteration order to placeholders 0 to size minus one.
            ids.forEachIndexed { index, id ->
              bindString(index, id)
            }
          }
    }

    /**
     * Label in the form file name colon query name, used when the query is printed.
     */
    override fun toString(): String = "MapLayer.sq:selectByIds"
  }

  /**
   * Query subclass for findByLayerNameAndIndex; the layerIndex value decides the operator in the
   * SQL, so the text is built at execution.
   */
  private inner class FindByLayerNameAndIndexQuery<out T : Any>(
    public val layerName: String?,
    public val layerIndex: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens only on MapLayer, the only table this query reads.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Removes the listener from the same table it was added to.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Uses IS when layerIndex is null and = otherwise, because = NULL never matches; the text
     * differs between the two cases, so no identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE UPPER(gisLayerName) = UPPER(?) AND layerindex ${ if (layerIndex == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      // A null layerName binds NULL, making UPPER(?) NULL and the name test never true, so no rows
      // come back.
      bindString(0, layerName)
      // With layerIndex null this binds NULL into layerindex IS ?, matching rows that have no
      // index; for example ("roads", null) finds roads or ROADS with a NULL layerindex.
      bindLong(1, layerIndex)
    }

    /**
     * Debug label for findByLayerNameAndIndex.
     */
    override fun toString(): String = "MapLayer.sq:findByLayerNameAndIndex"
  }

  /**
   * Query subclass for findByLayerName, holding the name whose nullness picks IS or = when it
   * runs.
   */
  private inner class FindByLayerNameQuery<out T : Any>(
    public val gisLayerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on MapLayer only.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Mirrors addListener on the same table.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * gisLayerName null gives gisLayerName IS NULL, otherwise exact equality; the SQL text varies,
     * so no identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE gisLayerName ${ if (gisLayerName == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // Binds the name, or NULL, into the single placeholder.
      bindString(0, gisLayerName)
    }

    /**
     * Debug label for findByLayerName.
     */
    override fun toString(): String = "MapLayer.sq:findByLayerName"
  }

  /**
   * Holds both layer types for the IN list; the SQL does not depend on their values.
   */
  private inner class FindByLayerTypeQuery<out T : Any>(
    public val layertype: String?,
    public val layertype_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on MapLayer only.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Mirrors addListener on the same table.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * The SQL text is fixed, so unlike the null-switching queries it passes a non-null identifier
     * the driver can cache the statement under.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1802806927, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE layertype IN (?, ?)
    |ORDER BY layertype ASC
    """.trimMargin(), mapper, 2) {
      // Fills the first IN slot; a null here contributes no matches.
      bindString(0, layertype)
      // Fills the second IN slot.
      bindString(1, layertype_)
    }

    /**
     * Debug label for findByLayerType.
     */
    override fun toString(): String = "MapLayer.sq:findByLayerType"
  }

  /**
   * Query subclass for findEntityLayersByEntityType; its single argument feeds both halves of the
   * union.
   */
  private inner class FindEntityLayersByEntityTypeQuery<out T : Any>(
    public val entityType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables because the second branch joins MapLayerSubtype, so subtype changes
     * notified for that table also re-run it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", "MapLayerSubtype", listener = listener)
    }

    /**
     * Removes from the same two tables it was added to.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", "MapLayerSubtype", listener = listener)
    }

    /**
     * Both branches use the same IS or = choice, since they test the same argument; NULL matches
     * Entity layers with no entitytype and subtype rows with no entityType.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField FROM MapLayer
    |WHERE featuretype = "Entity" AND entitytype ${ if (entityType == null) "IS" else "=" } ?
    |UNION ALL
    |SELECT ML._id, ML.mapservice, ML.gisLayerName, ML.featuretype, ML.layerindex, ML.layertype, ML.viewable, ML.entitytype, ML.workorderasset, ML.identitycolumn, ML.sortorder, ML.searchdefinitionjson, ML.opacity, ML.popupinfojson, ML.spatialreference, ML.online, ML.webmapitemid, ML.webmapid, ML.webmaptitle, ML.hasSubtypes, ML.typeIdField FROM MapLayer ML
    |JOIN MapLayerSubtype MLS ON ML._id = MLS.mapLayerId
    |WHERE MLS.entityType ${ if (entityType == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      // Index 0 is the placeholder in the first branch, for MapLayer.entitytype.
      bindString(0, entityType)
      // The same value is bound again for the second branch's own placeholder, MLS.entityType.
      bindString(1, entityType)
    }

    /**
     * Debug label for findEntityLayersByEntityType.
     */
    override fun toString(): String = "MapLayer.sq:findEntityLayersByEntityType"
  }

  /**
   * Query subclass for findEntityLayersByLayerName; the name's nullness chooses the operator.
   */
  private inner class FindEntityLayersByLayerNameQuery<out T : Any>(
    public val gisLayerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on MapLayer only.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Mirrors addListener on the same table.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * The featuretype filter is fixed and only the gisLayerName test switches between IS and =.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE featuretype = "Entity" AND gisLayerName ${ if (gisLayerName == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // Binds the name, or NULL, into the single placeholder.
      bindString(0, gisLayerName)
    }

    /**
     * Debug label for findEntityLayersByLayerName.
     */
    override fun toString(): String = "MapLayer.sq:findEntityLayersByLayerName"
  }

  /**
   * Query subclass for findEntityLayersByWebmapTitle; the title's nullness chooses the operator.
   */
  private inner class FindEntityLayersByWebmapTitleQuery<out T : Any>(
    public val webmaptitle: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on MapLayer only.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Mirrors addListener on the same table.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Rows must have featuretype Entity, and webmaptitle is compared with IS for null or =
     * otherwise.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE featuretype = "Entity" AND webmaptitle ${ if (webmaptitle == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // Binds the title, or NULL, into the single placeholder.
      bindString(0, webmaptitle)
    }

    /**
     * Debug label for findEntityLayersByWebmapTitle.
     */
    override fun toString(): String = "MapLayer.sq:findEntityLayersByWebmapTitle"
  }

  /**
   * Query subclass for findLayersByWebMapLayerId; the id's nullness chooses the operator.
   */
  private inner class FindLayersByWebMapLayerIdQuery<out T : Any>(
    public val webmapitemid: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on MapLayer only.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Mirrors addListener on the same table.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Tests webmapitemid only, with no featuretype condition.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE webmapitemid ${ if (webmapitemid == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // Binds the item id, or NULL, into the single placeholder.
      bindString(0, webmapitemid)
    }

    /**
     * Debug label for findLayersByWebMapLayerId.
     */
    override fun toString(): String = "MapLayer.sq:findLayersByWebMapLayerId"
  }

  /**
   * Query subclass for getSubtypeField; _id is non-null, so the SQL always uses =.
   */
  private inner class GetSubtypeFieldQuery<out T : Any>(
    public val _id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on MapLayer only.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Mirrors addListener on the same table.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Fixed SQL, so a non-null identifier is passed; at most the rows with that _id are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(998173036, """
    |SELECT typeIdField
    |FROM MapLayer
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      // Binds the layer id into the single placeholder.
      bindString(0, _id)
    }

    /**
     * Debug label for getSubtypeField.
     */
    override fun toString(): String = "MapLayer.sq:getSubtypeField"
  }

  /**
   * Query subclass for getEntityTypesForLayer, keyed by a non-null layer id.
   */
  private inner class GetEntityTypesForLayerQuery<out T : Any>(
    public val layerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables, because the result draws on MapLayer and MapLayerSubtype.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", "MapLayerSubtype", listener = listener)
    }

    /**
     * Removes from both tables it was added to.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", "MapLayerSubtype", listener = listener)
    }

    /**
     * Each subquery has its own placeholder for the same layer. DISTINCT merges a type present on
     * both the layer and a subtype, and the outer WHERE drops NULL and empty values.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(647999282, """
    |SELECT DISTINCT T.entityType FROM (
    |    SELECT entitytype AS entityType FROM MapLayer WHERE _id = ?
    |    UNION ALL
    |    SELECT entityType FROM MapLayerSubtype WHERE mapLayerId = ?
    |) AS T
    |WHERE T.entityType IS NOT NULL AND T.entityType != ''
    """.trimMargin(), mapper, 2) {
      // Fills the placeholder in the MapLayer branch, matched against _id.
      bindString(0, layerId)
      // Fills the placeholder in the MapLayerSubtype branch, matched against mapLayerId.
      bindString(1, layerId)
    }

    /**
     * Debug label for getEntityTypesForLayer.
     */
    override fun toString(): String = "MapLayer.sq:getEntityTypesForLayer"
  }
}
