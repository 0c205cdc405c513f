/*
 * Reads and writes rows of the DomainItemType_Action table through a SqlDriver, each row being a
 * domain item type id, a nullable from-status id and an action id. Select methods return Query
 * objects that run their SQL only when executed, handing each cursor row to a mapper. Insert and
 * delete methods run at once and then notify listeners registered under the table name, so any
 * open query on this table can re-run. Transactions come from TransacterImpl.
 */
package tables.workflow

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DomainItemType_ActionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 and 2 are read with !!, so a NULL in either throws NullPointerException, while
   * column 1 may be null. The number identifies the statement to the driver, and the table list is
   * the key that write notifications use to reach this query.
   */
  public fun <T : Any> selectAll(mapper: (
    domainitemtype_id: kotlin.String,
    fromstatus_id: kotlin.String?,
    action_id: kotlin.String,
  ) -> T): Query<T> = Query(-1198488123, arrayOf("DomainItemType_Action"), driver, "DomainItemType_Action.sq",
      "selectAll", """
  |SELECT DomainItemType_Action.domainitemtype_id, DomainItemType_Action.fromstatus_id, DomainItemType_Action.action_id
  |FROM DomainItemType_Action
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!
    )
  }

  /**
   * Builds a DomainItemType_Action from the three columns, in the same order as the mapper
   * overload.
   */
  public fun selectAll(): Query<tables.workflow.DomainItemType_Action> = selectAll { domainitemtype_id, fromstatus_id, action_id ->
    tables.workflow.DomainItemType_Action(
      domainitemtype_id,
      fromstatus_id,
      action_id
    )
  }

  /**
   * The id is kept in the query object and is only bound when the query executes.
   */
  public fun <T : Any> getByDomainItemType(domainitemtype_id: kotlin.String, mapper: (
    domainitemtype_id: kotlin.String,
    fromstatus_id: kotlin.String?,
    action_id: kotlin.String,
  ) -> T): Query<T> = GetByDomainItemTypeQuery(domainitemtype_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!
    )
  }

  public fun getByDomainItemType(domainitemtype_id: kotlin.String): Query<tables.workflow.DomainItemType_Action> = getByDomainItemType(domainitemtype_id) { domainitemtype_id_, fromstatus_id, action_id ->
    tables.workflow.DomainItemType_Action(
      domainitemtype_id_,
      fromstatus_id,
      action_id
    )
  }

  /**
   * Returns the driver's result for the write, after listeners have been notified.
   */
  public fun insertInto(DomainItemType_Action: DomainItemType_Action): QueryResult<Long> {
    val result = driver.execute(-171031047, """
        |INSERT INTO DomainItemType_Action (domainitemtype_id, fromstatus_id, action_id)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, DomainItemType_Action.domainitemtype_id)
          bindString(1, DomainItemType_Action.fromstatus_id)
          bindString(2, DomainItemType_Action.action_id)
    }
    // This must run after the write so that re-run queries see the new row.
    notifyQueries(-171031047) { emit ->
      emit("DomainItemType_Action")
    }
    return result
  }

  /**
   * SQLite's OR REPLACE deletes any row that clashes on a unique key, then inserts this one.
   */
  public fun insertOrReplace(DomainItemType_Action: DomainItemType_Action): QueryResult<Long> {
    val result = driver.execute(-367829160, """
        |INSERT OR REPLACE INTO DomainItemType_Action (domainitemtype_id, fromstatus_id, action_id)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, DomainItemType_Action.domainitemtype_id)
          bindString(1, DomainItemType_Action.fromstatus_id)
          bindString(2, DomainItemType_Action.action_id)
    }
    notifyQueries(-367829160) { emit ->
      emit("DomainItemType_Action")
    }
    return result
  }

  /**
   * A type with no rows deletes nothing and is not an error.
   */
  public fun deleteByDomainItemType(domainitemtype_id: kotlin.String): QueryResult<Long> {
    val result = driver.execute(-1585658093, """
    |DELETE
    |FROM DomainItemType_Action
    |WHERE domainitemtype_id = ?
    """.trimMargin(), 1) {
      bindString(0, domainitemtype_id)
    }
    notifyQueries(-1585658093) { emit ->
      emit("DomainItemType_Action")
    }
    return result
  }

  /**
   * The identifier is null because the SQL text changes with the status's nullness. For example, a
   * null status gives "fromstatus_id IS ?" bound to NULL, which matches rows whose status is NULL.
   */
  public fun deleteByDomainItemTypeAndFromStatus(domainitemtype_id: kotlin.String,
      fromstatus_id: kotlin.String?): QueryResult<Long> {
    // A null status has to be compared with IS, since = never matches NULL
    val result = driver.execute(null, """
        |DELETE
        |FROM DomainItemType_Action
        |WHERE domainitemtype_id = ?
        |AND fromstatus_id ${ if (fromstatus_id == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
          bindString(0, domainitemtype_id)
          bindString(1, fromstatus_id)
    }
    notifyQueries(-779165408) { emit ->
      emit("DomainItemType_Action")
    }
    return result
  }

  /**
   * Registers listeners under the table name, so every write method above wakes it up.
   */
  private inner class GetByDomainItemTypeQuery<out T : Any>(
    public val domainitemtype_id: kotlin.String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemType_Action", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemType_Action", listener = listener)
    }

    /**
     * Runs again on each execute, binding the stored id to the only parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1039366082, """
    |SELECT DomainItemType_Action.domainitemtype_id, DomainItemType_Action.fromstatus_id, DomainItemType_Action.action_id FROM DomainItemType_Action
    |WHERE domainitemtype_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainitemtype_id)
    }

    /**
     * Names the query by file and label.
     */
    override fun toString(): String = "DomainItemType_Action.sq:getByDomainItemType"
  }
}
