/*
 * Reads and writes rows of the OnlineBaseMapDefinition table through a SqlDriver. Both read
 * methods build lazy Query objects whose cursor lambdas pull the fourteen columns by position and
 * pass them to a caller-supplied mapper. Their no-mapper overloads supply a mapper that builds
 * OnlineBaseMapDefinition. insertInto binds all fourteen fields, then notifies listeners
 * registered on the table name, so observed queries re-run after an insert.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class OnlineBaseMapDefinitionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position from SELECT *, so indexes 0 to 13 must follow the table's
   * declared column order; if that order changed, the mapper would receive wrong values.
   */
  public fun <T : Any> selectAll(mapper: (
    basemapurl: String,
    spatialreference: Long,
    unit: String?,
    minscale: Double,
    maxscale: Double,
    fullextentxmin: Double,
    fullextentymin: Double,
    fullextentxmax: Double,
    fullextentymax: Double,
    title: String?,
    author: String?,
    copyrighttext: String?,
    singlefusedmapcache: Long?,
    spatialreference_wkt: String?,
  ) -> T): Query<T> = Query(-527146893, arrayOf("OnlineBaseMapDefinition"), driver,
      "OnlineBaseMapDefinition.sq", "selectAll",
      "SELECT *\nFROM OnlineBaseMapDefinition") {
      var _basemapurl = it.getString(0)!!
      var _spatialreference = it.getLong(1)!!
      var _unit = it.getString(2)
      var _minscale = it.getDouble(3)!!
      var _maxscale = it.getDouble(4)!!
      var _fullextentxmin = it.getDouble(5)!!
      var _fullextentymin = it.getDouble(6)!!
      var _fullextentxmax = it.getDouble(7)!!
      var _fullextentymax = it.getDouble(8)!!
      var _title = it.getString(9)
      var _author = it.getString(10)
      var _copyrighttext = it.getString(11)
      var _singlefusedmapcache = it.getLong(12)
      var _spatialreference_wkt = it.getString(13)
      // Arguments reach the mapper in column order, so a mapper lambda takes them by position, not
      // by column name.
      mapper(
      _basemapurl!!,
      _spatialreference!!,
      _unit,
      _minscale!!,
      _maxscale!!,
      _fullextentxmin!!,
      _fullextentymin!!,
      _fullextentxmax!!,
      _fullextentymax!!,
      _title,
      _author,
      _copyrighttext,
      _singlefusedmapcache,
      _spatialreference_wkt
      )
    }

  /**
   * Maps each row directly to OnlineBaseMapDefinition. The result is a Query, so no SQL runs until
   * the caller executes or observes it.
   */
  public fun selectAll(): Query<OnlineBaseMapDefinition> = selectAll { basemapurl,
      spatialreference, unit, minscale, maxscale, fullextentxmin, fullextentymin,
      fullextentxmax, fullextentymax, title, author, copyrighttext, singlefusedmapcache,
      spatialreference_wkt ->
    OnlineBaseMapDefinition(
      basemapurl,
      spatialreference,
      unit,
      minscale,
      maxscale,
      fullextentxmin,
      fullextentymin,
      fullextentxmax,
      fullextentymax,
      title,
      author,
      copyrighttext,
      singlefusedmapcache,
      spatialreference_wkt
    )
  }

  /**
   * Uses the same column mapping as selectAll but keeps only rows matching the given URL. The
   * cursor lambda becomes the mapper of SelectByBasemapUrlQuery, which supplies the SQL and the
   * binding.
   */
  public fun <T : Any> selectByBasemapUrl(basemapUrl: String,
      mapper: (
    basemapurl: String,
    spatialreference: Long,
    unit: String?,
    minscale: Double,
    maxscale: Double,
    fullextentxmin: Double,
    fullextentymin: Double,
    fullextentxmax: Double,
    fullextentymax: Double,
    title: String?,
    author: String?,
    copyrighttext: String?,
    singlefusedmapcache: Long?,
    spatialreference_wkt: String?,
  ) -> T): Query<T> = SelectByBasemapUrlQuery(basemapUrl) {
      var _basemapurl = it.getString(0)!!
      var _spatialreference = it.getLong(1)!!
      var _unit = it.getString(2)
      var _minscale = it.getDouble(3)!!
      var _maxscale = it.getDouble(4)!!
      var _fullextentxmin = it.getDouble(5)!!
      var _fullextentymin = it.getDouble(6)!!
      var _fullextentxmax = it.getDouble(7)!!
      var _fullextentymax = it.getDouble(8)!!
      var _title = it.getString(9)
      var _author = it.getString(10)
      var _copyrighttext = it.getString(11)
      var _singlefusedmapcache = it.getLong(12)
      var _spatialreference_wkt = it.getString(13)
      mapper(
      _basemapurl!!,
      _spatialreference!!,
      _unit,
      _minscale!!,
      _maxscale!!,
      _fullextentxmin!!,
      _fullextentymin!!,
      _fullextentxmax!!,
      _fullextentymax!!,
      _title,
      _author,
      _copyrighttext,
      _singlefusedmapcache,
      _spatialreference_wkt
      )
    }

  /**
   * Matching ignores letter case, so rows whose URLs differ only in case are all returned for
   * either spelling.
   */
  public fun selectByBasemapUrl(basemapUrl: String):
      Query<OnlineBaseMapDefinition> = selectByBasemapUrl(basemapUrl) {
      basemapurl, spatialreference, unit, minscale, maxscale, fullextentxmin, fullextentymin,
      fullextentxmax, fullextentymax, title, author, copyrighttext, singlefusedmapcache,
      spatialreference_wkt ->
    OnlineBaseMapDefinition(
      basemapurl,
      spatialreference,
      unit,
      minscale,
      maxscale,
      fullextentxmin,
      fullextentymin,
      fullextentxmax,
      fullextentymax,
      title,
      author,
      copyrighttext,
      singlefusedmapcache,
      spatialreference_wkt
    )
  }

  /**
   * The parameter has the class's name, so inside this body OnlineBaseMapDefinition refers to the
   * row being inserted, not to the type.
   */
  public fun insertInto(OnlineBaseMapDefinition: OnlineBaseMapDefinition) {
    // The 14 placeholders are bound by zero-based indexes 0 to 13, in the same order as the column
    // list. Nullable fields that are null are bound as SQL NULL.
    driver.execute(-834289397,
        "INSERT INTO OnlineBaseMapDefinition(basemapurl, spatialreference, unit, minscale, maxscale, fullextentxmin,\n" +
        "fullextentymin, fullextentxmax, fullextentymax, title, author, copyrighttext,\n" +
        "singlefusedmapcache, spatialreference_wkt\n" +
        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        14) {
    bindString(0, OnlineBaseMapDefinition.basemapurl)
    bindLong(1, OnlineBaseMapDefinition.spatialreference)
    bindString(2, OnlineBaseMapDefinition.unit)
    bindDouble(3, OnlineBaseMapDefinition.minscale)
    bindDouble(4, OnlineBaseMapDefinition.maxscale)
    bindDouble(5, OnlineBaseMapDefinition.fullextentxmin)
    bindDouble(6, OnlineBaseMapDefinition.fullextentymin)
    bindDouble(7, OnlineBaseMapDefinition.fullextentxmax)
    bindDouble(8, OnlineBaseMapDefinition.fullextentymax)
    bindString(9, OnlineBaseMapDefinition.title)
    bindString(10, OnlineBaseMapDefinition.author)
    bindString(11, OnlineBaseMapDefinition.copyrighttext)
    bindLong(12, OnlineBaseMapDefinition.singlefusedmapcache)
    bindString(13, OnlineBaseMapDefinition.spatialreference_wkt)
  }
    // Runs after the insert so that queries listening on the table name, including
    // SelectByBasemapUrlQuery through addListener, are told to refresh. Without this call,
    // observed results would stay stale.
    notifyQueries(-834289397) { emit ->
      emit("OnlineBaseMapDefinition")
    }
  }

  /**
   * Keeps the bound URL in a field so that each execute repeats the lookup with the same argument.
   */
  private inner class SelectByBasemapUrlQuery<out T : Any>(
    public val basemapUrl: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("OnlineBaseMapDefinition", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("OnlineBaseMapDefinition", listener = listener)
    }

    /**
     * COLLATE NOCASE makes SQLite compare ASCII letters case-insensitively, so "HTTP" and "http"
     * prefixes match. The 1 is the parameter count for the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-955413079,
        """SELECT * FROM OnlineBaseMapDefinition WHERE basemapurl = ? COLLATE NOCASE""",
        mapper, 1) {
      bindString(0, basemapUrl)
    }

    override fun toString(): String = "OnlineBaseMapDefinition.sq:selectByBasemapUrl"
  }
}
