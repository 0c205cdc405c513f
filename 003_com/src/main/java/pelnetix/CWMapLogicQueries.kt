/*
 * Reads, inserts and clears rows of the CWMapLogic table through a SQLDelight driver. Select calls
 * return Query objects that run their SQL only when executed and map each cursor row into a
 * caller's mapper or a CWMapLogic. Insert and delete run at once, then notify listeners on the
 * CWMapLogic table so live selectAll and findByMapLogicId queries re-run.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWMapLogicQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 5 follow the SELECT column order, so reordering columns in the SQL needs
   * the same change here; the table name passed to Query decides which writes trigger a re-run.
   */
  public fun <T : Any> selectAll(mapper: (
    mapLogicId: Long?,
    mapLogicAction: Long?,
    conditionXml: String?,
    description: String?,
    sourceType: Long?,
    userMessage: String?,
  ) -> T): Query<T> = Query(-1485913506, arrayOf("CWMapLogic"), driver, "CWMapLogic.sq", "selectAll", """
  |SELECT CWMapLogic.mapLogicId, CWMapLogic.mapLogicAction, CWMapLogic.conditionXml, CWMapLogic.description, CWMapLogic.sourceType, CWMapLogic.userMessage
  |FROM CWMapLogic
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5)
    )
  }

  public fun selectAll(): Query<CWMapLogic> = selectAll { mapLogicId, mapLogicAction, conditionXml, description, sourceType, userMessage ->
    CWMapLogic(
      mapLogicId,
      mapLogicAction,
      conditionXml,
      description,
      sourceType,
      userMessage
    )
  }

  public fun <T : Any> findByMapLogicId(mapLogicId: Long?, mapper: (
    mapLogicId: Long?,
    mapLogicAction: Long?,
    conditionXml: String?,
    description: String?,
    sourceType: Long?,
    userMessage: String?,
  ) -> T): Query<T> = FindByMapLogicIdQuery(mapLogicId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5)
    )
  }

  /**
   * The trailing underscore keeps the lambda's first parameter from shadowing the mapLogicId
   * argument.
   */
  public fun findByMapLogicId(mapLogicId: Long?): Query<CWMapLogic> = findByMapLogicId(mapLogicId) { mapLogicId_, mapLogicAction, conditionXml, description, sourceType, userMessage ->
    CWMapLogic(
      mapLogicId_,
      mapLogicAction,
      conditionXml,
      description,
      sourceType,
      userMessage
    )
  }

  /**
   * Bind positions are zero-based and follow the placeholder order of the column list; the result
   * is whatever the driver's execute call returns.
   */
  public fun insert(CWMapLogic: CWMapLogic): QueryResult<Long> {
    val result = driver.execute(1598407168, """INSERT INTO CWMapLogic(mapLogicId, mapLogicAction, conditionXml, description, sourceType, userMessage) VALUES (?, ?, ?, ?, ?, ?)""", 6) {
      bindLong(0, CWMapLogic.mapLogicId)
      bindLong(1, CWMapLogic.mapLogicAction)
      bindString(2, CWMapLogic.conditionXml)
      bindString(3, CWMapLogic.description)
      bindLong(4, CWMapLogic.sourceType)
      bindString(5, CWMapLogic.userMessage)
    }
    notifyQueries(1598407168, { emit -> emit("CWMapLogic") })
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-128647345, """DELETE FROM CWMapLogic""", 0)
    notifyQueries(-128647345, { emit -> emit("CWMapLogic") })
    return result
  }

  /**
   * A dedicated Query subclass is needed because the WHERE operator depends on the argument;
   * listeners attach on the same table key that insert and deleteAll notify.
   */
  private inner class FindByMapLogicIdQuery<out T : Any>(
    public val mapLogicId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWMapLogic", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWMapLogic", listener = listener)
    }

    /**
     * SQL treats NULL = NULL as unknown, so a null mapLogicId switches to IS to match rows whose
     * id is NULL: null gives WHERE mapLogicId IS ?, while 5 gives WHERE mapLogicId = ?. The
     * identifier is null because the SQL text varies, so one cached prepared statement could not
     * serve both forms.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT CWMapLogic.mapLogicId, CWMapLogic.mapLogicAction, CWMapLogic.conditionXml, CWMapLogic.description, CWMapLogic.sourceType, CWMapLogic.userMessage
    |FROM CWMapLogic
    |WHERE mapLogicId ${ if (mapLogicId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, mapLogicId)
    }

    override fun toString(): String = "CWMapLogic.sq:findByMapLogicId"
  }
}
