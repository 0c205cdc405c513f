/*
 * Reads and writes the Action_DomainItemType table through a SqlDriver, returning rows as
 * Action_DomainItemType values or as bare domain item type ids. Each generic read builds a Query
 * whose mapper reads the cursor's columns as strings. Each overload without a mapper passes the
 * data class constructor to the generic version. Each write runs a bound statement and then calls
 * notifyQueries with the table name. That call is what reaches the listeners that the inner query
 * classes register on the same table.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class Action_DomainItemTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Lists every row of the table. Both columns are read as non-null, so a null value in either
   * column throws.
   */
  public fun <T : Any> selectAll(mapper: (action_id: String, domainitemtype_id: String) -> T):
      Query<T> = Query(-1348729128, arrayOf("Action_DomainItemType"), driver,
      "Action_DomainItemType.sq", "selectAll", "SELECT * FROM Action_DomainItemType") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<Action_DomainItemType> = selectAll { action_id, domainitemtype_id
    ->
    Action_DomainItemType(
      action_id,
      domainitemtype_id
    )
  }

  /**
   * Delegates to FindByActionIdQuery, so actionId is bound each time the query executes rather
   * than when the Query is built.
   */
  public fun <T : Any> findByActionId(actionId: String, mapper: (action_id: String,
      domainitemtype_id: String) -> T): Query<T> = FindByActionIdQuery(actionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun findByActionId(actionId: String): Query<Action_DomainItemType> = findByActionId(actionId) {
      action_id, domainitemtype_id ->
    Action_DomainItemType(
      action_id,
      domainitemtype_id
    )
  }

  /**
   * Selects only the domainitemtype_id column, so the mapper reads column 0. For example, an
   * action linked to two types yields two strings.
   */
  public fun findDomainItemTypesByActionId(actionId: String): Query<String> =
      FindDomainItemTypesByActionIdQuery(actionId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Bind indices start at 0 and follow the INSERT's column list: index 0 is action_id and index 1
   * is domainitemtype_id.
   */
  public fun insertInto(Action_DomainItemType: Action_DomainItemType) {
    driver.execute(-533534906,
        """INSERT INTO Action_DomainItemType(action_id, domainitemtype_id) VALUES (?, ?)""", 2) {
          bindString(0, Action_DomainItemType.action_id)
          bindString(1, Action_DomainItemType.domainitemtype_id)
        }
    // Notifying after the write lets queries listening on Action_DomainItemType re-run. Without
    // it, observers would keep stale results.
    notifyQueries(-533534906) { emit ->
      emit("Action_DomainItemType")
    }
  }

  /**
   * Deletes only the one matching pairing. If no row matches, nothing is removed, but listeners
   * are still notified.
   */
  public fun deleteByActionIdAndDomainItemType(actionId: String, domainItemTypeId: String) {
    driver.execute(541656872,
        """DELETE FROM Action_DomainItemType WHERE action_id = ? AND domainitemtype_id = ?""", 2) {
          bindString(0, actionId)
          bindString(1, domainItemTypeId)
        }
    notifyQueries(541656872) { emit ->
      emit("Action_DomainItemType")
    }
  }

  /**
   * Deletes every pairing for the action in one statement.
   */
  public fun deleteByActionId(actionId: String) {
    driver.execute(-1850739648,
        """DELETE FROM Action_DomainItemType WHERE action_id = ?""", 1) {
          bindString(0, actionId)
        }
    notifyQueries(-1850739648) { emit ->
      emit("Action_DomainItemType")
    }
  }

  private inner class FindByActionIdQuery<out T : Any>(
    public val actionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is attached to the whole table, so a write to any row notifies it, not only
     * writes to rows for this actionId.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Action_DomainItemType", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Action_DomainItemType", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1153500658,
        """SELECT * FROM Action_DomainItemType WHERE action_id = ?""", mapper, 1) {
      bindString(0, actionId)
    }

    override fun toString(): String = "Action_DomainItemType.sq:findByActionId"
  }

  private inner class FindDomainItemTypesByActionIdQuery<out T : Any>(
    public val actionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Action_DomainItemType", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Action_DomainItemType", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1363392100,
        """SELECT domainitemtype_id FROM Action_DomainItemType WHERE action_id = ?""", mapper, 1) {
      bindString(0, actionId)
    }

    override fun toString(): String = "Action_DomainItemType.sq:findDomainItemTypesByActionId"
  }
}
