/*
 * Reads and writes the Action_DomainItemType link table, which pairs action ids with domain item
 * type ids. Reads return SQLDelight Query objects that run their SQL when executed and register
 * listeners on the table name "Action_DomainItemType". Each write runs through the driver and then
 * calls notifyQueries with that same table name. This makes every live query from this class
 * re-run after any insert or delete, whatever ids it filtered on. Each typed select has a mapper
 * overload and a default overload that builds Action_DomainItemType values.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class Action_DomainItemTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Each row's two columns are read by position in SELECT order; the !! turns a null column into a
   * NullPointerException rather than passing null to the mapper.
   */
  public fun <T : Any> selectAll(mapper: (action_id: String, domainitemtype_id: String) -> T): Query<T> =
      Query(-1_348_729_128, arrayOf("Action_DomainItemType"), driver, "Action_DomainItemType.sq",
      "selectAll", "SELECT Action_DomainItemType.action_id, Action_DomainItemType.domainitemtype_id FROM Action_DomainItemType") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * SELECT actions and the domain types from Action_DomainItemType
   */
  public fun selectAll(): Query<Action_DomainItemType> = selectAll { action_id, domainitemtype_id ->
    Action_DomainItemType(
      action_id, 
      domainitemtype_id
    )
  }

  /**
   * Uses FindByActionIdQuery, so every re-execution binds the same captured actionId; an id with
   * no links yields an empty result.
   */
  public fun <T : Any> findByActionId(actionId: String, mapper: (action_id: String, domainitemtype_id: String) -> T): Query<T> =
      FindByActionIdQuery(actionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun findByActionId(actionId: String): Query<Action_DomainItemType> = findByActionId(actionId) { action_id, domainitemtype_id ->
    Action_DomainItemType(
      action_id, 
      domainitemtype_id
    )
  }

  /**
   * Selects only the domainitemtype_id column, so a link row stored as ("a1", "t2") contributes
   * just "t2" for actionId "a1".
   */
  public fun findDomainItemTypesByActionId(actionId: String): Query<String> = FindDomainItemTypesByActionIdQuery(actionId) { cursor ->
    cursor.getString(0)!!
  }

  public fun insertInto(Action_DomainItemType: Action_DomainItemType): QueryResult<Long> {
    // Binding indexes follow the column order in the INSERT, with action_id at 0 and
    // domainitemtype_id at 1.
    val result = driver.execute(-533534906, """INSERT INTO Action_DomainItemType(action_id, domainitemtype_id) VALUES (?, ?)""", 2) {
      bindString(0, Action_DomainItemType.action_id)
      bindString(1, Action_DomainItemType.domainitemtype_id)
    }
    // Without this notification, queries already observed from this class would keep showing rows
    // from before the insert.
    notifyQueries(-533534906) { emit ->
      emit("Action_DomainItemType")
    }
    return result
  }

  /**
   * Removes only rows where both columns match; the returned result wraps the row count reported
   * by the driver.
   */
  public fun deleteByActionIdAndDomainItemType(actionId: String, domainItemTypeId: String):
      QueryResult<Long> {
    val result = driver.execute(541656872, """DELETE FROM Action_DomainItemType WHERE action_id = ? AND domainitemtype_id = ?""", 2) {
      bindString(0, actionId)
      bindString(1, domainItemTypeId)
    }
    notifyQueries(541656872) { emit ->
      emit("Action_DomainItemType")
    }
    return result
  }

  /**
   * Deletes every link of the action whatever its domain item type; listeners are notified even
   * when nothing matched.
   */
  public fun deleteByActionId(actionId: String): QueryResult<Long> {
    val result = driver.execute(-1850739648, """DELETE FROM Action_DomainItemType WHERE action_id = ?""", 1) {
      bindString(0, actionId)
    }
    notifyQueries(-1850739648) { emit ->
      emit("Action_DomainItemType")
    }
    return result
  }

  /**
   * Listeners are keyed by table name alone, so a change to any action's links triggers this query
   * to re-run.
   */
  private inner class FindByActionIdQuery<out T : Any>(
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
        driver.executeQuery(-1_153_500_658, """SELECT Action_DomainItemType.action_id, Action_DomainItemType.domainitemtype_id FROM Action_DomainItemType WHERE action_id = ?""",
        mapper, 1) {
      bindString(0, actionId)
    }

    override fun toString(): String = "Action_DomainItemType.sq:findByActionId"
  }

  /**
   * Same listener scheme as FindByActionIdQuery, but its SQL projects a single column, which
   * matches the one-column cursor read in findDomainItemTypesByActionId.
   */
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
        driver.executeQuery(1_363_392_100, """SELECT domainitemtype_id FROM Action_DomainItemType WHERE action_id = ?""",
        mapper, 1) {
      bindString(0, actionId)
    }

    override fun toString(): String = "Action_DomainItemType.sq:findDomainItemTypesByActionId"
  }
}
