/*
 * Reads and writes rows of the Application_WebMapConfig table through a SqlDriver. Each read comes
 * in two forms: a generic one that passes the cursor columns to a caller's mapper, and a plain one
 * that builds the matching row class from them. Reads return Query objects that run when executed
 * and re-run when listeners registered under the table name are told of a change. Every write runs
 * its statement and then calls notifyQueries with that table name, so those listeners fire. Writes
 * must go through these methods, not the raw driver, for observers to see them.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so callers can group these calls in transaction blocks; the one driver
 * passed in serves every query and write here.
 */
public class Application_WebMapConfigQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in SELECT order. applicationid is forced non-null with !!, so a
   * NULL in that column throws when the row is mapped. The SQL has no ORDER BY, so row order is
   * not fixed.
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
  ) -> T): Query<T> = Query(-433069249, arrayOf("Application_WebMapConfig"), driver, "Application_WebMapConfig.sq", "selectAll", """
  |SELECT Application_WebMapConfig.applicationid, Application_WebMapConfig.lastmodified, Application_WebMapConfig.webmapdefaultextent, Application_WebMapConfig.webmapenabled, Application_WebMapConfig.webmapid, Application_WebMapConfig.portalurl, Application_WebMapConfig.clientId, Application_WebMapConfig.title, Application_WebMapConfig.thumbnail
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
   * DISTINCT applies to the whole triple. One webmapid stored with two different portalurl values
   * yields two rows, and rows whose three columns are all NULL collapse into one.
   */
  public fun <T : Any> selectDistinctWebmapIds(mapper: (
    webmapid: String?,
    portalurl: String?,
    clientId: String?,
  ) -> T): Query<T> = Query(1971220882, arrayOf("Application_WebMapConfig"), driver, "Application_WebMapConfig.sq", "selectDistinctWebmapIds", """
  |SELECT DISTINCT webmapid, portalurl, clientId
  |FROM Application_WebMapConfig
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public fun selectDistinctWebmapIds(): Query<SelectDistinctWebmapIds> =
      selectDistinctWebmapIds { webmapid, portalurl, clientId ->
    SelectDistinctWebmapIds(
      webmapid,
      portalurl,
      clientId
    )
  }

  /**
   * Filters by applicationid through the private query class below, which keeps appId and binds it
   * on each execution. The SQL has no LIMIT, so zero, one or several rows may come back.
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
    applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl, clientId,
        title, thumbnail ->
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
   * Plain INSERT: if the row clashes with a uniqueness constraint on the table, the driver call
   * fails and the notify step below is not reached.
   */
  public fun insertInto(Application_WebMapConfig: Application_WebMapConfig): QueryResult<Long> {
    val result = driver.execute(2082117567, """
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
    // Runs after the write so that active queries on this table read the new data.
    notifyQueries(2082117567) { emit ->
      emit("Application_WebMapConfig")
    }
    return result
  }

  /**
   * Under SQLite rules a clashing row is deleted and this one inserted, so the stored row takes
   * all nine values from the argument.
   */
  public fun insertOrReplace(Application_WebMapConfig: Application_WebMapConfig): QueryResult<Long> {
    val result = driver.execute(-38717102, """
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
    return result
  }

  public fun updateWebmapTitleAndThumbnail(
    title: String?,
    thumbnail: String?,
    appId: String,
    webmapId: String?,
  ): QueryResult<Long> {
    // The cache key is null because the SQL text changes with webmapId, so one cached statement
    // could not serve both forms. Example: webmapId = null gives "webmapid IS ?" bound to NULL,
    // which matches rows with no web map, whereas "= NULL" would match none.
    val result = driver.execute(null, """
        |UPDATE Application_WebMapConfig
        |SET title = ?, thumbnail = ?
        |WHERE applicationid = ? AND webmapid ${ if (webmapId == null) "IS" else "=" } ?
        """.trimMargin(), 4) {
      bindString(0, title)
      bindString(1, thumbnail)
      bindString(2, appId)
      bindString(3, webmapId)
    }
    // The notify key is fixed even though the statement had none; listeners are found by the table
    // name emitted.
    notifyQueries(-1949591850) { emit ->
      emit("Application_WebMapConfig")
    }
    return result
  }

  public fun updateWebmapTitleAndThumbnailByWebmapId(
    title: String?,
    thumbnail: String?,
    webmapId: String?,
  ): QueryResult<Long> {
    // Changes every row with this webmapid across all applications, using the same IS or = choice
    // as the method above.
    val result = driver.execute(null, """
        |UPDATE Application_WebMapConfig
        |SET title = ?, thumbnail = ?
        |WHERE webmapid ${ if (webmapId == null) "IS" else "=" } ?
        """.trimMargin(), 3) {
      bindString(0, title)
      bindString(1, thumbnail)
      bindString(2, webmapId)
    }
    notifyQueries(-352224848) { emit ->
      emit("Application_WebMapConfig")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Removes every row and binds nothing, hence zero parameters.
    val result = driver.execute(924196912, """DELETE FROM Application_WebMapConfig""", 0)
    notifyQueries(924196912) { emit ->
      emit("Application_WebMapConfig")
    }
    return result
  }

  /**
   * Holds appId so the query can be run again with the same binding when a listener reacts.
   * Listeners attach to the table name, the same key every write here emits.
   */
  private inner class FindApplicationWebMapConfigForApplicationIdQuery<out T : Any>(
    public val appId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1890868829, """
    |SELECT awmc.applicationid, awmc.lastmodified, awmc.webmapdefaultextent, awmc.webmapenabled, awmc.webmapid, awmc.portalurl, awmc.clientId, awmc.title, awmc.thumbnail
    |FROM Application_WebMapConfig awmc
    |WHERE applicationid = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, appId)
    }

    override fun addListener(listener: Listener) {
      driver.addListener("Application_WebMapConfig", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application_WebMapConfig", listener = listener)
    }

    /**
     * Names the query by its source file and label.
     */
    override fun toString(): String = "Application_WebMapConfig.sq:findApplicationWebMapConfigForApplicationId"
  }
}
