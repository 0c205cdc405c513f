/*
 * Reads and writes rows of the Action table through a SqlDriver, and turns each result row into a
 * caller-supplied value or into an Action record. Each read comes in two forms: a generic one
 * whose lambda gets the twelve columns read from the cursor, and a plain one that passes that
 * lambda a constructor. Lookups by domain item type join the DomainItemType_Action link table and,
 * for the status-based ones, Action_Group, and re-run when listeners hear of changes to those
 * tables. Every write calls notifyQueries for "Action" after executing, so live queries on Action
 * re-run.
 */
package tables.action

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Transactions and query notification come from TransacterImpl over the same driver; every
 * statement here runs on that driver, so a caller's transaction block wraps them.
 */
public class ActionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a query over all Action rows with no WHERE or ORDER BY, so row order is whatever the
   * database returns. The cursor indices 0 to 11 follow the SELECT column order. Reordering the
   * SELECT without changing the indices would feed wrong columns to the mapper. Columns read with
   * !! are treated as never NULL. A NULL there throws NullPointerException while mapping. Because
   * this Query is built from a table list of just "Action", its listeners are told only of changes
   * to that table.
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
    requiresSignature: Boolean,
    canApplyOnCreate: Boolean,
  ) -> T): Query<T> = Query(-1476513946, arrayOf("Action"), driver, "Action.sq", "selectAll",
      """
  |SELECT Action._id, Action.description, Action.tostatus_id, Action.singleformonly, Action.scriptchain, Action.actiontype, Action.sortorder, Action.filter, Action.skipValidation, Action.requiresInternet, Action.requiresSignature, Action.canApplyOnCreate
  |FROM Action
  """.trimMargin()) { cursor ->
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
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!
    )
  }

  /**
   * Passes the Action constructor as the mapper, so each row becomes one Action with fields in
   * column order.
   */
  public fun selectAll(): Query<Action> = selectAll { _id, description, tostatus_id, singleformonly,
      scriptchain, actiontype, sortorder, filter, skipValidation, requiresInternet,
      requiresSignature, canApplyOnCreate ->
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
      requiresInternet,
      requiresSignature,
      canApplyOnCreate
    )
  }

  /**
   * Returns a query object that does not touch the database until executed. The nullable status id
   * is carried into the query class, where it also decides the SQL comparison operator.
   * Column-to-argument mapping is the same as in selectAll, with tostatus_id, scriptchain,
   * actiontype and filter allowed to be NULL.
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
      requiresSignature: Boolean,
      canApplyOnCreate: Boolean,
    ) -> T,
  ): Query<T> = FindByDomainItemTypeAndStatusIdQuery(domainItemTypeId, domainItemStatusId) { cursor
      ->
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
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!
    )
  }

  /**
   * Same lookup as the generic form, yielding Action records in the query's
   * sortorder-then-description order.
   */
  public fun findByDomainItemTypeAndStatusId(domainItemTypeId: String, domainItemStatusId: String?):
      Query<Action> = findByDomainItemTypeAndStatusId(domainItemTypeId, domainItemStatusId) { _id,
      description, tostatus_id, singleformonly, scriptchain, actiontype, sortorder, filter,
      skipValidation, requiresInternet, requiresSignature, canApplyOnCreate ->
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
      requiresInternet,
      requiresSignature,
      canApplyOnCreate
    )
  }

  /**
   * Same as findByDomainItemTypeAndStatusId but limited to actions whose canApplyOnCreate column
   * equals 1. Status handling and row mapping are unchanged.
   */
  public fun <T : Any> findByDomainItemTypeAndStatusIdAndCanApplyOnCreate(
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
      requiresSignature: Boolean,
      canApplyOnCreate: Boolean,
    ) -> T,
  ): Query<T> = FindByDomainItemTypeAndStatusIdAndCanApplyOnCreateQuery(domainItemTypeId,
      domainItemStatusId) { cursor ->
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
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!
    )
  }

  /**
   * Builds Action records from the canApplyOnCreate-filtered lookup.
   */
  public fun findByDomainItemTypeAndStatusIdAndCanApplyOnCreate(domainItemTypeId: String,
      domainItemStatusId: String?): Query<Action> =
      findByDomainItemTypeAndStatusIdAndCanApplyOnCreate(domainItemTypeId, domainItemStatusId) {
      _id, description, tostatus_id, singleformonly, scriptchain, actiontype, sortorder, filter,
      skipValidation, requiresInternet, requiresSignature, canApplyOnCreate ->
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
      requiresInternet,
      requiresSignature,
      canApplyOnCreate
    )
  }

  /**
   * Unlike the other readers, tostatus_id is passed to the mapper as non-null and read with !!.
   * The query's WHERE keeps only rows with a non-NULL tostatus_id, so the !! holds for every row
   * it returns.
   */
  public fun <T : Any> findByDomainItemTypeWithToStatusId(domainItemTypeId: String, mapper: (
    _id: String,
    description: String,
    tostatus_id: String,
    singleformonly: Boolean,
    scriptchain: String?,
    actiontype: String?,
    sortorder: Long,
    filter: String?,
    skipValidation: Boolean,
    requiresInternet: Boolean,
    requiresSignature: Boolean,
    canApplyOnCreate: Boolean,
  ) -> T): Query<T> = FindByDomainItemTypeWithToStatusIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getBoolean(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getBoolean(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!
    )
  }

  /**
   * Yields FindByDomainItemTypeWithToStatusId records instead of Action, because that type carries
   * tostatus_id as non-null.
   */
  public fun findByDomainItemTypeWithToStatusId(domainItemTypeId: String):
      Query<FindByDomainItemTypeWithToStatusId> =
      findByDomainItemTypeWithToStatusId(domainItemTypeId) { _id, description, tostatus_id,
      singleformonly, scriptchain, actiontype, sortorder, filter, skipValidation, requiresInternet,
      requiresSignature, canApplyOnCreate ->
    FindByDomainItemTypeWithToStatusId(
      _id,
      description,
      tostatus_id,
      singleformonly,
      scriptchain,
      actiontype,
      sortorder,
      filter,
      skipValidation,
      requiresInternet,
      requiresSignature,
      canApplyOnCreate
    )
  }

  /**
   * Looks up rows by _id through GetByIdQuery. The mapper sees the same twelve columns as
   * selectAll.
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
    requiresSignature: Boolean,
    canApplyOnCreate: Boolean,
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
      cursor.getBoolean(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!
    )
  }

  /**
   * Wraps the id lookup so each matching row becomes an Action.
   */
  public fun getById(id: String): Query<Action> = getById(id) { _id, description, tostatus_id,
      singleformonly, scriptchain, actiontype, sortorder, filter, skipValidation, requiresInternet,
      requiresSignature, canApplyOnCreate ->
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
      requiresInternet,
      requiresSignature,
      canApplyOnCreate
    )
  }

  /**
   * Plain INSERT of all twelve columns taken from an Action. If the row conflicts with a
   * uniqueness constraint, the statement fails instead of replacing anything. The result is
   * whatever the driver reports for the statement.
   */
  public fun insertInto(Action: Action): QueryResult<Long> {
    val result = driver.execute(-199896968, """
        |INSERT INTO Action(_id, description, tostatus_id, singleformonly, scriptchain, actiontype, sortorder, filter, skipValidation, requiresInternet, requiresSignature, canApplyOnCreate)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          bindString(0, Action._id)
          bindString(1, Action.description)
          // Nullable fields such as tostatus_id are bound as they are, so a null property becomes
          // SQL NULL.
          bindString(2, Action.tostatus_id)
          bindBoolean(3, Action.singleformonly)
          bindString(4, Action.scriptchain)
          bindString(5, Action.actiontype)
          bindLong(6, Action.sortorder)
          bindString(7, Action.filter)
          bindBoolean(8, Action.skipValidation)
          bindBoolean(9, Action.requiresInternet)
          bindBoolean(10, Action.requiresSignature)
          bindBoolean(11, Action.canApplyOnCreate)
        }
    // Runs after the statement has executed, so listeners of Action re-query and see the new row.
    // The other tables the join queries listen on are not emitted here.
    notifyQueries(-199896968) { emit ->
      emit("Action")
    }
    return result
  }

  /**
   * INSERT OR REPLACE: when the new row conflicts on a uniqueness constraint, SQLite deletes the
   * conflicting row and inserts this one. A second call with the same key therefore leaves one row
   * holding the latest values instead of failing.
   */
  public fun insertOrReplace(Action: Action): QueryResult<Long> {
    val result = driver.execute(363433017, """
        |INSERT OR REPLACE INTO Action(_id, description, tostatus_id, singleformonly, scriptchain, actiontype, sortorder, filter, skipValidation, requiresInternet, requiresSignature, canApplyOnCreate)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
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
          bindBoolean(10, Action.requiresSignature)
          bindBoolean(11, Action.canApplyOnCreate)
        }
    notifyQueries(363433017) { emit ->
      emit("Action")
    }
    return result
  }

  /**
   * Inserts from separate arguments and takes every column except sortorder. The eleven
   * placeholders are bound in the same order as the column list.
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
    requiresSignature: Boolean,
    canApplyOnCreate: Boolean,
  ): QueryResult<Long> {
    // Here the parameter count is 11, matching the eleven placeholders. Binding indices shift down
    // by one after actiontype, because sortorder is absent from this column list.
    val result = driver.execute(235713016, """
        |INSERT INTO Action(_id, description, tostatus_id, singleformonly, scriptchain, actiontype, filter, skipValidation, requiresInternet, requiresSignature, canApplyOnCreate)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, _id)
          bindString(1, description)
          bindString(2, tostatus_id)
          bindBoolean(3, singleformonly)
          bindString(4, scriptchain)
          bindString(5, actiontype)
          bindString(6, filter)
          bindBoolean(7, skipValidation)
          bindBoolean(8, requiresInternet)
          bindBoolean(9, requiresSignature)
          bindBoolean(10, canApplyOnCreate)
        }
    notifyQueries(235713016) { emit ->
      emit("Action")
    }
    return result
  }

  /**
   * Takes an Action but writes the same eleven columns as insert, binding filter at index 6.
   */
  public fun insertFullObject(Action: Action): QueryResult<Long> {
    val result = driver.execute(-1944993082, """
        |INSERT INTO Action(_id, description, tostatus_id, singleformonly, scriptchain, actiontype, filter, skipValidation, requiresInternet, requiresSignature, canApplyOnCreate)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, Action._id)
          bindString(1, Action.description)
          bindString(2, Action.tostatus_id)
          bindBoolean(3, Action.singleformonly)
          bindString(4, Action.scriptchain)
          bindString(5, Action.actiontype)
          bindString(6, Action.filter)
          bindBoolean(7, Action.skipValidation)
          bindBoolean(8, Action.requiresInternet)
          bindBoolean(9, Action.requiresSignature)
          bindBoolean(10, Action.canApplyOnCreate)
        }
    notifyQueries(-1944993082) { emit ->
      emit("Action")
    }
    return result
  }

  /**
   * Deletes every Action row that the link table ties to the given domain item type, including
   * actions also linked to other types. The DomainItemType_Action rows themselves are not deleted
   * by this statement.
   */
  public fun deleteByDomainItemType(domainItemTypeId: String): QueryResult<Long> {
    // The subquery collects the action ids joined to the type and the outer DELETE removes those
    // ids. An id that appears in several link rows is still deleted once.
    val result = driver.execute(1640336146, """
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
    // Only "Action" is emitted, so queries listening on the link tables are notified through their
    // Action registration.
    notifyQueries(1640336146) { emit ->
      emit("Action")
    }
    return result
  }

  /**
   * Query whose SQL text depends on whether the status id is null. The class holds both ids so
   * that execute can rebuild the statement on every run.
   */
  private inner class FindByDomainItemTypeAndStatusIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    public val domainItemStatusId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on all three tables the SQL reads. A change reported on Action,
     * DomainItemType_Action or Action_Group makes the query re-run.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Action", "DomainItemType_Action", "Action_Group", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Action", "DomainItemType_Action", "Action_Group", listener = listener)
    }

    /**
     * A null status id switches the comparison to IS, because "fromstatus_id = NULL" never matches
     * in SQL while "IS NULL" does. For example, null gives "fromstatus_id IS ?" with NULL bound,
     * matching link rows with no from-status, while "s1" gives "fromstatus_id = ?" bound to "s1".
     * The identifier is null because the text varies between those two forms, so the driver has no
     * single key for reusing a prepared statement. The Action_Group join keeps only actions with a
     * row for group_id '2', a fixed literal and not a parameter. Results are ordered by sortorder,
     * then description.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT a._id, a.description, a.tostatus_id, a.singleformonly, a.scriptchain, a.actiontype, a.sortorder, a.filter, a.skipValidation, a.requiresInternet, a.requiresSignature, a.canApplyOnCreate
    |FROM Action a
    |INNER JOIN DomainItemType_Action dita
    |  ON dita.action_id = a._id
    |INNER JOIN Action_Group ag
    |  ON ag.action_id = a._id AND ag.group_id = '2'
    |WHERE dita.domainitemtype_id = ? AND dita.fromstatus_id ${if (domainItemStatusId == null)
        "IS" else "="} ?
    |ORDER BY sortorder, a.description
    """.trimMargin(), mapper, 2) {
      bindString(0, domainItemTypeId)
      // Bound even when null, which the IS form needs in order to compare against NULL.
      bindString(1, domainItemStatusId)
    }

    override fun toString(): String = "Action.sq:findByDomainItemTypeAndStatusId"
  }

  /**
   * Same structure, listeners and null-dependent SQL as FindByDomainItemTypeAndStatusIdQuery, with
   * one extra condition in execute.
   */
  private inner class FindByDomainItemTypeAndStatusIdAndCanApplyOnCreateQuery<out T : Any>(
    public val domainItemTypeId: String,
    public val domainItemStatusId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Action", "DomainItemType_Action", "Action_Group", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Action", "DomainItemType_Action", "Action_Group", listener = listener)
    }

    /**
     * Adds "a.canApplyOnCreate = 1", which compares the stored boolean against its integer form
     * for true. Everything else matches the unfiltered query, including the null identifier and
     * the IS/= switch.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT a._id, a.description, a.tostatus_id, a.singleformonly, a.scriptchain, a.actiontype, a.sortorder, a.filter, a.skipValidation, a.requiresInternet, a.requiresSignature, a.canApplyOnCreate
    |FROM Action a
    |INNER JOIN DomainItemType_Action dita
    |  ON dita.action_id = a._id
    |INNER JOIN Action_Group ag
    |  ON ag.action_id = a._id AND ag.group_id = '2'  
    |WHERE dita.domainitemtype_id = ? AND dita.fromstatus_id ${if (domainItemStatusId == null)
        "IS" else "="} ? AND a.canApplyOnCreate = 1
    |ORDER BY sortorder, a.description
    """.trimMargin(), mapper, 2) {
      bindString(0, domainItemTypeId)
      bindString(1, domainItemStatusId)
    }

    override fun toString(): String =
        "Action.sq:findByDomainItemTypeAndStatusIdAndCanApplyOnCreate"
  }

  /**
   * Listens only on Action and DomainItemType_Action, the two tables its SQL joins.
   */
  private inner class FindByDomainItemTypeWithToStatusIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Action", "DomainItemType_Action", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Action", "DomainItemType_Action", listener = listener)
    }

    /**
     * DISTINCT collapses repeats: one action can have several link rows for the same type, for
     * instance with different from-statuses, and the join would otherwise return it once per link
     * row. Without ORDER BY, row order is not fixed. The SQL text never changes, so a fixed
     * identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-691937106, """
    |SELECT DISTINCT a._id, a.description, a.tostatus_id, a.singleformonly, a.scriptchain, a.actiontype, a.sortorder, a.filter, a.skipValidation, a.requiresInternet, a.requiresSignature, a.canApplyOnCreate
    |FROM Action a
    |INNER JOIN DomainItemType_Action dita ON dita.action_id = a._id
    |WHERE dita.domainitemtype_id = ? AND a.tostatus_id IS NOT NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "Action.sq:findByDomainItemTypeWithToStatusId"
  }

  /**
   * Keyed only on the id and registered only on Action, the single table it reads.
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
     * Matches on _id with a fixed SQL text. Whether at most one row comes back depends on the
     * table's constraints, so callers choose how to execute the result.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(979352809, """
    |SELECT Action._id, Action.description, Action.tostatus_id, Action.singleformonly, Action.scriptchain, Action.actiontype, Action.sortorder, Action.filter, Action.skipValidation, Action.requiresInternet, Action.requiresSignature, Action.canApplyOnCreate
    |FROM Action
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Action.sq:getById"
  }
}
