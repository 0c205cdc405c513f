/*
 * Reads and writes rows of the OnlineBaseMapDefinition table through a SQLDelight SqlDriver, with
 * transaction support inherited from TransacterImpl. Both select methods return Query objects
 * whose mapper turns each cursor row into caller-chosen values, reading columns in SELECT order;
 * their overloads without a mapper build OnlineBaseMapDefinition objects. insertInto writes one
 * row and then notifies listeners keyed on the table name, which is how live selectAll and
 * selectByBasemapUrl queries learn that their results may have changed.
 */
package tables.map

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

@StabilityInferred(parameters = 0)
class OnlineBaseMapDefinitionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 13 must follow the SELECT column order exactly. Columns read with !!
   * (basemapurl, spatialreference, minscale, maxscale and the four extent values) throw
   * NullPointerException if a stored row holds NULL there, while the other six pass null through
   * to the mapper.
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
  ) -> T): Query<T> = Query(-527146893, arrayOf("OnlineBaseMapDefinition"), driver, "OnlineBaseMapDefinition.sq", "selectAll", """
  |SELECT OnlineBaseMapDefinition.basemapurl, OnlineBaseMapDefinition.spatialreference, OnlineBaseMapDefinition.unit, OnlineBaseMapDefinition.minscale, OnlineBaseMapDefinition.maxscale, OnlineBaseMapDefinition.fullextentxmin, OnlineBaseMapDefinition.fullextentymin, OnlineBaseMapDefinition.fullextentxmax, OnlineBaseMapDefinition.fullextentymax, OnlineBaseMapDefinition.title, OnlineBaseMapDefinition.author, OnlineBaseMapDefinition.copyrighttext, OnlineBaseMapDefinition.singlefusedmapcache, OnlineBaseMapDefinition.spatialreference_wkt
  |FROM OnlineBaseMapDefinition
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)!!,
      cursor.getDouble(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * Builds one OnlineBaseMapDefinition per row with arguments in constructor order, so reordering
   * either list silently swaps same-typed values such as the four extent doubles.
   */
  public fun selectAll(): Query<OnlineBaseMapDefinition> = selectAll { basemapurl, spatialreference, unit, minscale, maxscale, fullextentxmin, fullextentymin, fullextentxmax, fullextentymax, title, author, copyrighttext, singlefusedmapcache, spatialreference_wkt ->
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
   * The row mapping is the same as in selectAll; only the SQL and its bound parameter, held by
   * SelectByBasemapUrlQuery, differ.
   */
  public fun <T : Any> selectByBasemapUrl(basemapUrl: String, mapper: (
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
  ) -> T): Query<T> = SelectByBasemapUrlQuery(basemapUrl) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getDouble(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)!!,
      cursor.getDouble(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  public fun selectByBasemapUrl(basemapUrl: String): Query<OnlineBaseMapDefinition> =
      selectByBasemapUrl(basemapUrl) { basemapurl_, spatialreference, unit, minscale, maxscale, fullextentxmin, fullextentymin, fullextentxmax, fullextentymax, title, author, copyrighttext, singlefusedmapcache, spatialreference_wkt ->
    OnlineBaseMapDefinition(
      basemapurl_,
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
   * The fourteen bind calls use zero-based indexes that match the column list and the fourteen
   * placeholders; the 14 passed to execute must equal that placeholder count.
   */
  public fun insertInto(OnlineBaseMapDefinition: OnlineBaseMapDefinition): QueryResult<Long> =
      driver.execute(-834289397, """
  |INSERT INTO OnlineBaseMapDefinition(basemapurl, spatialreference, unit, minscale, maxscale, fullextentxmin,
  |fullextentymin, fullextentxmax, fullextentymax, title, author, copyrighttext,
  |singlefusedmapcache, spatialreference_wkt
  |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 14) {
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
    // Nullable values such as singlefusedmapcache and spatialreference_wkt are bound as SQL NULL
    // when absent.
    bindLong(12, OnlineBaseMapDefinition.singlefusedmapcache)
    bindString(13, OnlineBaseMapDefinition.spatialreference_wkt)
  }.also {
    // Runs only after execute returns, so listeners see the new row; the emitted table name must
    // match the name used when listeners were registered.
    notifyQueries(-834289397) { emit ->
      emit("OnlineBaseMapDefinition")
    }
  }

  /**
   * Holds the URL to bind and ties listener registration to the table, so a live query re-runs
   * after insertInto notifies.
   */
  private inner class SelectByBasemapUrlQuery<out T : Any>(
    public val basemapUrl: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the same table name that insertInto emits; a different string here would mean
     * inserts never refresh this query.
     */
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("OnlineBaseMapDefinition", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OnlineBaseMapDefinition", listener = listener)
    }

    /**
     * The final argument 1 is the parameter count, and the single placeholder is filled from
     * basemapUrl at index 0.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-955413079, """
    |SELECT OnlineBaseMapDefinition.basemapurl, OnlineBaseMapDefinition.spatialreference, OnlineBaseMapDefinition.unit, OnlineBaseMapDefinition.minscale, OnlineBaseMapDefinition.maxscale, OnlineBaseMapDefinition.fullextentxmin, OnlineBaseMapDefinition.fullextentymin, OnlineBaseMapDefinition.fullextentxmax, OnlineBaseMapDefinition.fullextentymax, OnlineBaseMapDefinition.title, OnlineBaseMapDefinition.author, OnlineBaseMapDefinition.copyrighttext, OnlineBaseMapDefinition.singlefusedmapcache, OnlineBaseMapDefinition.spatialreference_wkt FROM OnlineBaseMapDefinition WHERE basemapurl = ? COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
      bindString(0, basemapUrl)
    }

    /**
     * Gives the query a readable label of file and query name instead of the default object text.
     */
    public override fun toString(): String = "OnlineBaseMapDefinition.sq:selectByBasemapUrl"
  }
}
