/*
 * Reads and writes rows of the MapService table through a SqlDriver, with every statement run as
 * inline SQL. Each read exists in two forms: a generic one that hands the eleven columns, by
 * position, to a caller's mapper, and one that builds MapService objects from that mapper. Each
 * write calls notifyQueries with the "MapService" table, so queries that registered listeners on
 * that table are told to re-run. Transactions come from the inherited TransacterImpl, and the
 * notifications go through its notifyQueries.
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
   * Cursor indexes 0 to 10 follow the SELECT column order, so a column added to the SQL must be
   * read at the same position; _id is asserted non-null with !!, so a row with a null _id throws
   * while being mapped.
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
  ) -> T): Query<T> = Query(-1794690377, arrayOf("MapService"), driver, "MapService.sq",
      "selectAll", """
  |SELECT MapService._id, MapService.version, MapService.active, MapService.description, MapService.resturl, MapService.mobileurl, MapService.username, MapService.password, MapService.relatedservice, MapService.is_secured, MapService.is_idp_enabled
  |FROM MapService
  """.trimMargin()) { cursor ->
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
   * Passes the mapper's arguments straight to the MapService constructor in column order, so
   * swapping two same-typed fields there would compile but mix up data.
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
   * Returns rows whose _id is in the given collection; the IN list is built when the query runs,
   * so the SQL changes with the collection's size.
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
   * Same columns and mapping as selectAll, filtered to rows whose resturl IS NULL.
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
  ) -> T): Query<T> = Query(875382608, arrayOf("MapService"), driver, "MapService.sq",
      "selectShallowMapServices", """
  |SELECT MapService._id, MapService.version, MapService.active, MapService.description, MapService.resturl, MapService.mobileurl, MapService.username, MapService.password, MapService.relatedservice, MapService.is_secured, MapService.is_idp_enabled
  |FROM MapService WHERE resturl IS NULL
  """.trimMargin()) { cursor ->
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
   * Inserts a row with only _id bound, so every other column gets whatever the table definition
   * supplies.
   */
  public fun insertShallowMapServiceInto(MapService: MapService): QueryResult<Long> {
    val result = driver.execute(-1430280986, """
        |INSERT INTO MapService(_id)
        |VALUES (?)
        """.trimMargin(), 1) {
          bindString(0, MapService._id)
        }
    // The notify step runs only after the insert returns, so listeners re-query data that already
    // includes the new row.
    notifyQueries(-1430280986) { emit ->
      emit("MapService")
    }
    return result
  }

  /**
   * Writes all eleven columns, with nullable fields bound as given.
   */
  public fun insertInto(MapService: MapService): QueryResult<Long> {
    val result = driver.execute(-1473431737, """
        |INSERT INTO MapService(_id, version, active, description, resturl, mobileurl, username, password, relatedservice, is_secured, is_idp_enabled)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Bind indexes are zero-based and must match the order of the placeholders in the VALUES
          // list; the 11 passed to execute is that placeholder count.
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
    return result
  }

  /**
   * Removes every row of the table with no parameters (count 0) and returns the driver's result
   * for the statement.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-437424216, """DELETE FROM MapService""", 0)
    notifyQueries(-437424216) { emit ->
      emit("MapService")
    }
    return result
  }

  /**
   * Query subclass for selectByIds, needed because its SQL text depends on how many ids are
   * passed, so it cannot be one fixed statement.
   */
  private inner class SelectByIdsQuery<out T : Any>(
    public val _id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the "MapService" table means any write in this class that notifies that table
     * triggers a refresh of this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("MapService", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MapService", listener = listener)
    }

    /**
     * Runs with a null statement identifier, so the driver is given no cache key for this SQL,
     * whose text varies with the id count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds one placeholder per id; for three ids, three placeholders, and bind
      // indexes 0, 1 and 2 fill them in the collection's iteration order.
      val _idIndexes = createArguments(count = _id.size)
      return driver.executeQuery(null, """SELECT MapService._id, MapService.version, MapService.active, MapService.description, MapService.resturl, MapService.mobileurl, MapService.username, MapService.password, MapService.relatedservice, MapService.is_secured, MapService.is_idp_enabled FROM MapService WHERE _id IN $_idIndexes""",
          mapper, _id.size) {
        _id.forEachIndexed { index, _id_ ->
          bindString(index, _id_)
        }
      }
    }

    /**
     * Gives the file and query label as text, matching the "MapService.sq" and label pair the
     * fixed queries pass to Query.
     */
    override fun toString(): String = "MapService.sq:selectByIds"
  }
}
