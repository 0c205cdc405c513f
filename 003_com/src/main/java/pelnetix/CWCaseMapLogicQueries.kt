/*
 * Reads and writes rows of the CWCaseMapLogic table, each pairing a mapLogicId with a busCaseId,
 * through a SqlDriver. Reads come as Query objects that hand each cursor row to a caller-supplied
 * mapper, and the mapper-less overloads build CWCaseMapLogic values. Writes run directly on the
 * driver and then notify listeners keyed by the table name, so observed queries on this table
 * re-run.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class CWCaseMapLogicQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so the mapper's arguments follow the SELECT column order;
   * reordering the columns would swap the values.
   */
  public fun <T : Any> selectAll(mapper: (mapLogicId: Long?, bus_CaseId: Long?) -> T): Query<T> =
      Query(-190834546, arrayOf("CWCaseMapLogic"), driver, "CWCaseMapLogic.sq", "selectAll",
      """
  |SELECT CWCaseMapLogic.mapLogicId, CWCaseMapLogic.busCaseId
  |FROM CWCaseMapLogic
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun selectAll(): Query<CWCaseMapLogic> = selectAll { mapLogicId, busCaseId ->
    CWCaseMapLogic(
      mapLogicId,
      busCaseId
    )
  }

  /**
   * Builds a custom Query rather than a fixed SQL string, because the comparison operator is
   * chosen at execution time from whether the id is null.
   */
  public fun <T : Any> findByMapLogicId(mapLogicId: Long?, mapper: (mapLogicId: Long?,
      bus_CaseId: Long?) -> T): Query<T> = FindByMapLogicIdQuery(mapLogicId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun findByMapLogicId(mapLogicId: Long?): Query<CWCaseMapLogic> = findByMapLogicId(mapLogicId) { mapLogicId_, busCaseId ->
    CWCaseMapLogic(
      mapLogicId_,
      busCaseId
    )
  }

  public fun insert(CWCaseMapLogic: CWCaseMapLogic): QueryResult<Long> {
    val result = driver.execute(596613584, """INSERT INTO CWCaseMapLogic(mapLogicId, busCaseId) VALUES (?, ?)""", 2) {
      bindLong(0, CWCaseMapLogic.mapLogicId)
      bindLong(1, CWCaseMapLogic.busCaseId)
    }
    // Without this notification, observers of queries on this table would keep their stale results
    // after the insert.
    notifyQueries(596613584, { emit -> emit("CWCaseMapLogic") })
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // With no WHERE clause, this removes every row.
    val result = driver.execute(1166431615, """DELETE FROM CWCaseMapLogic""", 0)
    notifyQueries(1166431615, { emit -> emit("CWCaseMapLogic") })
    return result
  }

  private inner class FindByMapLogicIdQuery<out T : Any>(
    public val mapLogicId: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name means notifications from insert or deleteAll reach this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWCaseMapLogic", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWCaseMapLogic", listener = listener)
    }

    // "IS" is used for a null id, since "= NULL" never matches
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWCaseMapLogic.mapLogicId, CWCaseMapLogic.busCaseId
    |FROM CWCaseMapLogic
    |WHERE mapLogicId ${ if (mapLogicId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // The single placeholder takes the id even when it is null, giving "IS NULL".
      bindLong(0, mapLogicId)
    }

    override fun toString(): String = "CWCaseMapLogic.sq:findByMapLogicId"
  }
}
