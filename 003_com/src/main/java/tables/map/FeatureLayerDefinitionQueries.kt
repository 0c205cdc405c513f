/*
 * Reads and inserts FeatureLayerDefinition rows through a SqlDriver. Each read comes in two
 * overloads: one takes a mapper over the twelve columns in SELECT order, and the other passes
 * those values straight into the FeatureLayerDefinition constructor. selectAll uses a fixed
 * statement, while findByUrl and findByUrlAndWebmapLayerId build inner Query subclasses that hold
 * their arguments and assemble the WHERE clause each time they run. Every read listens on the
 * FeatureLayerDefinition table, and insertInto notifies that table after writing, which is how
 * observers of these queries learn of new rows.
 */
package tables.map

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class FeatureLayerDefinitionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only minscale and maxscale are non-null in the mapper; a row whose minscale or maxscale is
   * NULL throws NullPointerException at cursor.getDouble(...)!!.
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
      "FeatureLayerDefinition.sq", "selectAll",
      """SELECT FeatureLayerDefinition.featurelayerurl, FeatureLayerDefinition.name, FeatureLayerDefinition.geometrytype, FeatureLayerDefinition.renderer, FeatureLayerDefinition.displayfieldname, FeatureLayerDefinition.minscale, FeatureLayerDefinition.maxscale, FeatureLayerDefinition.allowattachments, FeatureLayerDefinition.defaultsubtypecode, FeatureLayerDefinition.subtypefield, FeatureLayerDefinition.subtypes, FeatureLayerDefinition.webmapid
  |FROM FeatureLayerDefinition""".trimMargin()) { cursor ->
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
   * The lambda's argument order must match the constructor's parameter order, since values are
   * passed positionally.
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
   * Matches on both columns at once; passing null for either argument matches rows where that
   * column is NULL rather than returning nothing.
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
      // Trailing underscores keep the lambda's parameters from shadowing the outer featurelayerurl
      // and webmapid arguments.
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

  /**
   * Same column mapping and the same NULL rule on minscale and maxscale as selectAll; only the
   * filter differs.
   */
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
      { featurelayerurl_, name, geometrytype, renderer, displayfieldname, minscale, maxscale,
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
   * Binds all twelve properties by zero-based index in the order of the column list, so adding a
   * column means changing the SQL text, the count of 12 and the binds together.
   */
  public fun insertInto(FeatureLayerDefinition: FeatureLayerDefinition): QueryResult<Long> {
    val result = driver.execute(1449816572,
        """INSERT INTO FeatureLayerDefinition(featurelayerurl, name, geometrytype, renderer, displayfieldname, minscale, maxscale, allowattachments, defaultsubtypecode, subtypefield, subtypes, webmapid)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 12) {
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
    // Listeners registered on FeatureLayerDefinition, including those of both inner query classes,
    // are notified here.
    notifyQueries(1449816572, { emit -> emit("FeatureLayerDefinition") })
    return result
  }

  /**
   * Keeps its two arguments as properties so execute can rebuild the SQL from them each time the
   * query runs or re-runs after a notification.
   */
  private inner class FindByUrlAndWebmapLayerIdQuery<out T : Any>(
    public val featurelayerurl: String?,
    public val webmapid: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name is what ties this query to the notifyQueries call in
     * insertInto.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("FeatureLayerDefinition", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("FeatureLayerDefinition", listener = listener)
    }

    /**
     * The identifier is null because the SQL text depends on which arguments are null, so one
     * fixed statement id could not cover every variant; a null identifier asks the driver for a
     * fresh statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT FeatureLayerDefinition.featurelayerurl, FeatureLayerDefinition.name, FeatureLayerDefinition.geometrytype, FeatureLayerDefinition.renderer, FeatureLayerDefinition.displayfieldname, FeatureLayerDefinition.minscale, FeatureLayerDefinition.maxscale, FeatureLayerDefinition.allowattachments, FeatureLayerDefinition.defaultsubtypecode, FeatureLayerDefinition.subtypefield, FeatureLayerDefinition.subtypes, FeatureLayerDefinition.webmapid
    |FROM FeatureLayerDefinition
    |WHERE featurelayerurl ${ if (featurelayerurl == null) "IS" else "=" } ? AND  webmapid ${ if (webmapid == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      // Bound values line up with the placeholders; for example findByUrlAndWebmapLayerId(url,
      // null) runs WHERE featurelayerurl = ? AND webmapid IS ? with NULL bound second, which
      // matches rows with no webmapid, whereas = NULL would match none.
      bindString(0, featurelayerurl)
      bindString(1, webmapid)
    }

    /**
     * Label used when the query is printed, in the form file:query name.
     */
    override fun toString(): String = "FeatureLayerDefinition.sq:findByUrlAndWebmapLayerId"
  }

  private inner class FindByUrlQuery<out T : Any>(
    public val featurelayerurl: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Same table registration as the other query class, so inserts notify this one as well.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("FeatureLayerDefinition", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("FeatureLayerDefinition", listener = listener)
    }

    /**
     * Same as the two-argument query but with one placeholder; findByUrl(null) runs WHERE
     * featurelayerurl IS ? with NULL bound, returning rows whose URL is NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT FeatureLayerDefinition.featurelayerurl, FeatureLayerDefinition.name, FeatureLayerDefinition.geometrytype, FeatureLayerDefinition.renderer, FeatureLayerDefinition.displayfieldname, FeatureLayerDefinition.minscale, FeatureLayerDefinition.maxscale, FeatureLayerDefinition.allowattachments, FeatureLayerDefinition.defaultsubtypecode, FeatureLayerDefinition.subtypefield, FeatureLayerDefinition.subtypes, FeatureLayerDefinition.webmapid
    |FROM FeatureLayerDefinition
    |WHERE featurelayerurl ${ if (featurelayerurl == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, featurelayerurl)
    }

    override fun toString(): String = "FeatureLayerDefinition.sq:findByUrl"
  }
}
