/*
 * Reads and writes rows of the MapLayerSelection SQLite table through a SqlDriver, in
 * SQLDelight-style query code. Each read comes in two forms: a generic one that passes the sixteen
 * columns of each cursor row to a caller-supplied mapper, and one that builds MapLayerSelection
 * objects through that generic form. Reads return Query objects that run only when executed, and
 * they listen on the table name. deleteByMapLayerId and insertInto notify that name after they
 * execute, so live queries on the table re-run. The two reads that take arguments use private
 * inner Query subclasses to bind them.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction handling and notifyQueries from TransacterImpl; the driver given here is
 * shared by every query and statement below.
 */
public class MapLayerSelectionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps each row by column position, so the SELECT list order must match cursor indexes 0 to 15.
   * Columns read with !! are expected to be non-null, and a NULL in, say, id or recordertype
   * throws when the row is mapped. Only description, layerdefinitionjson, opacity, extentjson and
   * popupinfojson may come back null.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    active: Long,
    version: Long,
    description: String?,
    application_id: String,
    maplayer_id: String,
    selected: Long,
    searchable: Long,
    searchselected: Long,
    recordertype: String,
    downloadinterval: Long,
    childasset: Long,
    layerdefinitionjson: String?,
    opacity: Double?,
    extentjson: String?,
    popupinfojson: String?,
  ) -> T): Query<T> = Query(-1628659737, arrayOf("MapLayerSelection"), driver, "MapLayerSelection.sq",
      "selectAll",
      """
  |SELECT MapLayerSelection.id, MapLayerSelection.active, MapLayerSelection.version, MapLayerSelection.description, MapLayerSelection.application_id, MapLayerSelection.maplayer_id, MapLayerSelection.selected, MapLayerSelection.searchable, MapLayerSelection.searchselected, MapLayerSelection.recordertype, MapLayerSelection.downloadinterval, MapLayerSelection.childasset, MapLayerSelection.layerdefinitionjson, MapLayerSelection.opacity, MapLayerSelection.extentjson, MapLayerSelection.popupinfojson
  |FROM MapLayerSelection
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getDouble(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * Same rows as the generic selectAll; the sixteen values go straight into the MapLayerSelection
   * constructor in column order.
   */
  public fun selectAll(): Query<MapLayerSelection> = selectAll { id, active, version, description,
      application_id, maplayer_id, selected, searchable, searchselected, recordertype,
      downloadinterval, childasset, layerdefinitionjson, opacity, extentjson, popupinfojson ->
    MapLayerSelection(
      id,
      active,
      version,
      description,
      application_id,
      maplayer_id,
      selected,
      searchable,
      searchselected,
      recordertype,
      downloadinterval,
      childasset,
      layerdefinitionjson,
      opacity,
      extentjson,
      popupinfojson
    )
  }

  /**
   * Same column mapping as selectAll, but keeps only rows whose active value is exactly 1. A row
   * with active 0, or any other number, is left out.
   */
  public fun <T : Any> selectAllActive(mapper: (
    id: String,
    active: Long,
    version: Long,
    description: String?,
    application_id: String,
    maplayer_id: String,
    selected: Long,
    searchable: Long,
    searchselected: Long,
    recordertype: String,
    downloadinterval: Long,
    childasset: Long,
    layerdefinitionjson: String?,
    opacity: Double?,
    extentjson: String?,
    popupinfojson: String?,
  ) -> T): Query<T> = Query(-317898291, arrayOf("MapLayerSelection"), driver, "MapLayerSelection.sq",
      "selectAllActive",
      """
  |SELECT MapLayerSelection.id, MapLayerSelection.active, MapLayerSelection.version, MapLayerSelection.description, MapLayerSelection.application_id, MapLayerSelection.maplayer_id, MapLayerSelection.selected, MapLayerSelection.searchable, MapLayerSelection.searchselected, MapLayerSelection.recordertype, MapLayerSelection.downloadinterval, MapLayerSelection.childasset, MapLayerSelection.layerdefinitionjson, MapLayerSelection.opacity, MapLayerSelection.extentjson, MapLayerSelection.popupinfojson
  |FROM MapLayerSelection
  |WHERE active = 1
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getDouble(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  /**
   * Builds MapLayerSelection objects from the rows of the generic selectAllActive.
   */
  public fun selectAllActive(): Query<MapLayerSelection> = selectAllActive { id, active, version,
      description, application_id, maplayer_id, selected, searchable, searchselected, recordertype,
      downloadinterval, childasset, layerdefinitionjson, opacity, extentjson, popupinfojson ->
    MapLayerSelection(
      id,
      active,
      version,
      description,
      application_id,
      maplayer_id,
      selected,
      searchable,
      searchselected,
      recordertype,
      downloadinterval,
      childasset,
      layerdefinitionjson,
      opacity,
      extentjson,
      popupinfojson
    )
  }

  /**
   * Matches moduleId against the application_id column and also requires active to be 1, as the
   * SQL in SelectByModuleIdQuery shows. Because a parameter must be bound, the query is built from
   * that inner class rather than from the plain Query factory.
   */
  public fun <T : Any> selectByModuleId(moduleId: String, mapper: (
    id: String,
    active: Long,
    version: Long,
    description: String?,
    application_id: String,
    maplayer_id: String,
    selected: Long,
    searchable: Long,
    searchselected: Long,
    recordertype: String,
    downloadinterval: Long,
    childasset: Long,
    layerdefinitionjson: String?,
    opacity: Double?,
    extentjson: String?,
    popupinfojson: String?,
  ) -> T): Query<T> = SelectByModuleIdQuery(moduleId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getDouble(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  public fun selectByModuleId(moduleId: String): Query<MapLayerSelection> =
      selectByModuleId(moduleId) { id, active, version, description, application_id, maplayer_id,
      selected, searchable, searchselected, recordertype, downloadinterval, childasset,
      layerdefinitionjson, opacity, extentjson, popupinfojson ->
    MapLayerSelection(
      id,
      active,
      version,
      description,
      application_id,
      maplayer_id,
      selected,
      searchable,
      searchselected,
      recordertype,
      downloadinterval,
      childasset,
      layerdefinitionjson,
      opacity,
      extentjson,
      popupinfojson
    )
  }

  /**
   * Returns active rows whose application_id is any of the given strings. A duplicate in the
   * collection only repeats a placeholder value and does not repeat rows, since IN tests
   * membership.
   */
  public fun <T : Any> selectByModuleIds(application_id: Collection<String>, mapper: (
    id: String,
    active: Long,
    version: Long,
    description: String?,
    application_id: String,
    maplayer_id: String,
    selected: Long,
    searchable: Long,
    searchselected: Long,
    recordertype: String,
    downloadinterval: Long,
    childasset: Long,
    layerdefinitionjson: String?,
    opacity: Double?,
    extentjson: String?,
    popupinfojson: String?,
  ) -> T): Query<T> = SelectByModuleIdsQuery(application_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getDouble(13),
      cursor.getString(14),
      cursor.getString(15)
    )
  }

  public fun selectByModuleIds(application_id: Collection<String>): Query<MapLayerSelection> =
      selectByModuleIds(application_id) { id, active, version, description, application_id,
      maplayer_id, selected, searchable, searchselected, recordertype, downloadinterval, childasset,
      layerdefinitionjson, opacity, extentjson, popupinfojson ->
    MapLayerSelection(
      id,
      active,
      version,
      description,
      application_id,
      maplayer_id,
      selected,
      searchable,
      searchselected,
      recordertype,
      downloadinterval,
      childasset,
      layerdefinitionjson,
      opacity,
      extentjson,
      popupinfojson
    )
  }

  /**
   * Deletes every row with the given maplayer_id, whatever its active value. It then notifies
   * listeners of the MapLayerSelection table so that queries such as selectAll re-run. The
   * notification is sent from also, after execute has returned.
   */
  public fun deleteByMapLayerId(maplayer_id: String): QueryResult<Long> =
      driver.execute(-80727120, """
  |DELETE FROM MapLayerSelection
  |WHERE maplayer_id = ?
  """.trimMargin(), 1) {
    // The only placeholder, at index 0, is the maplayer_id comparison.
    bindString(0, maplayer_id)
  }.also { notifyQueries(-80727120) { emit -> emit("MapLayerSelection") } }

  /**
   * Inserts one row built from all sixteen properties of the given object. Afterwards it notifies
   * listeners on the table in the same way as deleteByMapLayerId.
   */
  public fun insertInto(MapLayerSelection: MapLayerSelection): QueryResult<Long> =
      driver.execute(-621449193, """
  |INSERT INTO MapLayerSelection(id, active, version, description, application_id, maplayer_id, selected, searchable, searchselected, recordertype, downloadinterval, childasset, layerdefinitionjson, opacity, extentjson, popupinfojson)
  |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
  """.trimMargin(), 16) {
    // Indexes are zero-based and follow the column list of the INSERT, so index 0 is id and index
    // 15 is popupinfojson. Changing the column list means renumbering these binds.
    bindString(0, MapLayerSelection.id)
    bindLong(1, MapLayerSelection.active)
    bindLong(2, MapLayerSelection.version)
    bindString(3, MapLayerSelection.description)
    bindString(4, MapLayerSelection.application_id)
    bindString(5, MapLayerSelection.maplayer_id)
    bindLong(6, MapLayerSelection.selected)
    bindLong(7, MapLayerSelection.searchable)
    bindLong(8, MapLayerSelection.searchselected)
    bindString(9, MapLayerSelection.recordertype)
    bindLong(10, MapLayerSelection.downloadinterval)
    bindLong(11, MapLayerSelection.childasset)
    bindString(12, MapLayerSelection.layerdefinitionjson)
    // opacity is a nullable Double, so a null here stores SQL NULL, which the selects read back as
    // null through getDouble(13).
    bindDouble(13, MapLayerSelection.opacity)
    bindString(14, MapLayerSelection.extentjson)
    bindString(15, MapLayerSelection.popupinfojson)
  }.also { notifyQueries(-621449193) { emit -> emit("MapLayerSelection") } }

  /**
   * Query behind selectByModuleId. It keeps moduleId so that every execution binds it again, and
   * it is inner so it can use the enclosing class's driver.
   */
  private inner class SelectByModuleIdQuery<out T : Any>(
    public val moduleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the table name, so any notifyQueries call that emits MapLayerSelection tells
     * this listener to re-query; insertInto and deleteByMapLayerId both make such calls.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayerSelection", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayerSelection", listener = listener)
    }

    /**
     * The SQL text never changes, so it is passed with a fixed identifier. SelectByModuleIdsQuery
     * differs because its text depends on the argument count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(524045592,
            """SELECT MapLayerSelection.id, MapLayerSelection.active, MapLayerSelection.version, MapLayerSelection.description, MapLayerSelection.application_id, MapLayerSelection.maplayer_id, MapLayerSelection.selected, MapLayerSelection.searchable, MapLayerSelection.searchselected, MapLayerSelection.recordertype, MapLayerSelection.downloadinterval, MapLayerSelection.childasset, MapLayerSelection.layerdefinitionjson, MapLayerSelection.opacity, MapLayerSelection.extentjson, MapLayerSelection.popupinfojson FROM MapLayerSelection WHERE application_id = ? AND active == 1""",
            mapper, 1) {
      // This is the only placeholder: the application_id comparison, filled with moduleId.
      bindString(0, moduleId)
    }

    /**
     * Shows the source file and query name, for logs and debugging.
     */
    override fun toString(): String = "MapLayerSelection.sq:selectByModuleId"
  }

  /**
   * Query behind selectByModuleIds. It holds the collection and rebuilds the SQL on each execution
   * from the collection's current size.
   */
  private inner class SelectByModuleIdsQuery<out T : Any>(
    public val application_id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapLayerSelection", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapLayerSelection", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments gives one placeholder per element inside parentheses. For three ids the
      // clause becomes IN (?, ?, ?) and three values are bound.
      val application_idIndexes = createArguments(count = application_id.size)
      // Passes null as the identifier because the SQL text changes with the collection size, so
      // one fixed statement cannot serve every call. The parameter count given to the driver is
      // that same size.
      return driver.executeQuery(null,
          """
          |SELECT MapLayerSelection.id, MapLayerSelection.active, MapLayerSelection.version, MapLayerSelection.description, MapLayerSelection.application_id, MapLayerSelection.maplayer_id, MapLayerSelection.selected, MapLayerSelection.searchable, MapLayerSelection.searchselected, MapLayerSelection.recordertype, MapLayerSelection.downloadinterval, MapLayerSelection.childasset, MapLayerSelection.layerdefinitionjson, MapLayerSelection.opacity, MapLayerSelection.extentjson, MapLayerSelection.popupinfojson FROM MapLayerSelection
          |WHERE application_id IN $application_idIndexes AND active == 1
          """.trimMargin(), mapper, application_id.size) {
        // Binds in the collection's iteration order at indexes 0 to size minus 1, matching the
        // placeholders. An empty collection binds nothing.
        application_id.forEachIndexed { index, application_id_ ->
              bindString(index, application_id_)
          }
      }
    }

    override fun toString(): String = "MapLayerSelection.sq:selectByModuleIds"
  }
}
