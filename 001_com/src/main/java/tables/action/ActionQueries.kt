/*
 * Gives typed reads and writes for the Action table through a SqlDriver. Each read comes in two
 * forms: a generic one that decodes the ten columns of a row by position into a caller's mapper,
 * and one that passes the Action constructor as that mapper. Reads return Query objects that
 * subscribe to the tables they read. Each write runs one statement, then calls notifyQueries for
 * "Action" so live queries on that table run again. Because rows are read by index, the mapper's
 * argument order must match the table's column order.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the driver, transactions and notifyQueries used by the
 * write methods.
 */
public class ActionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A NULL in description, singleformonly, sortorder, skipValidation or requiresInternet throws at
   * mapping time because of the !! calls. The numeric identifier lets the driver cache the
   * prepared statement, and arrayOf("Action") makes listeners watch only that table.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    description: String,
    tostatus_id: String?,
    singleformonly: Boolean,
    scriptchain: String?,
    actiontype: String?,
    sortorder: Long,
    filter: String?,
    skipValidation: Boolean,
    requiresInternet: Boolean,
  ) -> T): Query<T> = Query(-1476513946, arrayOf("Action"), driver, "Action.sq", "selectAll",
      "SELECT *\nFROM Action") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8)!!,
      cursor.getBoolean(9)!!
    )
  }

  /**
   * Builds an Action from each row by passing the constructor as the mapper of the generic
   * overload.
   */
  public fun selectAll(): Query<Action> = selectAll { _id, description, tostatus_id,
      singleformonly, scriptchain, actiontype, sortorder, filter, skipValidation,
      requiresInternet ->
    Action(
      _id,
      description,
      tostatus_id,
      singleformonly,
      scriptchain,
      actiontype,
      sortorder,
      filter,
      skipValidation,
      requiresInternet
    )
  }

  /**
   * A null domainItemStatusId is a valid value that selects links whose fromstatus_id is NULL. The
   * SQL and its binding are built in FindByDomainItemTypeAndStatusIdQuery.
   */
  public fun <T : Any> findByDomainItemTypeAndStatusId(
    domainItemTypeId: String,
    domainItemStatusId: String?,
    mapper: (
      _id: String,
      description: String,
      tostatus_id: String?,
      singleformonly: Boolean,
      scriptchain: String?,
      actiontype: String?,
      sortorder: Long,
      filter: String?,
      skipValidation: Boolean,
      requiresInternet: Boolean,
    ) -> T,
  ): Query<T> = FindByDomainItemTypeAndStatusIdQuery(domainItemTypeId, domainItemStatusId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8)!!,
      cursor.getBoolean(9)!!
    )
  }

  public fun findByDomainItemTypeAndStatusId(domainItemTypeId: String, domainItemStatusId: String?):
      Query<Action> = findByDomainItemTypeAndStatusId(domainItemTypeId, domainItemStatusId) { _id,
      description, tostatus_id, singleformonly, scriptchain, actiontype, sortorder, filter,
      skipValidation, requiresInternet ->
    Action(
      _id,
      description,
      tostatus_id,
      singleformonly,
      scriptchain,
      actiontype,
      sortorder,
      filter,
      skipValidation,
      requiresInternet
    )
  }

  /**
   * Binds id only when the query executes. Each execution reads the current row again.
   */
  public fun <T : Any> getById(id: String, mapper: (
    _id: String,
    description: String,
    tostatus_id: String?,
    singleformonly: Boolean,
    scriptchain: String?,
    actiontype: String?,
    sortorder: Long,
    filter: String?,
    skipValidation: Boolean,
    requiresInternet: Boolean,
  ) -> T): Query<T> = GetByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8)!!,
      cursor.getBoolean(9)!!
    )
  }

  public fun getById(id: String): Query<Action> = getById(id) { _id, description, tostatus_id,
      singleformonly, scriptchain, actiontype, sortorder, filter, skipValidation,
      requiresInternet ->
    Action(
      _id,
      description,
      tostatus_id,
      singleformonly,
      scriptchain,
      actiontype,
      sortorder,
      filter,
      skipValidation,
      requiresInternet
    )
  }

  /**
   * Writes all ten columns, including sortorder, in one plain INSERT.
   */
  public fun insertInto(Action: Action) {
    driver.execute(-199896968,
        """
        |INSERT INTO Action(_id, description, tostatus_id, singleformonly, scriptchain, actiontype, sortorder, filter, skipValidation, requiresInternet)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, Action._id)
          bindString(1, Action.description)
          bindString(2, Action.tostatus_id)
          bindBoolean(3, Action.singleformonly)
          bindString(4, Action.scriptchain)
          bindString(5, Action.actiontype)
          bindLong(6, Action.sortorder)
          bindString(7, Action.filter)
          bindBoolean(8, Action.skipValidation)
          bindBoolean(9, Action.requiresInternet)
        }
    // Runs after the statement so that re-run queries see the new row.
    notifyQueries(-199896968) { emit ->
      emit("Action")
    }
  }

  /**
   * In SQLite, when the new row hits a uniqueness constraint, the old row is deleted and the new
   * one inserted, so every column takes the passed values.
   */
  public fun insertOrReplace(Action: Action) {
    driver.execute(363433017,
        """
        |INSERT OR REPLACE INTO Action(_id, description, tostatus_id, singleformonly, scriptchain, actiontype, sortorder, filter, skipValidation, requiresInternet)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, Action._id)
          bindString(1, Action.description)
          bindString(2, Action.tostatus_id)
          bindBoolean(3, Action.singleformonly)
          bindString(4, Action.scriptchain)
          bindString(5, Action.actiontype)
          bindLong(6, Action.sortorder)
          bindString(7, Action.filter)
          bindBoolean(8, Action.skipValidation)
          bindBoolean(9, Action.requiresInternet)
        }
    notifyQueries(363433017) { emit ->
      emit("Action")
    }
  }

  /**
   * Leaves out sortorder, so that column takes whatever default the table defines. Binding indices
   * run 0 to 8, which puts filter at index 6, not 7 as in insertInto.
   */
  public fun insert(
    _id: String,
    description: String,
    tostatus_id: String?,
    singleformonly: Boolean,
    scriptchain: String?,
    actiontype: String?,
    filter: String?,
    skipValidation: Boolean,
    requiresInternet: Boolean,
  ) {
    driver.execute(235713016,
        """
        |INSERT INTO Action(_id, description, tostatus_id, singleformonly, scriptchain, actiontype, filter, skipValidation, requiresInternet)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, _id)
          bindString(1, description)
          bindString(2, tostatus_id)
          bindBoolean(3, singleformonly)
          bindString(4, scriptchain)
          bindString(5, actiontype)
          bindString(6, filter)
          bindBoolean(7, skipValidation)
          bindBoolean(8, requiresInternet)
        }
    notifyQueries(235713016) { emit ->
      emit("Action")
    }
  }

  /**
   * Binds nine fields of the given Action in the same layout as insert. Its sortorder field is not
   * written, so the column gets the table default.
   */
  public fun insertFullObject(Action: Action) {
    driver.execute(-1944993082,
        """
        |INSERT INTO Action(_id, description, tostatus_id, singleformonly, scriptchain, actiontype, filter, skipValidation, requiresInternet)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, Action._id)
          bindString(1, Action.description)
          bindString(2, Action.tostatus_id)
          bindBoolean(3, Action.singleformonly)
          bindString(4, Action.scriptchain)
          bindString(5, Action.actiontype)
          bindString(6, Action.filter)
          bindBoolean(7, Action.skipValidation)
          bindBoolean(8, Action.requiresInternet)
        }
    notifyQueries(-1944993082) { emit ->
      emit("Action")
    }
  }

  /**
   * The subquery gathers the ids of actions linked to the given type through
   * DomainItemType_Action, and the outer DELETE removes those Action rows. This statement does not
   * touch the link rows themselves.
   */
  public fun deleteByDomainItemType(domainItemTypeId: String) {
    driver.execute(1640336146,
        """
        |DELETE
        |FROM Action
        |WHERE _id IN (
        |  SELECT a._id
        |  FROM Action a
        |  INNER JOIN DomainItemType_Action dita
        |    ON dita.action_id = a._id
        |  WHERE dita.domainitemtype_id = ?
        |)
        """.trimMargin(), 1) {
          bindString(0, domainItemTypeId)
        }
    // Only "Action" is notified. FindByDomainItemTypeAndStatusIdQuery also listens on Action, so
    // it still re-runs after this delete.
    notifyQueries(1640336146) { emit ->
      emit("Action")
    }
  }

  /**
   * Declared inner so it can reach the enclosing driver. Its two parameters are held as fields and
   * read at every execution.
   */
  private inner class FindByDomainItemTypeAndStatusIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    public val domainItemStatusId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens on both joined tables, so a change to either one re-runs the query.
      driver.addListener("Action", "DomainItemType_Action", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Action", "DomainItemType_Action", listener = listener)
    }

    /**
     * The identifier is null because the SQL text changes with the status argument, so one cached
     * statement cannot serve both forms. For example, a null status gives "fromstatus_id IS ?"
     * bound to NULL, which matches NULL rows, whereas "= NULL" would match none. A status like
     * "s1" gives "= ?". Results are sorted by sortorder, then by description.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT a.*
        |FROM Action a
        |INNER JOIN DomainItemType_Action dita
        |  ON dita.action_id = a._id
        |WHERE dita.domainitemtype_id = ? AND dita.fromstatus_id ${ if (domainItemStatusId == null) "IS" else "=" } ?
        |ORDER BY sortorder, a.description
        """.trimMargin(), mapper, 2) {
      bindString(0, domainItemTypeId)
      // bindString accepts null, and this pairs with the IS form chosen above.
      bindString(1, domainItemStatusId)
    }

    override fun toString(): String = "Action.sq:findByDomainItemTypeAndStatusId"
  }

  /**
   * Unlike the join query, this one reads only Action, so it registers for that table alone.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Action", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Action", listener = listener)
    }

    /**
     * The SQL text is fixed, so a constant identifier can key the statement cache.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(979352809,
        """
        |SELECT *
        |FROM Action
        |WHERE _id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Used as the label for this query in logs and debugging output.
     */
    override fun toString(): String = "Action.sq:getById"
  }
}
