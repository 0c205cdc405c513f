/*
 * Gives typed read and write access to the MapLayer table, plus reads that join or union it with
 * MapLayerSubtype. Each read comes in two forms: a generic one that passes the 21 columns, by
 * position, to a caller-supplied mapper, and an overload that feeds that mapper into the MapLayer
 * constructor. Reads with fixed SQL build a Query directly. Reads whose SQL varies with their
 * arguments use a private inner Query subclass that builds and binds the statement when it runs.
 * Every write runs through the shared driver and then calls notifyQueries with "MapLayer", so
 * listening queries re-run.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Passing the driver to TransacterImpl gives every method and inner query class the same driver,
 * and provides notifyQueries and createArguments. No other state is kept here.
 */
public class MapLayerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Runs the unfiltered SELECT with no ORDER BY, so row order is whatever the database yields. The
   * cursor lambda reads columns 0..20 in the order of the SELECT list and passes them to mapper in
   * that same order. Columns 0 (_id) and 10 (sortorder) are read with !!, so a NULL in either
   * throws NullPointerException while mapping. The table array names only MapLayer, so any write
   * here that emits "MapLayer" makes the Query re-execute for its listeners.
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
  ) -> T): Query<T> = Query(879626971, arrayOf("MapLayer"), driver, "MapLayer.sq", "selectAll", """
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
   * Supplies a mapper that copies each of the 21 values, unchanged and in the same order, into a
   * MapLayer. Any change to the column list must be made in both the generic method and this
   * constructor call.
   */
  public fun selectAll(): Query<MapLayer> = selectAll { _id, mapservice, gisLayerName,
      featuretype, layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn,
      sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online,
      webmapitemid, webmapid, webmaptitle, hasSubtypes, typeIdField ->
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
   * Hands the ids to SelectByIdsQuery, because the number of placeholders depends on ids.size and
   * a fixed SQL string cannot express that. The cursor mapping is the same column-by-column
   * mapping that selectAll uses.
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
   * Same MapLayer construction as selectAll(), applied to the rows whose _id is in ids.
   */
  public fun selectByIds(ids: Collection<String>): Query<MapLayer> = selectByIds(ids) {
      _id, mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype,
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
   * Returns only rows whose mapservice IS NULL. insertShallowMapLayerInto binds just _id and
   * sortorder, so its rows take whatever the table supplies for mapservice. The mapping matches
   * selectAll, including the !! on _id and sortorder.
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
   * Wraps the mapper-based selectShallowMapLayers with the default MapLayer constructor mapping.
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
   * Accepts two layer types and matches rows whose layertype equals either one. The SQL uses IN
   * (?, ?), so a null argument binds NULL. That NULL never matches, not even rows with a NULL
   * layertype. Passing the same value twice returns each matching row once.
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
   * Default MapLayer form of findByLayerType; both arguments are forwarded unchanged, in order.
   */
  public fun findByLayerType(layertype: String?, layertype_: String?): Query<MapLayer> =
      findByLayerType(layertype, layertype_) { _id, mapservice, gisLayerName, featuretype,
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
   * Combines the entitytype of MapLayer rows whose featuretype is "Entity" with every entityType
   * in MapLayerSubtype. UNION ALL keeps duplicates, and DISTINCT then collapses them. The outer
   * WHERE drops NULL and empty strings, so the mapper receives a non-null value even though its
   * parameter is nullable. Because both tables are listed, a change announced for either one
   * re-runs the query.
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
   * Wraps each distinct entity type into a GetAllEntityTypes.
   */
  public fun getAllEntityTypes(): Query<GetAllEntityTypes> = getAllEntityTypes { entityType ->
    GetAllEntityTypes(
      entityType
    )
  }

  /**
   * Delegates to FindEntityLayersByEntityTypeQuery, whose SQL switches between IS and = depending
   * on whether entityType is null. A layer can come back more than once: once for its own
   * entitytype, and once for each matching subtype row.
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
   * MapLayer form of findEntityLayersByEntityType; duplicate rows from the union reach the caller
   * as separate, equal-content MapLayer objects.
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
   * Limits results to rows whose featuretype is "Entity" and whose gisLayerName matches exactly. A
   * null name selects rows where gisLayerName IS NULL.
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
   * MapLayer form of findEntityLayersByLayerName.
   */
  public fun findEntityLayersByLayerName(gisLayerName: String?): Query<MapLayer> =
      findEntityLayersByLayerName(gisLayerName) { _id, mapservice, gisLayerName, featuretype,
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
   * Like findEntityLayersByLayerName but filters on webmaptitle. A null title matches rows whose
   * webmaptitle is NULL, not every row.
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
   * MapLayer form of findEntityLayersByWebmapTitle.
   */
  public fun findEntityLayersByWebmapTitle(webmaptitle: String?): Query<MapLayer> =
      findEntityLayersByWebmapTitle(webmaptitle) { _id, mapservice, gisLayerName, featuretype,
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
   * Filters on webmapitemid alone, with no featuretype condition, so non-entity layers are
   * returned too. A null argument selects rows with a NULL webmapitemid.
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
   * MapLayer form of findLayersByWebMapLayerId.
   */
  public fun findLayersByWebMapLayerId(webmapitemid: String?): Query<MapLayer> =
      findLayersByWebMapLayerId(webmapitemid) { _id, mapservice, gisLayerName, featuretype,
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
   * Matches the layer name case-insensitively through UPPER on both sides, and the index exactly.
   * For example, ("parcels", 3) finds a row with gisLayerName "Parcels" and layerindex 3. A null
   * layerIndex switches to IS NULL. A null layerName makes UPPER(?) NULL, so no row matches.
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
   * MapLayer form of findByLayerNameAndIndex.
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
   * Matches gisLayerName with plain =, so case must match. Unlike findEntityLayersByLayerName,
   * rows of any featuretype are returned.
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
   * MapLayer form of findByLayerName.
   */
  public fun findByLayerName(gisLayerName: String?): Query<MapLayer> =
      findByLayerName(gisLayerName) { _id, mapservice, gisLayerName, featuretype, layerindex,
      layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder,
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
   * Returns all layers that have subtypes (hasSubtypes = 1 / true)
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
   * Returns all layers that have subtypes (hasSubtypes = 1 / true)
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
   * Get the subtypeField identifier for a specific layer
   */
  public fun <T : Any> getSubtypeField(_id: String, mapper: (typeIdField: String?) -> T): Query<T>
      = GetSubtypeFieldQuery(_id) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Get the subtypeField identifier for a specific layer
   */
  public fun getSubtypeField(_id: String): Query<GetSubtypeField> = getSubtypeField(_id) { typeIdField ->
    GetSubtypeField(
      typeIdField
    )
  }

  /**
   * Get all distinct entity types associated with a layer (both features and subtypes)
   */
  public fun <T : Any> getEntityTypesForLayer(layerId: String, mapper: (entityType: String?) -> T):
      Query<T> = GetEntityTypesForLayerQuery(layerId) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Get all distinct entity types associated with a layer (both features and subtypes)
   */
  public fun getEntityTypesForLayer(layerId: String): Query<GetEntityTypesForLayer> =
      getEntityTypesForLayer(layerId) { entityType ->
    GetEntityTypesForLayer(
      entityType
    )
  }

  /**
   * Deletes at most the rows whose _id equals the argument and returns the driver's QueryResult
   * for the statement. An _id that does not exist deletes nothing but still triggers the
   * notification below.
   */
  public fun deleteById(_id: String): QueryResult<Long> {
    return driver.execute(624251655, """
    |DELETE FROM MapLayer
    |WHERE _id = ?
    """.trimMargin(), 1) {
      // Binder indexes start at 0 and follow the order of the ? placeholders.
      bindString(0, _id)
    }.also {
      // Notification runs only after execute returns, so re-running listeners see the row already
      // gone. Queries that also watch MapLayerSubtype register on "MapLayer" as well, so they are
      // reached too.
      notifyQueries(624251655) { emit ->
        emit("MapLayer")
      }
    }
  }

  /**
   * Uses plain INSERT, so any constraint conflict on the row makes the statement fail rather than
   * overwrite. updateMapLayer is the variant that replaces.
   */
  public fun insertInto(MapLayer: MapLayer): QueryResult<Long> {
    // In this column list webmapid comes before webmapitemid, the reverse of the SELECT order. The
    // binds below follow this list, not the read order.
    return driver.execute(-173972573, """
        |INSERT INTO MapLayer(_id, mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapid, webmapitemid, webmaptitle, hasSubtypes, typeIdField)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 21) {
          // Each bind position must match the column's place in the INSERT list; a shifted index
          // would store a value in the wrong column without any error.
          bindString(0, MapLayer._id)
          bindString(1, MapLayer.mapservice)
          bindString(2, MapLayer.gisLayerName)
          bindString(3, MapLayer.featuretype)
          // bindLong receives the nullable layerindex, so a null property is stored as SQL NULL.
          bindLong(4, MapLayer.layerindex)
          bindString(5, MapLayer.layertype)
          bindLong(6, MapLayer.viewable)
          bindString(7, MapLayer.entitytype)
          bindLong(8, MapLayer.workorderasset)
          bindString(9, MapLayer.identitycolumn)
          bindLong(10, MapLayer.sortorder)
          bindString(11, MapLayer.searchdefinitionjson)
          // Opacity is bound as a double; a null opacity becomes SQL NULL and reads back as null
          // through getDouble.
          bindDouble(12, MapLayer.opacity)
          bindString(13, MapLayer.popupinfojson)
          bindString(14, MapLayer.spatialreference)
          bindLong(15, MapLayer.online)
          // Position 16 is webmapid and 17 is webmapitemid, matching the swapped order in the
          // column list. Reads return webmapitemid at 16 and webmapid at 17.
          bindString(16, MapLayer.webmapid)
          bindString(17, MapLayer.webmapitemid)
          bindString(18, MapLayer.webmaptitle)
          // selectLayersWithSubtypes filters on hasSubtypes = 1, so a row is found there only if
          // the value stored here for true compares equal to 1.
          bindBoolean(19, MapLayer.hasSubtypes)
          bindString(20, MapLayer.typeIdField)
        }.also {
          // Emitting "MapLayer" re-runs every query registered on that table, including those that
          // also watch MapLayerSubtype.
          notifyQueries(-173972573) { emit ->
            emit("MapLayer")
          }
        }
  }

  /**
   * Writes only _id and sortorder from the passed MapLayer and ignores all of its other
   * properties. The remaining columns get whatever the table supplies for them.
   */
  public fun insertShallowMapLayerInto(MapLayer: MapLayer): QueryResult<Long> {
    return driver.execute(787148262, """
        |INSERT INTO MapLayer(_id, sortorder)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          // sortorder is the only other column set here, and reads map it with !!, so the row must
          // end up with a non-null sortorder.
          bindString(0, MapLayer._id)
          bindLong(1, MapLayer.sortorder)
        }.also {
          notifyQueries(787148262) { emit ->
            emit("MapLayer")
          }
        }
  }

  /**
   * INSERT OR REPLACE inserts a new row, or on a constraint conflict removes the existing
   * conflicting row and inserts this one. All 21 columns are written from the argument, so a null
   * property clears the stored value rather than keeping it.
   */
  public fun updateMapLayer(MapLayer: MapLayer): QueryResult<Long> {
    // Same column list as insertInto, including webmapid before webmapitemid; only the conflict
    // behaviour differs.
    return driver.execute(-2056109272, """
        |INSERT OR REPLACE INTO MapLayer(_id, mapservice, gisLayerName, featuretype, layerindex, layertype, viewable, entitytype, workorderasset, identitycolumn, sortorder, searchdefinitionjson, opacity, popupinfojson, spatialreference, online, webmapid, webmapitemid, webmaptitle, hasSubtypes, typeIdField)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 21) {
          // The binds repeat insertInto position for position; keep the two in step when columns
          // change.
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
          // Position 16 again takes webmapid and 17 webmapitemid, matching this statement's column
          // list.
          bindString(16, MapLayer.webmapid)
          bindString(17, MapLayer.webmapitemid)
          bindString(18, MapLayer.webmaptitle)
          bindBoolean(19, MapLayer.hasSubtypes)
          bindString(20, MapLayer.typeIdField)
        }.also {
          // Notifies even when the row was replaced rather than inserted, since either way the
          // MapLayer contents changed.
          notifyQueries(-2056109272) { emit ->
            emit("MapLayer")
          }
        }
  }

  /**
   * Removes every MapLayer row and returns the driver's result. Only "MapLayer" is emitted, and
   * MapLayerSubtype is not touched by this statement.
   */
  public fun deleteAll(): QueryResult<Long> {
    // With zero parameters no binder lambda is needed, so the SQL is passed as a single-line
    // literal.
    return driver.execute(-2058074164, """DELETE FROM MapLayer""", 0).also {
      notifyQueries(-2058074164) { emit ->
        emit("MapLayer")
      }
    }
  }

  /**
   * Holds both layer types as fields so execute binds the values captured when findByLayerType was
   * called, each time the query runs.
   */
  private inner class FindByLayerTypeQuery<out T : Any>(
    public val layertype: String?,
    public val layertype_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on "MapLayer" links this query to the notifyQueries calls above; without it,
     * writes would not cause a re-run.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    /**
     * Must name the same table as addListener so a removed listener no longer receives
     * notifications.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * SQL text is the same on every call, so a fixed identifier is passed. Results are sorted by
     * layertype ascending; with ("B", "A") all "A" rows come before all "B" rows, and ties keep no
     * defined order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1802806927, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE layertype IN (?, ?)
    |ORDER BY layertype ASC
    """.trimMargin(), mapper, 2) {
      // Both placeholders take the two separate arguments; either may be null, which binds SQL
      // NULL.
      bindString(0, layertype)
      bindString(1, layertype_)
    }

    override fun toString(): String = "MapLayer.sq:findByLayerType"
  }

  /**
   * Covers layers matched through their own entitytype and through MapLayerSubtype rows, so it
   * watches both tables.
   */
  private inner class FindEntityLayersByEntityTypeQuery<out T : Any>(
    public val entityType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on MapLayerSubtype too means a subtype change announced under that table re-runs
     * this query, not only MapLayer writes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", "MapLayerSubtype", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", "MapLayerSubtype", listener = listener)
    }

    /**
     * The comparison word is chosen per call: null gives "IS ?" and any other value "= ?", because
     * "= NULL" never matches in SQL. Since the text changes between calls, null is passed as the
     * identifier so the driver has no fixed key for a single statement. The second branch joins
     * subtypes to their layer by mapLayerId and returns the layer's columns, not the subtype's.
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
      // The same entityType fills both placeholders, one per branch of the UNION ALL; both
      // branches use the same IS or = choice.
      bindString(0, entityType)
      bindString(1, entityType)
    }

    override fun toString(): String = "MapLayer.sq:findEntityLayersByEntityType"
  }

  /**
   * Captures gisLayerName for execute; only MapLayer is involved, so it listens on that table
   * alone.
   */
  private inner class FindEntityLayersByLayerNameQuery<out T : Any>(
    public val gisLayerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Requires featuretype "Entity" and picks IS or = for gisLayerName by nullness. With "Roads",
     * only entity rows named exactly "Roads" are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE featuretype = "Entity" AND gisLayerName ${ if (gisLayerName == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // Bound at position 0, the single placeholder; a null value pairs with the IS form chosen
      // above.
      bindString(0, gisLayerName)
    }

    override fun toString(): String = "MapLayer.sq:findEntityLayersByLayerName"
  }

  /**
   * Same shape as FindEntityLayersByLayerNameQuery, keyed on webmaptitle.
   */
  private inner class FindEntityLayersByWebmapTitleQuery<out T : Any>(
    public val webmaptitle: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * The featuretype "Entity" filter is always applied; only the webmaptitle comparison switches
     * between IS and =.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE featuretype = "Entity" AND webmaptitle ${ if (webmaptitle == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, webmaptitle)
    }

    override fun toString(): String = "MapLayer.sq:findEntityLayersByWebmapTitle"
  }

  /**
   * Captures webmapitemid; unlike the entity lookups, its SQL has no featuretype filter.
   */
  private inner class FindLayersByWebMapLayerIdQuery<out T : Any>(
    public val webmapitemid: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * With a null id the WHERE becomes "webmapitemid IS ?" bound to NULL, which returns every row
     * lacking a webmapitemid.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE webmapitemid ${ if (webmapitemid == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, webmapitemid)
    }

    override fun toString(): String = "MapLayer.sq:findLayersByWebMapLayerId"
  }

  /**
   * Keeps both lookup values; only layerIndex affects the SQL text.
   */
  private inner class FindByLayerNameAndIndexQuery<out T : Any>(
    public val layerName: String?,
    public val layerIndex: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Only the layerindex comparison switches between IS and =; the name comparison is always
     * UPPER(...) = UPPER(?). For ("ROADS", null) the WHERE reads UPPER(gisLayerName) = UPPER(?)
     * AND layerindex IS ?, matching "Roads" rows with no index.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE UPPER(gisLayerName) = UPPER(?) AND layerindex ${ if (layerIndex == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      // Position 0 is the name and 1 the index, in the order the placeholders appear.
      bindString(0, layerName)
      bindLong(1, layerIndex)
    }

    override fun toString(): String = "MapLayer.sq:findByLayerNameAndIndex"
  }

  /**
   * Captures the name; the SQL varies only in IS versus =, with no featuretype filter.
   */
  private inner class FindByLayerNameQuery<out T : Any>(
    public val gisLayerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * A null name yields "gisLayerName IS ?" and returns rows without a name; otherwise the match
     * is exact.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
    |FROM MapLayer
    |WHERE gisLayerName ${ if (gisLayerName == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, gisLayerName)
    }

    override fun toString(): String = "MapLayer.sq:findByLayerName"
  }

  /**
   * Watches both tables because its result draws on the layer row and on that layer's subtype
   * rows.
   */
  private inner class GetEntityTypesForLayerQuery<out T : Any>(
    public val layerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", "MapLayerSubtype", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", "MapLayerSubtype", listener = listener)
    }

    /**
     * Unlike getAllEntityTypes, the layer's own entitytype is included whatever its featuretype.
     * For example, layer "L1" with entitytype "A" and subtypes "A", "B" and "" gives A, A, B, ''
     * before filtering, then A and B after the empty string is dropped and DISTINCT is applied.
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
      // layerId fills both placeholders, first the MapLayer _id and then the MapLayerSubtype
      // mapLayerId.
      bindString(0, layerId)
      bindString(1, layerId)
    }

    override fun toString(): String = "MapLayer.sq:getEntityTypesForLayer"
  }

  /**
   * _id is non-null, so the SQL is fixed and always uses =.
   */
  private inner class GetSubtypeFieldQuery<out T : Any>(
    public val _id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * Selects the single typeIdField column. An unknown _id returns no rows, while a known layer
     * with a NULL typeIdField returns one row whose value is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(998173036, """
    |SELECT typeIdField
    |FROM MapLayer
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, _id)
    }

    override fun toString(): String = "MapLayer.sq:getSubtypeField"
  }

  /**
   * Keeps the ids collection; its size decides how many placeholders execute builds.
   */
  private inner class SelectByIdsQuery<out T : Any>(
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayer", listener = listener)
    }

    /**
     * The statement text is rebuilt on each run because the placeholder count follows ids.size at
     * that moment.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments produces a parenthesised list of ? marks; three ids give "(?, ?, ?)".
      val idsIndexes = createArguments(count = ids.size)
      // A null identifier is passed because the SQL text differs with each id count. The argument
      // count given to the driver is ids.size, matching the placeholders produced above.
      return driver.executeQuery(null, """
          |SELECT MapLayer._id, MapLayer.mapservice, MapLayer.gisLayerName, MapLayer.featuretype, MapLayer.layerindex, MapLayer.layertype, MapLayer.viewable, MapLayer.entitytype, MapLayer.workorderasset, MapLayer.identitycolumn, MapLayer.sortorder, MapLayer.searchdefinitionjson, MapLayer.opacity, MapLayer.popupinfojson, MapLayer.spatialreference, MapLayer.online, MapLayer.webmapitemid, MapLayer.webmapid, MapLayer.webmaptitle, MapLayer.hasSubtypes, MapLayer.typeIdField
          |FROM MapLayer
          |WHERE _id IN $idsIndexes
          """.trimMargin(), mapper, ids.size) {
            // Binds in the collection's iteration order, starting at 0. Repeated ids fill separate
            // placeholders, but IN still returns each matching row once. The result order is not
            // tied to the order of ids.
            ids.forEachIndexed { index, id ->
              bindString(index, id)
            }
          }
    }

    override fun toString(): String = "MapLayer.sq:selectByIds"
  }
}
