/*
 * Reads and writes rows of the FeatureLayerDefinition table through an SqlDriver. Each read comes
 * in two forms: a generic one that passes the twelve columns, in table order, to a caller's
 * mapper, and one that uses that mapper to build FeatureLayerDefinition objects. The lookups by
 * url, or by url and webmapid, are inner Query classes that build their SQL when they run and
 * listen on the table name. insertInto writes a row and then notifies those listeners so that live
 * queries run again.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class FeatureLayerDefinitionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 11 from SELECT *, so the mapper's argument order must match
   * the table's column order. minscale and maxscale go through !!, so a NULL in either one throws
   * when that row is mapped.
   */
  public fun <T : Any> selectAll(mapper: (
    featurelayerurl: String?,
    name: String?,
    geometrytype: String?,
    renderer: String?,
    displayfieldname: String?,
    minscale: Double,
    maxscale: Double,
    allowattachments: Long?,
    defaultsubtypecode: String?,
    subtypefield: String?,
    subtypes: String?,
    webmapid: String?,
  ) -> T): Query<T> = Query(932007266, arrayOf("FeatureLayerDefinition"), driver,
      "FeatureLayerDefinition.sq", "selectAll", """
  |SELECT *
  |FROM FeatureLayerDefinition
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * Passes each mapped column straight into the FeatureLayerDefinition constructor, by position.
   */
  public fun selectAll(): Query<FeatureLayerDefinition> = selectAll { featurelayerurl, name,
      geometrytype, renderer, displayfieldname, minscale, maxscale, allowattachments,
      defaultsubtypecode, subtypefield, subtypes, webmapid ->
    FeatureLayerDefinition(
      featurelayerurl,
      name,
      geometrytype,
      renderer,
      displayfieldname,
      minscale,
      maxscale,
      allowattachments,
      defaultsubtypecode,
      subtypefield,
      subtypes,
      webmapid
    )
  }

  /**
   * Null arguments are allowed and match rows whose column is NULL, because the query switches
   * from = to IS for them.
   */
  public fun <T : Any> findByUrlAndWebmapLayerId(
    featurelayerurl: String?,
    webmapid: String?,
    mapper: (
      featurelayerurl: String?,
      name: String?,
      geometrytype: String?,
      renderer: String?,
      displayfieldname: String?,
      minscale: Double,
      maxscale: Double,
      allowattachments: Long?,
      defaultsubtypecode: String?,
      subtypefield: String?,
      subtypes: String?,
      webmapid: String?,
    ) -> T,
  ): Query<T> = FindByUrlAndWebmapLayerIdQuery(featurelayerurl, webmapid) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  public fun findByUrlAndWebmapLayerId(featurelayerurl: String?, webmapid: String?):
      Query<FeatureLayerDefinition> = findByUrlAndWebmapLayerId(featurelayerurl, webmapid) {
      // The trailing underscores keep these lambda parameters from shadowing the outer
      // featurelayerurl and webmapid arguments.
      featurelayerurl_, name, geometrytype, renderer, displayfieldname, minscale, maxscale,
      allowattachments, defaultsubtypecode, subtypefield, subtypes, webmapid_ ->
    FeatureLayerDefinition(
      featurelayerurl_,
      name,
      geometrytype,
      renderer,
      displayfieldname,
      minscale,
      maxscale,
      allowattachments,
      defaultsubtypecode,
      subtypefield,
      subtypes,
      webmapid_
    )
  }

  public fun <T : Any> findByUrl(featurelayerurl: String?, mapper: (
    featurelayerurl: String?,
    name: String?,
    geometrytype: String?,
    renderer: String?,
    displayfieldname: String?,
    minscale: Double,
    maxscale: Double,
    allowattachments: Long?,
    defaultsubtypecode: String?,
    subtypefield: String?,
    subtypes: String?,
    webmapid: String?,
  ) -> T): Query<T> = FindByUrlQuery(featurelayerurl) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  public fun findByUrl(featurelayerurl: String?): Query<FeatureLayerDefinition> = findByUrl(featurelayerurl)
      {
      // Only featurelayerurl_ is renamed, because webmapid is not a parameter of the outer
      // function.
      featurelayerurl_, name, geometrytype, renderer, displayfieldname, minscale, maxscale,
      allowattachments, defaultsubtypecode, subtypefield, subtypes, webmapid ->
    FeatureLayerDefinition(
      featurelayerurl_,
      name,
      geometrytype,
      renderer,
      displayfieldname,
      minscale,
      maxscale,
      allowattachments,
      defaultsubtypecode,
      subtypefield,
      subtypes,
      webmapid
    )
  }

  /**
   * Binds the twelve values at indexes 0 to 11, in the same order as the column list in the
   * INSERT.
   */
  public fun insertInto(FeatureLayerDefinition: FeatureLayerDefinition): Unit {
    driver.execute(1449816572, """
        |INSERT INTO FeatureLayerDefinition(featurelayerurl, name, geometrytype, renderer, displayfieldname, minscale, maxscale, allowattachments, defaultsubtypecode, subtypefield, subtypes, webmapid)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          bindString(0, FeatureLayerDefinition.featurelayerurl)
          bindString(1, FeatureLayerDefinition.name)
          bindString(2, FeatureLayerDefinition.geometrytype)
          bindString(3, FeatureLayerDefinition.renderer)
          bindString(4, FeatureLayerDefinition.displayfieldname)
          bindDouble(5, FeatureLayerDefinition.minscale)
          bindDouble(6, FeatureLayerDefinition.maxscale)
          bindLong(7, FeatureLayerDefinition.allowattachments)
          bindString(8, FeatureLayerDefinition.defaultsubtypecode)
          bindString(9, FeatureLayerDefinition.subtypefield)
          bindString(10, FeatureLayerDefinition.subtypes)
          bindString(11, FeatureLayerDefinition.webmapid)
        }
    // Runs after the insert and emits the table name, which reaches every listener that the inner
    // queries registered under "FeatureLayerDefinition".
    notifyQueries(1449816572) { emit ->
      emit("FeatureLayerDefinition")
    }
  }

  /**
   * Keeps both arguments so that execute can rebuild the WHERE clause each time the query runs.
   */
  private inner class FindByUrlAndWebmapLayerIdQuery<out T : Any>(
    public val featurelayerurl: String?,
    public val webmapid: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed on the table name, so any change to FeatureLayerDefinition that notifies
     * under that name reaches this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("FeatureLayerDefinition", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("FeatureLayerDefinition", listener = listener)
    }

    /**
     * For example, featurelayerurl "a" with webmapid null gives "featurelayerurl = ? AND webmapid
     * IS ?". Binding null to IS ? matches rows where webmapid is NULL, while = NULL would match no
     * rows in SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM FeatureLayerDefinition
    |WHERE featurelayerurl ${ if (featurelayerurl == null) "IS" else "=" } ? AND  webmapid ${ if (webmapid == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      // The bind indexes follow the order of the placeholders, url first and webmapid second.
      bindString(0, featurelayerurl)
      bindString(1, webmapid)
    }

    override fun toString(): String = "FeatureLayerDefinition.sq:findByUrlAndWebmapLayerId"
  }

  /**
   * This is the one-argument form of the query above and keeps featurelayerurl for the same
   * rebuild at run time.
   */
  private inner class FindByUrlQuery<out T : Any>(
    public val featurelayerurl: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("FeatureLayerDefinition", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("FeatureLayerDefinition", listener = listener)
    }

    /**
     * With featurelayerurl null this becomes "featurelayerurl IS ?", which returns the rows whose
     * url is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM FeatureLayerDefinition
    |WHERE featurelayerurl ${ if (featurelayerurl == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, featurelayerurl)
    }

    override fun toString(): String = "FeatureLayerDefinition.sq:findByUrl"
  }
}
