/*
 * Reads and writes rows of the Application_WebMapConfig table through a SqlDriver and returns
 * results as Query objects that can be run again. Each select has two forms. The generic form
 * passes cursor columns, by position, into a lambda the caller supplies. The convenience form
 * builds the data class or SelectDistinctWebmapIds. Every write runs notifyQueries with the table
 * name afterwards, so listeners registered on that table learn that their results may have
 * changed, including those added by the parameterised query class at the bottom.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class Application_WebMapConfigQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in the order SELECT * returns them, so index 0 is applicationid.
   * That value is asserted non-null with !!, so a null there throws instead of reaching the
   * mapper.
   */
  public fun <T : Any> selectAll(mapper: (
    applicationid: String,
    lastmodified: Long?,
    webmapdefaultextent: String?,
    webmapenabled: Long?,
    webmapid: String?,
    portalurl: String?,
    clientId: String?,
    title: String?,
    thumbnail: String?,
  ) -> T): Query<T> = Query(-433069249, arrayOf("Application_WebMapConfig"), driver,
      "Application_WebMapConfig.sq", "selectAll", """
  |SELECT *
  |FROM Application_WebMapConfig
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)
    )
  }

  public fun selectAll(): Query<Application_WebMapConfig> = selectAll { applicationid, lastmodified,
      webmapdefaultextent, webmapenabled, webmapid, portalurl, clientId, title, thumbnail ->
    Application_WebMapConfig(
      applicationid,
      lastmodified,
      webmapdefaultextent,
      webmapenabled,
      webmapid,
      portalurl,
      clientId,
      title,
      thumbnail
    )
  }

  /**
   * DISTINCT compares the whole triple, so two rows that share a webmapid but differ in portalurl
   * or clientId both come back. Nulls count as equal for DISTINCT, so identical triples that
   * contain nulls still collapse into one row.
   */
  public fun <T : Any> selectDistinctWebmapIds(mapper: (
    webmapid: String?,
    portalurl: String?,
    clientId: String?,
  ) -> T): Query<T> = Query(1971220882, arrayOf("Application_WebMapConfig"), driver,
      "Application_WebMapConfig.sq", "selectDistinctWebmapIds", """
  |SELECT DISTINCT webmapid, portalurl, clientId
  |FROM Application_WebMapConfig
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public fun selectDistinctWebmapIds(): Query<SelectDistinctWebmapIds> = selectDistinctWebmapIds {
      webmapid, portalurl, clientId ->
    SelectDistinctWebmapIds(
      webmapid,
      portalurl,
      clientId
    )
  }

  /**
   * The appId is not bound here. It is stored in the query object and bound each time the query
   * executes, so a re-run after a table change uses the same id.
   */
  public fun <T : Any> findApplicationWebMapConfigForApplicationId(appId: String, mapper: (
    applicationid: String,
    lastmodified: Long?,
    webmapdefaultextent: String?,
    webmapenabled: Long?,
    webmapid: String?,
    portalurl: String?,
    clientId: String?,
    title: String?,
    thumbnail: String?,
  ) -> T): Query<T> = FindApplicationWebMapConfigForApplicationIdQuery(appId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)
    )
  }

  public fun findApplicationWebMapConfigForApplicationId(appId: String):
      Query<Application_WebMapConfig> = findApplicationWebMapConfigForApplicationId(appId) {
      applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl,
      clientId, title, thumbnail ->
    Application_WebMapConfig(
      applicationid,
      lastmodified,
      webmapdefaultextent,
      webmapenabled,
      webmapid,
      portalurl,
      clientId,
      title,
      thumbnail
    )
  }

  /**
   * Parameters are bound by zero-based index in the same order as the column list. Adding or
   * moving a column means changing the SQL text, the bind indices and the count of 9 together.
   */
  public fun insertInto(Application_WebMapConfig: Application_WebMapConfig) {
    driver.execute(2082117567, """
        |INSERT INTO Application_WebMapConfig(applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl, clientId, title, thumbnail) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
      bindString(0, Application_WebMapConfig.applicationid)
      bindLong(1, Application_WebMapConfig.lastmodified)
      bindString(2, Application_WebMapConfig.webmapdefaultextent)
      bindLong(3, Application_WebMapConfig.webmapenabled)
      bindString(4, Application_WebMapConfig.webmapid)
      bindString(5, Application_WebMapConfig.portalurl)
      bindString(6, Application_WebMapConfig.clientId)
      bindString(7, Application_WebMapConfig.title)
      bindString(8, Application_WebMapConfig.thumbnail)
    }
    notifyQueries(2082117567) { emit ->
      emit("Application_WebMapConfig")
    }
  }

  /**
   * When a uniqueness conflict occurs, SQLite's REPLACE deletes the existing row before inserting.
   * Every column of the old row is therefore overwritten, including ones the caller left null.
   */
  public fun insertOrReplace(Application_WebMapConfig: Application_WebMapConfig) {
    driver.execute(-38717102, """
        |INSERT OR REPLACE INTO Application_WebMapConfig(applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl, clientId, title, thumbnail) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
      bindString(0, Application_WebMapConfig.applicationid)
      bindLong(1, Application_WebMapConfig.lastmodified)
      bindString(2, Application_WebMapConfig.webmapdefaultextent)
      bindLong(3, Application_WebMapConfig.webmapenabled)
      bindString(4, Application_WebMapConfig.webmapid)
      bindString(5, Application_WebMapConfig.portalurl)
      bindString(6, Application_WebMapConfig.clientId)
      bindString(7, Application_WebMapConfig.title)
      bindString(8, Application_WebMapConfig.thumbnail)
    }
    notifyQueries(-38717102) { emit ->
      emit("Application_WebMapConfig")
    }
  }

  public fun updateWebmapTitleAndThumbnail(
    title: String?,
    thumbnail: String?,
    appId: String,
    webmapId: String?,
  ) {
    // The SQL text depends on webmapId, so no statement identifier is passed. With null, the
    // clause becomes "webmapid IS ?" bound to null, which matches rows whose webmapid is null,
    // because "= NULL" would match nothing.
    driver.execute(null, """
        |UPDATE Application_WebMapConfig
        |SET title = ?, thumbnail = ?
        |WHERE applicationid = ? AND webmapid ${if (webmapId == null) "IS" else "="} ?
        """.trimMargin(), 4) {
      bindString(0, title)
      bindString(1, thumbnail)
      bindString(2, appId)
      bindString(3, webmapId)
    }
    notifyQueries(-1949591850) { emit ->
      emit("Application_WebMapConfig")
    }
  }

  /**
   * No application filter applies here, unlike the method above. A webmapid shared by several
   * applications gets the same title and thumbnail in all of them. A null webmapId updates every
   * row whose webmapid is null.
   */
  public fun updateWebmapTitleAndThumbnailByWebmapId(
    title: String?,
    thumbnail: String?,
    webmapId: String?,
  ) {
    driver.execute(null, """
        |UPDATE Application_WebMapConfig
        |SET title = ?, thumbnail = ?
        |WHERE webmapid ${if (webmapId == null) "IS" else "="} ?
        """.trimMargin(), 3) {
      bindString(0, title)
      bindString(1, thumbnail)
      bindString(2, webmapId)
    }
    notifyQueries(-352224848) { emit ->
      emit("Application_WebMapConfig")
    }
  }

  /**
   * The class is inner so it can use the enclosing driver. Listeners are attached under the table
   * name that every write passes to notifyQueries, which is how this query learns to re-run.
   */
  private inner class FindApplicationWebMapConfigForApplicationIdQuery<out T : Any>(
    public val appId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application_WebMapConfig", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application_WebMapConfig", listener = listener)
    }

    /**
     * The caller of execute supplies the mapper, and appId is bound at parameter index 0 on every
     * execution.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1890868829, """
    |SELECT *
    |FROM Application_WebMapConfig awmc
    |WHERE applicationid = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, appId)
    }

    override fun toString(): String = "Application_WebMapConfig.sq:findApplicationWebMapConfigForApplicationId"
  }
}
