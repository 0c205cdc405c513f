/*
 * Wraps SQL access to the OperationQueueItem table through a SqlDriver. It offers three read
 * queries, returned as lazy Query objects, and two writes that run immediately. Each read takes an
 * optional mapper over the three columns (type, params, date), and an overload without a mapper
 * builds OperationQueueItem rows. The parameterised reads are inner classes that run their SQL
 * only when executed and register listeners on the table name. insertInto and deleteByParams call
 * notifyQueries with that same name after writing, so live queries re-run once the table changes.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class OperationQueueItemQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * The mapper's column order follows SELECT *, so the table's columns must stay in the order
   * type, params, date. The params column is forced non-null with !!, so a NULL stored there would
   * throw.
   */
  fun <T : Any> selectAll(mapper: (
    operation_type: String?,
    operation_params: String,
    date: Long?
  ) -> T): Query<T> = Query(934396901, arrayOf("OperationQueueItem"), driver, "OperationQueueItem.sq",
      "selectAll", """
  |SELECT *
  |FROM OperationQueueItem
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  fun selectAll(): Query<OperationQueueItem> = selectAll { operation_type, operation_params, date ->
    OperationQueueItem(
      operation_type,
      operation_params,
      date
    )
  }

  /**
   * Results come back oldest first, ordered by date ascending, and passing null selects the rows
   * whose type is NULL.
   */
  fun <T : Any> getByOperationType(operationType: String?, mapper: (
    operation_type: String?,
    operation_params: String,
    date: Long?
  ) -> T): Query<T> = GetByOperationTypeQuery(operationType) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  fun getByOperationType(operationType: String?): Query<OperationQueueItem> = getByOperationType(operationType) { operation_type_, operation_params, date ->
    OperationQueueItem(
      operation_type_,
      operation_params,
      date
    )
  }

  /**
   * Yields the row count, not a boolean: zero means no queued row has these params, and two
   * duplicate rows would give 2.
   */
  fun containsOperationWithParams(params: String): Query<Long> = ContainsOperationWithParamsQuery(params) { cursor ->
    cursor.getLong(0)!!
  }

  fun <T : Any> getByOperationParams(operation_params: String, mapper: (
    operation_type: String?,
    operation_params: String,
    date: Long?
  ) -> T): Query<T> = GetByOperationParamsQuery(operation_params) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  fun getByOperationParams(operation_params: String): Query<OperationQueueItem> = getByOperationParams(operation_params) { operation_type, operation_params_, date ->
    OperationQueueItem(
      operation_type,
      operation_params_,
      date
    )
  }

  fun insertInto(
    operation_type: String?,
    operation_params: String,
    date: Long?
  ) {
    // The statement runs at once rather than lazily, and no uniqueness is checked here, so a
    // caller that wants one row per params can test containsOperationWithParams first.
    driver.execute(1523895257, """
        |INSERT INTO OperationQueueItem (operation_type, operation_params, date)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, operation_type)
          bindString(1, operation_params)
          bindLong(2, date)
        }
    // Runs after the write, so listeners attached to the table name re-run their queries and see
    // the new row.
    notifyQueries(1523895257) { emit ->
      emit("OperationQueueItem")
    }
  }

  /**
   * Removes every row whose params match exactly, duplicates included; when nothing matches,
   * nothing is deleted and listeners are still notified.
   */
  fun deleteByParams(operation_params: String) {
    driver.execute(1894500008, """
        |DELETE FROM OperationQueueItem
        |WHERE operation_params = ?
        """.trimMargin(), 1) {
          bindString(0, operation_params)
        }
    notifyQueries(1894500008) { emit ->
      emit("OperationQueueItem")
    }
  }

  private inner class GetByOperationTypeQuery<out T : Any>(
    val operationType: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("OperationQueueItem"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("OperationQueueItem"), listener = listener)
    }

    /**
     * SQL equality with NULL never matches, so for a null type the operator switches to IS and the
     * bound null selects untyped rows. Because the SQL text varies with the argument, no fixed
     * statement identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM OperationQueueItem oqt
    |WHERE oqt.operation_type ${ if (operationType == null) "IS" else "=" } ?
    |ORDER BY date ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, operationType)
    }

    override fun toString(): String = "OperationQueueItem.sq:getByOperationType"
  }

  private inner class ContainsOperationWithParamsQuery<out T : Any>(
    val params: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("OperationQueueItem"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("OperationQueueItem"), listener = listener)
    }

    /**
     * COUNT(*) always returns exactly one row, which is why the mapper's !! on column 0 holds even
     * when nothing matches.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1103839500, """
    |SELECT COUNT(*)
    |FROM OperationQueueItem
    |WHERE operation_params = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, params)
    }

    override fun toString(): String = "OperationQueueItem.sq:containsOperationWithParams"
  }

  private inner class GetByOperationParamsQuery<out T : Any>(
    val operation_params: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("OperationQueueItem"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("OperationQueueItem"), listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-99698976, """
    |SELECT *
    |FROM OperationQueueItem oqt
    |WHERE oqt.operation_params = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, operation_params)
    }

    override fun toString(): String = "OperationQueueItem.sq:getByOperationParams"
  }
}
