/*
 * Keeps a queue of operations in the OperationQueueItem table, each with an optional type, a
 * required params string and an optional date. Items are added with insertInto and looked up by
 * type, oldest date first, or by params. Presence is tested with a count, and items are removed by
 * params. Each write notifies the "OperationQueueItem" table name after it runs, and every read
 * here, including the three inner query classes, listens on that name. Observed results therefore
 * refresh after inserts and deletes.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class OperationQueueItemQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * operation_params is asserted non-null, so a null there throws, while operation_type and date
   * stay nullable; with no ORDER BY the row order is not defined.
   */
  public fun <T : Any> selectAll(mapper: (
    operation_type: String?,
    operation_params: String,
    date: Long?,
  ) -> T): Query<T> = Query(934_396_901, arrayOf("OperationQueueItem"), driver,
      "OperationQueueItem.sq", "selectAll", """
      |SELECT OperationQueueItem.operation_type, OperationQueueItem.operation_params, OperationQueueItem.date
      |FROM OperationQueueItem
      """.trimMargin()
      ) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  public fun selectAll(): Query<OperationQueueItem> = selectAll { operation_type, operation_params, date ->
    OperationQueueItem(
      operation_type,
      operation_params,
      date
    )
  }

  /**
   * operationType may be null to select items that have no type; GetByOperationTypeQuery adapts
   * the SQL for that case.
   */
  public fun <T : Any> getByOperationType(operationType: String?, mapper: (
    operation_type: String?,
    operation_params: String,
    date: Long?,
  ) -> T): Query<T> = GetByOperationTypeQuery(operationType) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  public fun getByOperationType(operationType: String?): Query<OperationQueueItem> =
      getByOperationType(operationType) { operation_type, operation_params, date ->
    OperationQueueItem(
      operation_type,
      operation_params,
      date
    )
  }

  /**
   * COUNT(*) returns exactly one row even when nothing matches, so column 0 is never null: params
   * never inserted give 0, and the same params inserted twice give 2.
   */
  public fun containsOperationWithParams(params: String): Query<Long> = ContainsOperationWithParamsQuery(params) { cursor ->
    cursor.getLong(0)!!
  }

  public fun <T : Any> getByOperationParams(operation_params: String, mapper: (
    operation_type: String?,
    operation_params: String,
    date: Long?,
  ) -> T): Query<T> = GetByOperationParamsQuery(operation_params) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  public fun getByOperationParams(operation_params: String): Query<OperationQueueItem> =
      getByOperationParams(operation_params) { operation_type, operation_params_, date ->
    OperationQueueItem(
      operation_type,
      operation_params_,
      date
    )
  }

  /**
   * date goes through bindLong, so a null date is stored as SQL NULL and read back as null by the
   * selects.
   */
  public fun insertInto(
    operation_type: String?,
    operation_params: String,
    date: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(1_523_895_257, """
        |INSERT INTO OperationQueueItem (operation_type, operation_params, date)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, operation_type)
          bindString(1, operation_params)
          bindLong(2, date)
        }
    notifyQueries(1_523_895_257) { emit ->
      emit("OperationQueueItem")
    }
    return result
  }

  public fun deleteByParams(operation_params: String): QueryResult<Long> {
    // Removes every row whose params equal the argument, not only the oldest; the returned result
    // holds the driver's affected-row count.
    val result = driver.execute(1_894_500_008, """
        |DELETE FROM OperationQueueItem
        |WHERE operation_params = ?
        """.trimMargin(), 1) {
          bindString(0, operation_params)
        }
    // Sent even when nothing was deleted, so listeners re-run after every call.
    notifyQueries(1_894_500_008) { emit ->
      emit("OperationQueueItem")
    }
    return result
  }

  private inner class GetByOperationTypeQuery<out T : Any>(
    public val operationType: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OperationQueueItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OperationQueueItem", listener = listener)
    }

    /**
     * With a null operationType the WHERE uses IS, because = NULL matches no row in SQL. For
     * example, null yields "operation_type IS ?" with NULL bound, and "sync" yields
     * "operation_type = ?". No statement identifier is passed, since the SQL text differs between
     * the two forms.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT oqt.operation_type, oqt.operation_params, oqt.date
    |FROM OperationQueueItem oqt
    |WHERE oqt.operation_type ${ if (operationType == null) "IS" else "=" } ?
    |ORDER BY date ASC
    """.trimMargin(), mapper, 1) {
      // The same nullable value is bound in both forms, so the single placeholder count stays
      // correct.
      bindString(0, operationType)
    }

    override fun toString(): String = "OperationQueueItem.sq:getByOperationType"
  }

  private inner class ContainsOperationWithParamsQuery<out T : Any>(
    public val params: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Listening under OperationQueueItem, the name insertInto and deleteByParams emit, makes an
     * observed count update after each write.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OperationQueueItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OperationQueueItem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_103_839_500, """
    |SELECT COUNT(*)
    |FROM OperationQueueItem
    |WHERE operation_params = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, params)
    }

    override fun toString(): String = "OperationQueueItem.sq:containsOperationWithParams"
  }

  private inner class GetByOperationParamsQuery<out T : Any>(
    public val operation_params: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OperationQueueItem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OperationQueueItem", listener = listener)
    }

    /**
     * Unlike getByOperationType there is no ORDER BY, so items sharing params come back in
     * undefined order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-99_698_976, """
    |SELECT oqt.operation_type, oqt.operation_params, oqt.date
    |FROM OperationQueueItem oqt
    |WHERE oqt.operation_params = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, operation_params)
    }

    override fun toString(): String = "OperationQueueItem.sq:getByOperationParams"
  }
}
