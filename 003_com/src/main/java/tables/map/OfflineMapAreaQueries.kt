/*
 * Builds the typed reads and writes for the OfflineMapArea table on top of a SqlDriver. Each read
 * has a generic form taking a mapper of the eight columns and a convenience form that builds
 * OfflineMapArea rows. The generic forms return Query objects that listen on the "OfflineMapArea"
 * table. Every write runs one statement and then calls notifyQueries with that table name, so live
 * queries built here re-run after the change.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class OfflineMapAreaQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 7 in the SELECT's order, so the list, the cursor indexes and
   * the mapper parameters must change together. The !! on _id and downloaded throws if either
   * column comes back null.
   */
  fun <T : Any> selectAll(mapper: (
    _id: String,
    dateUpdated: Long?,
    displayName: String?,
    portalItemId: String?,
    size: Long?,
    webMapId: String?,
    downloaded: Boolean,
    thumbnail: String?,
  ) -> T): Query<T> = Query(-2_135_834_518, arrayOf("OfflineMapArea"), driver, "OfflineMapArea.sq",
      "selectAll", """
  |SELECT OfflineMapArea._id, OfflineMapArea.dateUpdated, OfflineMapArea.displayName, OfflineMapArea.portalItemId, OfflineMapArea.size, OfflineMapArea.webMapId, OfflineMapArea.downloaded, OfflineMapArea.thumbnail
  |FROM OfflineMapArea
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * Passes the OfflineMapArea constructor as the mapper, so each result row becomes one
   * OfflineMapArea with fields in column order.
   */
  fun selectAll(): Query<OfflineMapArea> = selectAll { _id, dateUpdated, displayName, portalItemId,
      size, webMapId, downloaded, thumbnail ->
    OfflineMapArea(
      _id,
      dateUpdated,
      displayName,
      portalItemId,
      size,
      webMapId,
      downloaded,
      thumbnail
    )
  }

  /**
   * The row lookup is deferred to FindByIdQuery and runs each time the query is executed. An id
   * with no matching row gives an empty result rather than an error.
   */
  fun <T : Any> findById(_id: String, mapper: (
    _id: String,
    dateUpdated: Long?,
    displayName: String?,
    portalItemId: String?,
    size: Long?,
    webMapId: String?,
    downloaded: Boolean,
    thumbnail: String?,
  ) -> T): Query<T> = FindByIdQuery(_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * Named _id_ inside the lambda so it does not shadow the outer _id argument.
   */
  fun findById(_id: String): Query<OfflineMapArea> = findById(_id) { _id_, dateUpdated,
      displayName, portalItemId, size, webMapId, downloaded, thumbnail ->
    OfflineMapArea(
      _id_,
      dateUpdated,
      displayName,
      portalItemId,
      size,
      webMapId,
      downloaded,
      thumbnail
    )
  }

  /**
   * webMapId may be null. SelectAllByWebMapIdQuery changes the comparison operator for that case
   * so that null still finds rows.
   */
  fun <T : Any> selectAllByWebMapId(webMapId: String?, mapper: (
    _id: String,
    dateUpdated: Long?,
    displayName: String?,
    portalItemId: String?,
    size: Long?,
    webMapId: String?,
    downloaded: Boolean,
    thumbnail: String?,
  ) -> T): Query<T> = SelectAllByWebMapIdQuery(webMapId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getBoolean(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * Named webMapId_ in the lambda to keep it apart from the outer filter argument of the same
   * name.
   */
  fun selectAllByWebMapId(webMapId: String?): Query<OfflineMapArea> =
      selectAllByWebMapId(webMapId) { _id, dateUpdated, displayName, portalItemId, size, webMapId_,
      downloaded, thumbnail ->
    OfflineMapArea(
      _id,
      dateUpdated,
      displayName,
      portalItemId,
      size,
      webMapId_,
      downloaded,
      thumbnail
    )
  }

  /**
   * Bind indexes start at 0 and follow the column list in the INSERT. The returned QueryResult
   * carries the driver's count of affected rows.
   */
  fun insertInto(OfflineMapArea: OfflineMapArea): QueryResult<Long> =
      driver.execute(836_001_780,
      """
  |INSERT INTO OfflineMapArea(_id, dateUpdated, displayName, portalItemId, size, webMapId, downloaded, thumbnail)
  |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 8) {
    // Nullable fields such as dateUpdated and thumbnail are bound as SQL NULL when they are null.
    bindString(0, OfflineMapArea._id)
    bindLong(1, OfflineMapArea.dateUpdated)
    bindString(2, OfflineMapArea.displayName)
    bindString(3, OfflineMapArea.portalItemId)
    bindLong(4, OfflineMapArea.size)
    bindString(5, OfflineMapArea.webMapId)
    bindBoolean(6, OfflineMapArea.downloaded)
    bindString(7, OfflineMapArea.thumbnail)
  }.also { notifyQueries(836_001_780) { emit -> emit("OfflineMapArea") } }

  /**
   * Removes every row with no WHERE clause. Listeners on the table are still notified if the table
   * was already empty.
   */
  fun deleteAll(): QueryResult<Long> = driver.execute(-778_568_357, """DELETE FROM OfflineMapArea""",
      0).also { notifyQueries(-778_568_357) { emit -> emit("OfflineMapArea") } }

  /**
   * INSERT OR REPLACE lets SQLite delete any row that clashes on a uniqueness constraint and then
   * insert this one. Unlike insertInto, the driver's result is dropped and the method returns
   * Unit.
   */
  public fun updateOfflineMapArea(OfflineMapArea: OfflineMapArea): Unit {
    driver.execute(356924234, """
        |INSERT OR REPLACE INTO OfflineMapArea(_id, dateUpdated, displayName, portalItemId, size, webMapId, downloaded, thumbnail)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, OfflineMapArea._id)
          bindLong(1, OfflineMapArea.dateUpdated)
          bindString(2, OfflineMapArea.displayName)
          bindString(3, OfflineMapArea.portalItemId)
          bindLong(4, OfflineMapArea.size)
          bindString(5, OfflineMapArea.webMapId)
          bindBoolean(6, OfflineMapArea.downloaded)
          bindString(7, OfflineMapArea.thumbnail)
        }
    // Runs after execute returns, so listeners re-query against the updated table.
    notifyQueries(356924234) { emit ->
      emit("OfflineMapArea")
    }
  }

  /**
   * Writes five columns for the row with the given _id and leaves size and thumbnail as they are;
   * those have their own update methods. If no row has that _id, nothing changes and the result
   * count is 0.
   */
  fun updateOfflineMapAreaById(
    dateUpdated: Long?,
    displayName: String?,
    portalItemId: String?,
    webMapId: String?,
    downloaded: Boolean,
    _id: String,
  ): QueryResult<Long> = driver.execute(1_172_526_652, """
      |UPDATE OfflineMapArea SET
      |    dateUpdated = ?,
      |    displayName = ?,
      |    portalItemId = ?,
      |    webMapId = ?,
      |    downloaded = ?
      |WHERE _id = ?
      """.trimMargin(), 6) {
    bindLong(0, dateUpdated)
    bindString(1, displayName)
    bindString(2, portalItemId)
    bindString(3, webMapId)
    bindBoolean(4, downloaded)
    // _id is bound last because its ? comes after the SET placeholders in the SQL text.
    bindString(5, _id)
  }.also { notifyQueries(1_172_526_652) { emit -> emit("OfflineMapArea") } }

  /**
   * Changes only the thumbnail column. Passing null clears it.
   */
  fun updateOfflineMapAreaThumbnail(thumbnail: String?, _id: String): QueryResult<Long> =
      driver.execute(-897_103_678,
      """
  |UPDATE OfflineMapArea SET
  |    thumbnail = ?
  |WHERE _id = ?
  """.trimMargin(), 2) {
    bindString(0, thumbnail)
    bindString(1, _id)
  }.also { notifyQueries(-897_103_678) { emit -> emit("OfflineMapArea") } }

  /**
   * Changes only the size column, which the five-column update by id never touches.
   */
  fun updateOfflineMapAreaFileSize(size: Long?, _id: String): QueryResult<Long> =
      driver.execute(-391_782_137,
      """
  |UPDATE OfflineMapArea SET
  |    size = ?
  |WHERE _id = ?
  """.trimMargin(), 2) {
    bindLong(0, size)
    bindString(1, _id)
  }.also { notifyQueries(-391_782_137) { emit -> emit("OfflineMapArea") } }

  /**
   * Keeps _id so the query can bind it again each time it runs, including re-runs triggered by
   * table notifications.
   */
  private inner class FindByIdQuery<out T : Any>(
    public val _id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener on the whole table, so any write here that emits "OfflineMapArea"
     * invalidates this query, even one to another id.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OfflineMapArea", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OfflineMapArea", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-693_265_626,
        """
        |SELECT OfflineMapArea._id, OfflineMapArea.dateUpdated, OfflineMapArea.displayName, OfflineMapArea.portalItemId, OfflineMapArea.size, OfflineMapArea.webMapId, OfflineMapArea.downloaded, OfflineMapArea.thumbnail
        |FROM OfflineMapArea
        |WHERE _id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, _id)
    }

    override fun toString(): String = "OfflineMapArea.sq:findById"
  }

  private inner class SelectAllByWebMapIdQuery<out T : Any>(
    public val webMapId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OfflineMapArea", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OfflineMapArea", listener = listener)
    }

    /**
     * The identifier is null because the SQL text has two forms. With no identifier, the driver
     * does not cache a prepared statement under one id for both texts.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT OfflineMapArea._id, OfflineMapArea.dateUpdated, OfflineMapArea.displayName, OfflineMapArea.portalItemId, OfflineMapArea.size, OfflineMapArea.webMapId, OfflineMapArea.downloaded, OfflineMapArea.thumbnail
        |FROM OfflineMapArea
        |WHERE webMapId ${ if (webMapId == null) "IS" else "=" } ?
        """.trimMargin(), mapper, 1) {
      // For webMapId = null the text reads WHERE webMapId IS ? with NULL bound, which matches rows
      // whose webMapId is NULL. The = form would match no rows, since NULL = NULL is not true in
      // SQL. For "abc" the text uses = and matches only "abc".
      bindString(0, webMapId)
    }

    override fun toString(): String = "OfflineMapArea.sq:selectAllByWebMapId"
  }
}
