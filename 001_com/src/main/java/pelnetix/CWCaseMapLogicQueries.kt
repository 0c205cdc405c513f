/*
 * Reads and writes the CWCaseMapLogic table through a SqlDriver. The select methods return Query
 * objects whose cursor mapper turns columns 0 and 1 of each row into a caller-chosen type or a
 * CWCaseMapLogic. insert and deleteAll run their statements at once and then notify listeners
 * registered under the table name, so live queries run again. findByMapLogicId builds its SQL on
 * each execution inside an inner Query class.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWCaseMapLogicQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 is mapLogicId and column 1 is busCaseId, in the SELECT order, and both reach the
   * mapper as Long?.
   */
  public fun <T : Any> selectAll(mapper: (mapLogicId: Long?, busCaseId: Long?) -> T): Query<T> =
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

  public fun <T : Any> findByMapLogicId(mapLogicId: Long?, mapper: (mapLogicId: Long?, busCaseId:
      Long?) -> T): Query<T> = FindByMapLogicIdQuery(mapLogicId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)
    )
  }

  public fun findByMapLogicId(mapLogicId: Long?): Query<CWCaseMapLogic> =
      findByMapLogicId(mapLogicId) { mapLogicId_, busCaseId ->
    CWCaseMapLogic(
      mapLogicId_,
      busCaseId
    )
  }

  public fun insert(CWCaseMapLogic: CWCaseMapLogic): QueryResult<Long> {
    // The 2 is the number of bound parameters, whose indexes start at 0.
    val result = driver.execute(596613584,
        """INSERT INTO CWCaseMapLogic(mapLogicId, busCaseId) VALUES (?, ?)""", 2) {
          bindLong(0, CWCaseMapLogic.mapLogicId)
          bindLong(1, CWCaseMapLogic.busCaseId)
        }
    // Runs after the write, so listeners on CWCaseMapLogic query again and see the new row.
    notifyQueries(596613584, { emit -> emit("CWCaseMapLogic") })
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // No parameters are bound, so no binder block is given.
    val result = driver.execute(1166431615, """DELETE FROM CWCaseMapLogic""", 0)
    notifyQueries(1166431615, { emit -> emit("CWCaseMapLogic") })
    return result
  }

  /**
   * Hands executeQuery a null identifier, since its SQL text changes with whether mapLogicId is
   * null.
   */
  private inner class FindByMapLogicIdQuery<out T : Any>(
    public val mapLogicId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by the same table name that insert and deleteAll emit.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWCaseMapLogic", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWCaseMapLogic", listener = listener)
    }

    // A null id has to be matched with IS, since "= NULL" never matches
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWCaseMapLogic.mapLogicId, CWCaseMapLogic.busCaseId
    |FROM CWCaseMapLogic
    |WHERE mapLogicId ${ if (mapLogicId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // Binding null gives "IS ?", so findByMapLogicId(null) returns the rows whose mapLogicId is
      // NULL.
      bindLong(0, mapLogicId)
    }

    override fun toString(): String = "CWCaseMapLogic.sq:findByMapLogicId"
  }
}
