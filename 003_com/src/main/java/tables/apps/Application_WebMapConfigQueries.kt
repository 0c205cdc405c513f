/*
 * Reads and writes rows of the Application_WebMapConfig table through a SQLDelight driver. Each
 * read returns a Query whose rows go through a mapper lambda, and a second overload of each read
 * builds Application_WebMapConfig or one of the distinct-row types. Reads that take arguments use
 * private inner Query classes, which bind the values and listen on the table name. Each write runs
 * its SQL and then calls notifyQueries with that same table name, so listening queries are told to
 * re-run. Filters on a nullable value switch between IS and = so that a null argument can match
 * NULL rows.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits driver and notifyQueries from TransacterImpl. No method here opens a transaction, so
 * callers group several writes with the inherited transaction support when they need them to be
 * atomic.
 */
public class Application_WebMapConfigQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper gets columns in SELECT order, read by cursor index 0 to 8. Index 0 is
   * applicationid, and the `!!` makes a NULL there throw NullPointerException. lastmodified and
   * webmapenabled come back as Long? from getLong. The query listens on Application_WebMapConfig,
   * so any write below invalidates it.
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
      "Application_WebMapConfig.sq", "selectAll",
      """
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

  /**
   * The lambda passes all nine values to Application_WebMapConfig by position. Reordering the
   * SELECT or the data class without changing the other would silently swap fields.
   */
  public fun selectAll(): Query<Application_WebMapConfig> = selectAll { applicationid,
      lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl, clientId, title,
      thumbnail ->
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
   * DISTINCT applies to the three columns together. Two rows with the same webmapid but different
   * clientId give two results, and SQLite treats NULLs as equal here, so rows with all three
   * columns NULL collapse to one.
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
   * Delegates to SelectDistinctWebmapIdsByApplicationIdQuery because the applicationid must be
   * bound as a parameter when the query executes.
   */
  public fun <T : Any> selectDistinctWebmapIdsByApplicationId(applicationid: String, mapper:
      (
    webmapid: String?,
    portalurl: String?,
    clientId: String?,
  ) -> T): Query<T> = SelectDistinctWebmapIdsByApplicationIdQuery(applicationid) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public fun selectDistinctWebmapIdsByApplicationId(applicationid: String):
      Query<SelectDistinctWebmapIdsByApplicationId> =
      selectDistinctWebmapIdsByApplicationId(applicationid) { webmapid, portalurl, clientId ->
    SelectDistinctWebmapIdsByApplicationId(
      webmapid,
      portalurl,
      clientId
    )
  }

  /**
   * Uses the same nine-column layout and null handling as selectAll, filtered by applicationid.
   * The SQL has no LIMIT, so all rows stored for that id are returned.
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
   * webmapId may be null. GetWebMapConfigQuery then matches rows whose webmapid is NULL, rather
   * than matching nothing.
   */
  public fun <T : Any> getWebMapConfig(
    appId: String,
    webmapId: String?,
    mapper: (
      applicationid: String,
      lastmodified: Long?,
      webmapdefaultextent: String?,
      webmapenabled: Long?,
      webmapid: String?,
      portalurl: String?,
      clientId: String?,
      title: String?,
      thumbnail: String?,
    ) -> T,
  ): Query<T> = GetWebMapConfigQuery(appId, webmapId) { cursor ->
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

  public fun getWebMapConfig(appId: String, webmapId: String?): Query<Application_WebMapConfig> =
      getWebMapConfig(appId, webmapId) { applicationid, lastmodified, webmapdefaultextent,
      webmapenabled, webmapid, portalurl, clientId, title, thumbnail ->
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
   * A plain INSERT, so a row that breaks a table constraint makes the driver call fail. Listeners
   * are notified only after execute returns, so a failed insert triggers no re-query. The result
   * wraps the value the driver reports for the statement.
   */
  public fun insertInto(Application_WebMapConfig: Application_WebMapConfig): QueryResult<Long> {
    val result = driver.execute(2082117567,
        """INSERT INTO Application_WebMapConfig(applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl, clientId, title, thumbnail) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        9) {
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
    // Emits the table name used by every addListener call in this class. That is how reads created
    // earlier learn that their data changed.
    notifyQueries(2082117567) { emit ->
      emit("Application_WebMapConfig")
    }
    return result
  }

  /**
   * INSERT OR REPLACE: on a uniqueness conflict, SQLite deletes the conflicting row and inserts
   * this one. All nine columns are written, so nothing from the old row survives.
   */
  public fun insertOrReplace(Application_WebMapConfig: Application_WebMapConfig): QueryResult<Long>
      {
    val result = driver.execute(-38717102,
        """INSERT OR REPLACE INTO Application_WebMapConfig(applicationid, lastmodified, webmapdefaultextent, webmapenabled, webmapid, portalurl, clientId, title, thumbnail) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        9) {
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
    // The SQL text depends on webmapId, so no statement identifier is passed (null) and the driver
    // does not reuse one prepared form for both variants. With "=", a NULL argument would never
    // match because NULL = NULL is not true in SQL. For example, webmapId = null gives "webmapid
    // IS ?" bound to NULL, which updates only the NULL-webmapid rows of appId.
    val result = driver.execute(null,
        """
        |UPDATE Application_WebMapConfig
        |SET title = ?, thumbnail = ?
        |WHERE applicationid = ? AND webmapid ${ if (webmapId == null) "IS" else "=" } ?
        """.trimMargin(), 4) {
          // Bind indexes follow the ? order in the SQL: title, thumbnail, appId, webmapId.
          bindString(0, title)
          bindString(1, thumbnail)
          bindString(2, appId)
          bindString(3, webmapId)
        }
    // This identifier differs from the null passed to execute. Listeners, however, key on the
    // emitted table name.
    notifyQueries(-1949591850) { emit ->
      emit("Application_WebMapConfig")
    }
    return result
  }

  /**
   * Has no applicationid filter, so the title and thumbnail change on every row with this
   * webmapid, across all applications. A null webmapId uses IS and targets every NULL-webmapid
   * row.
   */
  public fun updateWebmapTitleAndThumbnailByWebmapId(
    title: String?,
    thumbnail: String?,
    webmapId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(null,
        """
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

  public fun updateWebMapEnabledByClientId(webmapenabled: Long?, clientId: String?): QueryResult<Long>
      {
    // Passing null for webmapenabled writes NULL. A null clientId switches the filter to IS, so
    // every row without a clientId is updated.
    val result = driver.execute(null,
        """
        |UPDATE Application_WebMapConfig 
        |SET webmapenabled = ?
        |WHERE clientId ${ if (clientId == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
          bindLong(0, webmapenabled)
          bindString(1, clientId)
        }
    notifyQueries(-1493472889) { emit ->
      emit("Application_WebMapConfig")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Takes no parameters, so the count is 0 and no binder lambda is given.
    val result = driver.execute(924196912, """DELETE FROM Application_WebMapConfig""", 0)
    notifyQueries(924196912) { emit ->
      emit("Application_WebMapConfig")
    }
    return result
  }

  /**
   * Removes every row for appId, whatever its webmapid, and notifies listeners even when no row
   * matched.
   */
  public fun deleteByApplicationId(appId: String): QueryResult<Long> {
    val result = driver.execute(-2052691069,
        """
        |DELETE FROM Application_WebMapConfig
        |WHERE applicationid = ?
        """.trimMargin(), 1) {
          bindString(0, appId)
        }
    notifyQueries(-2052691069) { emit ->
      emit("Application_WebMapConfig")
    }
    return result
  }

  /**
   * An inner class so it can reach the outer driver. It keeps appId so each execution, including
   * re-runs after a notification, binds the same value.
   */
  private inner class FindApplicationWebMapConfigForApplicationIdQuery<out T : Any>(
    public val appId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the table name that the write methods emit. That is the link that makes this
     * query re-run after inserts, updates and deletes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Application_WebMapConfig", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application_WebMapConfig", listener = listener)
    }

    /**
     * The alias awmc does not change the column order, which matches selectAll. The mapper in
     * findApplicationWebMapConfigForApplicationId therefore reads the same indexes 0 to 8.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1890868829,
        """
        |SELECT awmc.applicationid, awmc.lastmodified, awmc.webmapdefaultextent, awmc.webmapenabled, awmc.webmapid, awmc.portalurl, awmc.clientId, awmc.title, awmc.thumbnail
        |FROM Application_WebMapConfig awmc
        |WHERE applicationid = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, appId)
    }

    override fun toString(): String = "Application_WebMapConfig.sq:findApplicationWebMapConfigForApplicationId"
  }

  private inner class GetWebMapConfigQuery<out T : Any>(
    public val appId: String,
    public val webmapId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application_WebMapConfig", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application_WebMapConfig", listener = listener)
    }

    /**
     * The SQL is rebuilt on each execution from the stored webmapId, so no identifier is passed. A
     * null webmapId turns the filter into IS, bound to NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
            |SELECT Application_WebMapConfig.applicationid, Application_WebMapConfig.lastmodified, Application_WebMapConfig.webmapdefaultextent, Application_WebMapConfig.webmapenabled, Application_WebMapConfig.webmapid, Application_WebMapConfig.portalurl, Application_WebMapConfig.clientId, Application_WebMapConfig.title, Application_WebMapConfig.thumbnail
            |FROM Application_WebMapConfig
            |WHERE applicationid = ? AND webmapid ${ if (webmapId == null) "IS" else "=" } ?
        """.trimMargin(), mapper, 2) {
          // Index 0 binds appId and index 1 binds webmapId, matching the two ? placeholders. Two
          // parameters are declared to the driver.
          bindString(0, appId)
          bindString(1, webmapId)
        }

    override fun toString(): String = "Application_WebMapConfig.sq:getWebMapConfig"
  }

  /**
   * Holds applicationid for binding, and listens on the same table name as the other inner query
   * classes.
   */
  private inner class SelectDistinctWebmapIdsByApplicationIdQuery<out T : Any>(
    public val applicationid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Application_WebMapConfig", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Application_WebMapConfig", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(111072130,
        """
        |SELECT DISTINCT webmapid, portalurl, clientId
        |FROM Application_WebMapConfig
        |WHERE applicationid = ?
        """.trimMargin(), mapper, 1) {
      // A single parameter, so index 0. The distinct set is computed only among rows of this
      // applicationid.
      bindString(0, applicationid)
    }

    override fun toString(): String = "Application_WebMapConfig.sq:selectDistinctWebmapIdsByApplicationId"
  }
}
