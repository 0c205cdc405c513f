/*
 * Reads and writes the MapService table through an SQLDelight SqlDriver, mapping each row's eleven
 * columns, by position, onto MapService or onto a caller-supplied mapper. Each select comes in two
 * forms: a generic one taking the mapper, and an overload that passes the MapService constructor
 * as that mapper. Selects return Query objects that run their SQL when executed. Every write ends
 * with notifyQueries emitting "MapService", so listeners registered on that table are told to
 * re-run.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class MapServiceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index, so the mapper's parameter order must match the column order that
   * SELECT * returns. The leading number is the statement identifier the driver can use to reuse
   * the prepared statement.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    version: Long?,
    active: Boolean?,
    description: String?,
    resturl: String?,
    mobileurl: String?,
    username: String?,
    password: String?,
    relatedservice: String?,
    is_secured: Long?,
    is_idp_enabled: Long?,
  ) -> T): Query<T> = Query(-1794690377, arrayOf("MapService"), driver, "MapService.sq", "selectAll", "SELECT *\nFROM MapService") {
      // _id is read with !!, so a row whose _id is NULL throws a NullPointerException instead of
      // being mapped.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getBoolean(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * Runs the same query as the generic form and only supplies the MapService constructor as the
   * mapper.
   */
  public fun selectAll(): Query<MapService> = selectAll { _id, version, active, description,
      resturl, mobileurl, username, password, relatedservice, is_secured, is_idp_enabled ->
    MapService(
      _id,
      version,
      active,
      description,
      resturl,
      mobileurl,
      username,
      password,
      relatedservice,
      is_secured,
      is_idp_enabled
    )
  }

  /**
   * Uses SelectByIdsQuery rather than a plain Query because the SQL text depends on how many ids
   * are passed.
   */
  public fun <T : Any> selectByIds(_id: Collection<String>, mapper: (
    _id: String,
    version: Long?,
    active: Boolean?,
    description: String?,
    resturl: String?,
    mobileurl: String?,
    username: String?,
    password: String?,
    relatedservice: String?,
    is_secured: Long?,
    is_idp_enabled: Long?,
  ) -> T): Query<T> = SelectByIdsQuery(_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getBoolean(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * The lambda names its first parameter _id_ so it does not shadow the collection parameter _id.
   */
  public fun selectByIds(_id: Collection<String>): Query<MapService> = selectByIds(_id) { _id_,
      version, active, description, resturl, mobileurl, username, password, relatedservice,
      is_secured, is_idp_enabled ->
    MapService(
      _id_,
      version,
      active,
      description,
      resturl,
      mobileurl,
      username,
      password,
      relatedservice,
      is_secured,
      is_idp_enabled
    )
  }

  /**
   * Matches only rows whose resturl IS NULL, such as rows added by insertShallowMapServiceInto if
   * the schema gives resturl no default.
   */
  public fun <T : Any> selectShallowMapServices(mapper: (
    _id: String,
    version: Long?,
    active: Boolean?,
    description: String?,
    resturl: String?,
    mobileurl: String?,
    username: String?,
    password: String?,
    relatedservice: String?,
    is_secured: Long?,
    is_idp_enabled: Long?,
  ) -> T): Query<T> = Query(875382608, arrayOf("MapService"), driver, "MapService.sq", "selectShallowMapServices", "SELECT *\nFROM MapService WHERE resturl IS NULL") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getBoolean(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun selectShallowMapServices(): Query<MapService> = selectShallowMapServices { _id,
      version, active, description, resturl, mobileurl, username, password, relatedservice,
      is_secured, is_idp_enabled ->
    MapService(
      _id,
      version,
      active,
      description,
      resturl,
      mobileurl,
      username,
      password,
      relatedservice,
      is_secured,
      is_idp_enabled
    )
  }

  /**
   * Binds only _id, so every other column takes the table's default value.
   */
  public fun insertShallowMapServiceInto(MapService: MapService) {
    driver.execute(-1430280986, """
    |INSERT INTO MapService(_id)
    |VALUES (?)
    """.trimMargin(), 1) {
      bindString(0, MapService._id)
    }
    notifyQueries(-1430280986) { emit ->
      emit("MapService")
    }
  }

  /**
   * Bind indices are zero-based and follow the column list, so index 7 binds password into the
   * eighth column. A null Kotlin field binds SQL NULL.
   */
  public fun insertInto(MapService: MapService) {
    driver.execute(-1473431737, """
    |INSERT INTO MapService(_id, version, active, description, resturl, mobileurl, username, password, relatedservice, is_secured, is_idp_enabled)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 11) {
      bindString(0, MapService._id)
      bindLong(1, MapService.version)
      bindBoolean(2, MapService.active)
      bindString(3, MapService.description)
      bindString(4, MapService.resturl)
      bindString(5, MapService.mobileurl)
      bindString(6, MapService.username)
      bindString(7, MapService.password)
      bindString(8, MapService.relatedservice)
      bindLong(9, MapService.is_secured)
      bindLong(10, MapService.is_idp_enabled)
    }
    notifyQueries(-1473431737) { emit ->
      emit("MapService")
    }
  }

  /**
   * Removes every row. It still notifies listeners, so their queries re-run and come back empty.
   */
  public fun deleteAll() {
    driver.execute(-437424216, """DELETE FROM MapService""", 0)
    notifyQueries(-437424216) { emit ->
      emit("MapService")
    }
  }

  /**
   * Holds the id collection so that execute can size the IN list and bind each id when the query
   * runs.
   */
  private inner class SelectByIdsQuery<out T : Any>(
    public val _id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any write that emits "MapService" reaches them.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MapService", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MapService", listener = listener)
    }

    /**
     * The identifier is null because the statement text varies with the id count and so is not
     * cached. For example, three ids give "IN (?, ?, ?)", bound at indices 0, 1 and 2 in the
     * collection's iteration order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """SELECT * FROM MapService WHERE _id IN ${createArguments(count = _id.size)}""", mapper, _id.size) {
      _id.forEachIndexed { index, _id_ ->
        bindString(index, _id_)
      }
    }

    override fun toString(): String = "MapService.sq:selectByIds"
  }
}
