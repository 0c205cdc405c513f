/*
 * Reads and writes rows of the MapLayerSelection table through a SqlDriver, either handing each
 * row to a caller-supplied lambda or building MapLayerSelection objects. Each select comes in two
 * forms: a generic one that reads sixteen cursor columns by position and passes them to the
 * mapper, and a plain one that forwards a lambda calling the MapLayerSelection constructor.
 * Selects return Query objects that run their SQL when executed and subscribe to change notices
 * keyed on the table name. The two writes, insertInto and deleteByMapLayerId, run their statement
 * first and then notify listeners of that same name, so live queries over MapLayerSelection re-run
 * after each change.
 */
package tables.map

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Takes the driver in its constructor and hands it to TransacterImpl, whose driver property every
 * method here uses; the class holds no other state.
 */
@StabilityInferred(parameters = 0)
class MapLayerSelectionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Removes every row whose maplayer_id equals the argument; a value that matches no row deletes
   * nothing and still returns normally.
   */
  public fun deleteByMapLayerId(maplayer_id: String): QueryResult<Long> {
    // trimMargin strips the leading | markers, so the driver receives plain SQL text.
    val result = driver.execute(-80727120, """
        |DELETE FROM MapLayerSelection
        |WHERE maplayer_id = ?
        """.trimMargin(), 1) {
          // Index 0 fills the single placeholder, which is why the parameter count passed to
          // execute is 1.
          bindString(0, maplayer_id)
        }
    // Runs after the delete so listeners on MapLayerSelection, including the Query objects built
    // below, are told to refresh; it notifies even when no row was removed.
    notifyQueries(-80727120) { emit->
      emit("MapLayerSelection")
        }
    return result
  }

  /**
   * Builds a Query over every row, active or not. The cursor lambda reads columns by index in
   * SELECT order, 0 being id and 15 popupinfojson. Columns typed non-null in the mapper use !!, so
   * a SQL NULL there throws NullPointerException; description, layerdefinitionjson, opacity,
   * extentjson and popupinfojson pass through as null.
   */
  public fun <T: Any> selectAll(mapper: (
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
  ) -> T): Query<T> = Query(-1628659737,
      arrayOf("MapLayerSelection"), driver, "MapLayerSelection.sq", "selectAll", """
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
   * Passes each of the sixteen values, in order, straight into the MapLayerSelection constructor.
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
   * Same column mapping as selectAll, but the WHERE clause keeps only rows whose active column
   * equals 1; any other value, such as 0 or 2, is left out.
   */
  public fun <T: Any> selectAllActive(mapper: (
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
  ) -> T): Query<T> = Query(-317898291,
      arrayOf("MapLayerSelection"), driver, "MapLayerSelection.sq", "selectAllActive", """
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
   * Builds MapLayerSelection objects from the active-only query.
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
   * Returns rows whose application_id column equals moduleId and whose active is 1; the bound
   * column is application_id, not a column named after modules. It uses the inner
   * SelectByModuleIdQuery class because this SQL needs a bound argument.
   */
  public fun <T: Any> selectByModuleId(moduleId: String, mapper: (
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

  /**
   * Wraps the filtered rows into MapLayerSelection objects.
   */
  public fun selectByModuleId(moduleId: String): Query<MapLayerSelection> =
      selectByModuleId(moduleId) { id, active, version, description, application_id,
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
   * Matches rows whose application_id is any value in the collection, still limited to active = 1.
   * For a collection of "a" and "b" the SQL gets two placeholders and both strings are bound; a
   * repeated string only repeats a placeholder and cannot duplicate rows, since IN tests
   * membership.
   */
  public fun <T: Any> selectByModuleIds(application_id: Collection<String>, mapper: (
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

  /**
   * Inside the lambda, the parameter application_id shadows the collection argument, so there it
   * means the row's column value.
   */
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
   * Inserts one row from the given object; the column list and the sixteen placeholders follow the
   * same order as bind indices 0 to 15 below.
   */
  public fun insertInto(MapLayerSelection: MapLayerSelection): QueryResult<Long> {
    val result = driver.execute(-621449193, """
        |INSERT INTO MapLayerSelection(id, active, version, description, application_id, maplayer_id, selected, searchable, searchselected, recordertype, downloadinterval, childasset, layerdefinitionjson, opacity, extentjson, popupinfojson)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          bindString(0, MapLayerSelection.id)
          bindLong(1, MapLayerSelection.active)
          bindLong(2, MapLayerSelection.version)
          // A null description is bound as SQL NULL; the same holds for the nullable fields at
          // indices 12 through 15.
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
          // opacity is a nullable Double, read back in the selects with getDouble(13).
          bindDouble(13, MapLayerSelection.opacity)
          bindString(14, MapLayerSelection.extentjson)
          bindString(15, MapLayerSelection.popupinfojson)
        }
    // Fires after the insert so every query listening on MapLayerSelection re-executes and sees
    // the new row.
    notifyQueries(-621449193) { emit->
      emit("MapLayerSelection")
        }
    return result
  }

  /**
   * Query for a single application id. It registers listeners under the MapLayerSelection table
   * name, so notifyQueries from insertInto or deleteByMapLayerId reaches it.
   */
  private inner class SelectByModuleIdQuery<out T: Any>(
    public val moduleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayerSelection", listener = listener)
    }

    /**
     * Must use the same table name as addListener so that the listener registered there is the one
     * removed.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayerSelection", listener = listener)
    }

    /**
     * Runs the SQL again on each execute and binds moduleId afresh each time; the mapper turns the
     * cursor into a QueryResult.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(524045592, "SELECT MapLayerSelection.id, MapLayerSelection.active, MapLayerSelection.version, MapLayerSelection.description, MapLayerSelection.application_id, MapLayerSelection.maplayer_id, MapLayerSelection.selected, MapLayerSelection.searchable, MapLayerSelection.searchselected, MapLayerSelection.recordertype, MapLayerSelection.downloadinterval, MapLayerSelection.childasset, MapLayerSelection.layerdefinitionjson, MapLayerSelection.opacity, MapLayerSelection.extentjson, MapLayerSelection.popupinfojson FROM MapLayerSelection WHERE application_id = ? AND active == 1", mapper, 1) {
      bindString(0, moduleId)
    }

    /**
     * The label follows the file-and-name pair given to the Query objects of selectAll and
     * selectAllActive.
     */
    override fun toString(): String = "MapLayerSelection.sq:selectByModuleId"
  }

  /**
   * Like SelectByModuleIdQuery, but it holds a collection, so the number of placeholders depends
   * on the collection's size at execute time.
   */
  private inner class SelectByModuleIdsQuery<out T: Any>(
    public val application_id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MapLayerSelection", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapLayerSelection", listener = listener)
    }

    /**
     * Passes null rather than a fixed identifier because the SQL text is rebuilt with
     * createArguments(application_id.size) and so varies with the collection's size; that same
     * size is given as the parameter count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT MapLayerSelection.id, MapLayerSelection.active, MapLayerSelection.version, MapLayerSelection.description, MapLayerSelection.application_id, MapLayerSelection.maplayer_id, MapLayerSelection.selected, MapLayerSelection.searchable, MapLayerSelection.searchselected, MapLayerSelection.recordertype, MapLayerSelection.downloadinterval, MapLayerSelection.childasset, MapLayerSelection.layerdefinitionjson, MapLayerSelection.opacity, MapLayerSelection.extentjson, MapLayerSelection.popupinfojson FROM MapLayerSelection
    |WHERE application_id IN ${createArguments(application_id.size)} AND active == 1
    """.trimMargin(), mapper, application_id.size) {
      // One placeholder per id, bound in collection order
      var _argIndex = 0
      // The loop variable shadows the collection property; _argIndex starts at 0 and rises by one
      // per element, so the third string goes to index 2. An empty collection binds nothing.
      application_id.forEach { application_id ->
        bindString(_argIndex++, application_id)
      }
    }

    /**
     * Label used when the query is printed.
     */
    override fun toString(): String = "MapLayerSelection.sq:selectByModuleIds"
  }
}
