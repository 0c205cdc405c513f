/*
 * Reads and writes DomainItemType_Action rows through an SQLDelight SqlDriver, mapping each cursor
 * row by column position into a caller's mapper or into DomainItemType_Action. Read methods return
 * Query objects that run only when the caller executes them. Each write runs one statement and
 * then notifies listeners registered under the table name, so live queries from selectAll and
 * getByDomainItemType re-run.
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
   * Columns are read by position 0 to 2 in the table's column order; the !! on columns 0 and 2
   * throws if either holds NULL, while column 1 may be null.
   */
  public fun <T : Any> selectAll(mapper: (domainitemtype_id: String, fromstatus_id: String?,
      action_id: String) -> T): Query<T> = Query(-1198488123, arrayOf("DomainItemType_Action"),
      driver, "DomainItemType_Action.sq", "selectAll",
      """
      |SELECT *
      |FROM DomainItemType_Action
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!
    )
  }

  public fun selectAll(): Query<DomainItemType_Action> = selectAll { domainitemtype_id, fromstatus_id,
      action_id ->
    DomainItemType_Action(
      domainitemtype_id,
      fromstatus_id,
      action_id
    )
  }

  /**
   * The filtered query needs its bound argument, so it goes through the inner
   * GetByDomainItemTypeQuery class, which keeps the id for re-execution.
   */
  public fun <T : Any> getByDomainItemType(domainitemtype_id: String, mapper: (domainitemtype_id:
      String, fromstatus_id: String?, action_id: String) -> T): Query<T> =
      GetByDomainItemTypeQuery(domainitemtype_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!
    )
  }

  public fun getByDomainItemType(domainitemtype_id: String): Query<DomainItemType_Action> =
      getByDomainItemType(domainitemtype_id) { domainitemtype_id_, fromstatus_id, action_id ->
    DomainItemType_Action(
      domainitemtype_id_,
      fromstatus_id,
      action_id
    )
  }

  public fun insertInto(DomainItemType_Action: DomainItemType_Action): Unit {
    driver.execute(-171031047, """
        |INSERT INTO DomainItemType_Action (domainitemtype_id, fromstatus_id, action_id)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          // Binding indices are zero-based and follow the VALUES placeholders; a null
          // fromstatus_id is bound as SQL NULL.
          bindString(0, DomainItemType_Action.domainitemtype_id)
          bindString(1, DomainItemType_Action.fromstatus_id)
          bindString(2, DomainItemType_Action.action_id)
        }
    // Emitting the table name tells every listener on DomainItemType_Action to re-run its query.
    notifyQueries(-171031047) { emit ->
      emit("DomainItemType_Action")
    }
  }

  /**
   * On a uniqueness conflict SQLite deletes the existing row and inserts this one instead of
   * failing.
   */
  public fun insertOrReplace(DomainItemType_Action: DomainItemType_Action): Unit {
    driver.execute(-367829160, """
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
  }

  public fun deleteByDomainItemType(domainitemtype_id: String): Unit {
    driver.execute(-1585658093, """
        |DELETE
        |FROM DomainItemType_Action
        |WHERE domainitemtype_id = ?
        """.trimMargin(), 1) {
          bindString(0, domainitemtype_id)
        }
    notifyQueries(-1585658093) { emit ->
      emit("DomainItemType_Action")
    }
  }

  public fun deleteByDomainItemTypeAndFromStatus(domainitemtype_id: String, fromstatus_id: String?):
      Unit {
    // The SQL text depends on whether fromstatus_id is null, so a null identifier keeps the driver
    // from caching one prepared form; with null the clause becomes IS ?, since = NULL never
    // matches a row.
    driver.execute(null, """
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
  }

  /**
   * Holds domainitemtype_id so each re-execution after a table change binds the same value.
   */
  private inner class GetByDomainItemTypeQuery<out T : Any>(
    public val domainitemtype_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners attach to the whole table, so any write to it, not only to matching rows, triggers
     * a refresh.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemType_Action", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemType_Action", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1039366082, """
    |SELECT * FROM DomainItemType_Action
    |WHERE domainitemtype_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainitemtype_id)
    }

    override fun toString(): String = "DomainItemType_Action.sq:getByDomainItemType"
  }
}
