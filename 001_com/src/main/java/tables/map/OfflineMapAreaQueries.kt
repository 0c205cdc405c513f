/*
 * Wraps SQLDelight access to the OfflineMapArea table. Two reads return Query objects that turn
 * cursor rows into values, either through a caller-supplied mapper or straight into
 * OfflineMapArea. Five writes run their statements directly on the driver. Every write then calls
 * notifyQueries with the table name "OfflineMapArea". The reads listen under that same name, so
 * live queries from selectAll or findById are told to re-run after any insert, delete or update.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class OfflineMapAreaQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position 0 to 7, so the table's column order must match the mapper's
   * parameter order. A NULL in _id or downloaded throws NullPointerException through !!, while the
   * other columns pass null on.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    dateUpdated: Long?,
    displayName: String?,
    portalItemId: String?,
    size: Long?,
    webMapId: String?,
    downloaded: Boolean,
    thumbnail: String?,
  ) -> T): Query<T> = Query(-2135834518, arrayOf("OfflineMapArea"), driver, "OfflineMapArea.sq",
      "selectAll", """
  |SELECT *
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
   * Builds one OfflineMapArea per row, passing the fields in the same order the mapper receives
   * them.
   */
  public fun selectAll(): Query<OfflineMapArea> = selectAll { _id, dateUpdated, displayName,
      portalItemId, size, webMapId, downloaded, thumbnail ->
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
   * Uses the same positional mapping and null rules as selectAll. The filtering by _id happens in
   * FindByIdQuery.
   */
  public fun <T : Any> findById(_id: String, mapper: (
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

  public fun findById(_id: String): Query<OfflineMapArea> = findById(_id) { _id_, dateUpdated,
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
   * This is a plain INSERT. If the schema makes _id unique, a row whose _id already exists makes
   * the driver throw instead of overwriting it. updateOfflineMapArea is the variant that replaces.
   */
  public fun insertInto(OfflineMapArea: OfflineMapArea): Unit {
    driver.execute(836001780, """
        |INSERT INTO OfflineMapArea(_id, dateUpdated, displayName, portalItemId, size, webMapId, downloaded, thumbnail)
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
    // Runs after the statement, so listeners on "OfflineMapArea" see the new row when they
    // re-query.
    notifyQueries(836001780) { emit ->
      emit("OfflineMapArea")
    }
  }

  /**
   * Takes no parameters. Listeners are notified even when the table was already empty.
   */
  public fun deleteAll(): Unit {
    driver.execute(-778568357, """DELETE FROM OfflineMapArea""", 0)
    notifyQueries(-778568357) { emit ->
      emit("OfflineMapArea")
    }
  }

  /**
   * INSERT OR REPLACE writes every column from the passed object, size and thumbnail included, so
   * null fields there clear the stored values.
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
    notifyQueries(356924234) { emit ->
      emit("OfflineMapArea")
    }
  }

  /**
   * Sets five columns and leaves size and thumbnail as stored. _id comes last because its
   * placeholder belongs to the WHERE clause, at bind index 5. An unknown _id changes no rows and
   * raises no error, but listeners are still notified.
   */
  public fun updateOfflineMapAreaById(
    dateUpdated: Long?,
    displayName: String?,
    portalItemId: String?,
    webMapId: String?,
    downloaded: Boolean,
    _id: String,
  ): Unit {
    driver.execute(1172526652, """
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
          bindString(5, _id)
        }
    notifyQueries(1172526652) { emit ->
      emit("OfflineMapArea")
    }
  }

  /**
   * Changes only thumbnail; passing null stores NULL.
   */
  public fun updateOfflineMapAreaThumbnail(thumbnail: String?, _id: String): Unit {
    driver.execute(-897103678, """
        |UPDATE OfflineMapArea SET
        |    thumbnail = ?
        |WHERE _id = ?
        """.trimMargin(), 2) {
          bindString(0, thumbnail)
          bindString(1, _id)
        }
    notifyQueries(-897103678) { emit ->
      emit("OfflineMapArea")
    }
  }

  /**
   * Changes only size; a null size stores NULL, which the reads return as a null size.
   */
  public fun updateOfflineMapAreaFileSize(size: Long?, _id: String): Unit {
    driver.execute(-391782137, """
        |UPDATE OfflineMapArea SET
        |    size = ?
        |WHERE _id = ?
        """.trimMargin(), 2) {
          bindLong(0, size)
          bindString(1, _id)
        }
    notifyQueries(-391782137) { emit ->
      emit("OfflineMapArea")
    }
  }

  /**
   * Listeners register by table name, not by row. A change to any OfflineMapArea row therefore
   * notifies a findById query, even if its own row is unchanged.
   */
  private inner class FindByIdQuery<out T : Any>(
    public val _id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OfflineMapArea", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OfflineMapArea", listener = listener)
    }

    /**
     * Binds _id on every execution, so each re-run after a notification looks up the id the query
     * was created with.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-693265626, """
    |SELECT *
    |FROM OfflineMapArea
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, _id)
    }

    override fun toString(): String = "OfflineMapArea.sq:findById"
  }
}
