/*
 * Reads and writes rows of the DomainItemTask table through a SqlDriver. Each lookup comes in two
 * forms: a generic one that hands the eleven cursor columns to a caller-supplied mapper, and an
 * overload that builds a DomainItemTask from them. The mappers read columns by position 0 to 10,
 * so SELECT * only lines up while the table's column order matches the insert's column list. Every
 * write runs its statement and then notifies listeners on "DomainItemTask", which are the
 * listeners the two inner query classes register, so open queries re-run after a change.
 */
package tables.tasks

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extending TransacterImpl provides the notifyQueries call the writes use, which reaches listeners
 * registered on the same driver.
 */
public class DomainItemTaskQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Query is built with a fixed identifier and the table list arrayOf("DomainItemTask"), so it
   * re-runs on any notification for that table; every column is read with a nullable getter.
   */
  public fun <T : Any> selectAll(mapper: (
    assignedTo: Long?,
    assignedToName: String?,
    comments: String?,
    description: String?,
    domainItemTypeId: String?,
    domainId: Long?,
    duration: Long?,
    effort: String?,
    taskName: String?,
    seqId: Long?,
    taskSid: Long?,
  ) -> T): Query<T> = Query(-1_034_535_386, arrayOf("DomainItemTask"), driver, "DomainItemTask.sq",
      "selectAll", """
  |SELECT *
  |FROM DomainItemTask
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * Positional lambda parameters are passed straight into the DomainItemTask constructor in column
   * order.
   */
  public fun selectAll(): Query<DomainItemTask> = selectAll { assignedTo, assignedToName, comments,
      description, domainItemTypeId, domainId, duration, effort, taskName, seqId, taskSid ->
    DomainItemTask(
      assignedTo,
      assignedToName,
      comments,
      description,
      domainItemTypeId,
      domainId,
      duration,
      effort,
      taskName,
      seqId,
      taskSid
    )
  }

  /**
   * SQL is not fixed here; FindByTaskSidQuery builds it on each execution, so the filter follows
   * the current taskSid.
   */
  public fun <T : Any> findByTaskSid(taskSid: Long?, mapper: (
    assignedTo: Long?,
    assignedToName: String?,
    comments: String?,
    description: String?,
    domainItemTypeId: String?,
    domainId: Long?,
    duration: Long?,
    effort: String?,
    taskName: String?,
    seqId: Long?,
    taskSid: Long?,
  ) -> T): Query<T> = FindByTaskSidQuery(taskSid) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  /**
   * Same column order as the generic form; a null taskSid finds rows whose taskSid column is NULL.
   */
  public fun findByTaskSid(taskSid: Long?): Query<DomainItemTask> = findByTaskSid(taskSid) {
      assignedTo, assignedToName, comments, description, domainItemTypeId, domainId, duration,
      effort, taskName, seqId, taskSid ->
    DomainItemTask(
      assignedTo,
      assignedToName,
      comments,
      description,
      domainItemTypeId,
      domainId,
      duration,
      effort,
      taskName,
      seqId,
      taskSid
    )
  }

  /**
   * Filtering is deferred to FindByDomainItemTypeIdQuery, which picks IS or = when it runs.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String?, mapper: (
    assignedTo: Long?,
    assignedToName: String?,
    comments: String?,
    description: String?,
    domainItemTypeId: String?,
    domainId: Long?,
    duration: Long?,
    effort: String?,
    taskName: String?,
    seqId: Long?,
    taskSid: Long?,
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getLong(10)
    )
  }

  public fun findByDomainItemTypeId(domainItemTypeId: String?): Query<DomainItemTask> =
      findByDomainItemTypeId(domainItemTypeId) { assignedTo, assignedToName, comments, description,
      domainItemTypeId, domainId, duration, effort, taskName, seqId, taskSid ->
    DomainItemTask(
      assignedTo,
      assignedToName,
      comments,
      description,
      domainItemTypeId,
      domainId,
      duration,
      effort,
      taskName,
      seqId,
      taskSid
    )
  }

  public fun insertInto(domainItemTask: DomainItemTask) {
    // The non-null identifier 616_536_504 lets the driver reuse a prepared statement, since this
    // SQL text never changes; 11 is the placeholder count.
    driver.execute(616_536_504, """
        |INSERT INTO DomainItemTask(assignedTo, assignedToName, comments, description, domainItemTypeId, domainId, duration, effort, taskName, seqId, taskSid)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Bind indexes 0 to 10 must follow the INSERT column list exactly, or values land in the
          // wrong columns.
          bindLong(0, domainItemTask.assignedTo)
          bindString(1, domainItemTask.assignedToName)
          bindString(2, domainItemTask.comments)
          bindString(3, domainItemTask.description)
          bindString(4, domainItemTask.domainItemTypeId)
          bindLong(5, domainItemTask.domainId)
          bindLong(6, domainItemTask.duration)
          bindString(7, domainItemTask.effort)
          bindString(8, domainItemTask.taskName)
          bindLong(9, domainItemTask.seqId)
          bindLong(10, domainItemTask.taskSid)
        }
    // Without this notification, queries observing DomainItemTask would keep showing rows from
    // before the insert.
    notifyQueries(616_536_504) { emit ->
      emit("DomainItemTask")
    }
  }

  public fun deleteByTaskSidAndDomainItemTypeId(domainItemTypeId: String?, taskSid: Long?) {
    // Identifier is null because the SQL text varies with which arguments are null. For example,
    // domainItemTypeId null and taskSid 5 give "domainItemTypeId IS ? AND taskSid = ?", binding
    // null then 5.
    driver.execute(null, """
        |DELETE FROM DomainItemTask
        |WHERE domainItemTypeId ${ if (domainItemTypeId == null) "IS" else "=" } ? AND taskSid ${ if (taskSid == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
          // Binding order follows the WHERE clause, type id first, even though the method takes it
          // before taskSid.
          bindString(0, domainItemTypeId)
          bindLong(1, taskSid)
        }
    notifyQueries(1_270_845_435) { emit ->
      emit("DomainItemTask")
    }
  }

  public fun deleteByDomainItemTypeId(domainItemTypeId: String?) {
    // A null argument deletes only rows whose domainItemTypeId is NULL, not every row.
    driver.execute(null, """
        |DELETE FROM DomainItemTask
        |WHERE domainItemTypeId ${ if (domainItemTypeId == null) "IS" else "=" } ?
        """.trimMargin(), 1) {
          bindString(0, domainItemTypeId)
        }
    notifyQueries(415_215_885) { emit ->
      emit("DomainItemTask")
    }
  }

  /**
   * Inner class so it can reach the outer driver; listeners attach by table name, not by parameter
   * value.
   */
  private inner class FindByTaskSidQuery<out T : Any>(
    public val taskSid: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemTask", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemTask", listener = listener)
    }

    /**
     * Switching to IS for null matters because "= NULL" matches no row in SQL, so a null taskSid
     * would otherwise return nothing.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM DomainItemTask
    |WHERE taskSid ${ if (taskSid == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, taskSid)
    }

    override fun toString(): String = "DomainItemTask.sq:findByTaskSid"
  }

  /**
   * Mirrors FindByTaskSidQuery, but filters on the string domainItemTypeId column.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemTask", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemTask", listener = listener)
    }

    /**
     * The SQL is rebuilt on each execution, so a null domainItemTypeId yields IS and an uncached
     * statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM DomainItemTask
    |WHERE domainItemTypeId ${ if (domainItemTypeId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "DomainItemTask.sq:findByDomainItemTypeId"
  }
}
