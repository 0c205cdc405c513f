/*
 * Reads, inserts and deletes rows of the DomainItemTask table through a SqlDriver, and each read
 * returns a Query that hands the eleven columns, in a fixed order, either to a caller's mapper or
 * to a DomainItemTask constructor. The unfiltered read uses a Query with a fixed identifier. The
 * two filtered reads use inner Query classes that build their SQL when executed and listen on the
 * "DomainItemTask" table. Each write runs its statement and then calls notifyQueries with that
 * table name, so listening queries learn they should re-run. A nullable filter argument switches
 * its comparison between IS and =.
 */
package tables.tasks

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DomainItemTaskQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 10 follow the column order of the SELECT, and getLong or getString matches
   * each column's declared type, so reordering the SELECT means reordering these reads too. The
   * numeric identifier stays constant because the SQL text never varies, which lets the driver
   * reuse the statement.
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
  ) -> T): Query<T> = Query(-1034535386, arrayOf("DomainItemTask"), driver, "DomainItemTask.sq",
      "selectAll", """
  |SELECT DomainItemTask.assignedTo, DomainItemTask.assignedToName, DomainItemTask.comments, DomainItemTask.description, DomainItemTask.domainItemTypeId, DomainItemTask.domainId, DomainItemTask.duration, DomainItemTask.effort, DomainItemTask.taskName, DomainItemTask.seqId, DomainItemTask.taskSid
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
   * Passes the mapper's arguments straight into DomainItemTask in the same positional order, so
   * the constructor order must match the SELECT.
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
   * The taskSid is captured in FindByTaskSidQuery and bound only when the query executes. Passing
   * null yields "taskSid IS ?" bound to null, which matches rows whose taskSid is null, whereas "=
   * NULL" would match none.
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
   * The lambda's last parameter is named taskSid_ so it does not shadow this method's taskSid
   * argument.
   */
  public fun findByTaskSid(taskSid: Long?): Query<DomainItemTask> =
      findByTaskSid(taskSid) { assignedTo, assignedToName, comments, description, domainItemTypeId,
      domainId, duration, effort, taskName, seqId, taskSid_ ->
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
      taskSid_
    )
  }

  /**
   * Works like findByTaskSid, but filters on domainItemTypeId, binding it as a string.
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

  /**
   * The domainItemTypeId_ name keeps the row value apart from the filter argument.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String?): Query<DomainItemTask> =
      findByDomainItemTypeId(domainItemTypeId) { assignedTo, assignedToName, comments, description,
      domainItemTypeId_, domainId, duration, effort, taskName, seqId, taskSid ->
    DomainItemTask(
      assignedTo,
      assignedToName,
      comments,
      description,
      domainItemTypeId_,
      domainId,
      duration,
      effort,
      taskName,
      seqId,
      taskSid
    )
  }

  /**
   * Binds all eleven values at indices 0 to 10 in the INSERT's column order. The parameter shares
   * its name with its type, so DomainItemTask below refers to the argument.
   */
  public fun insertInto(DomainItemTask: DomainItemTask): QueryResult<Long> {
    val result = driver.execute(616536504, """
    |INSERT INTO DomainItemTask(assignedTo, assignedToName, comments, description, domainItemTypeId, domainId, duration, effort, taskName, seqId, taskSid)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 11) {
      bindLong(0, DomainItemTask.assignedTo)
      bindString(1, DomainItemTask.assignedToName)
      bindString(2, DomainItemTask.comments)
      bindString(3, DomainItemTask.description)
      bindString(4, DomainItemTask.domainItemTypeId)
      bindLong(5, DomainItemTask.domainId)
      bindLong(6, DomainItemTask.duration)
      bindString(7, DomainItemTask.effort)
      bindString(8, DomainItemTask.taskName)
      bindLong(9, DomainItemTask.seqId)
      bindLong(10, DomainItemTask.taskSid)
    }
    // Runs after the statement, so listeners on the table re-query only once the new row is
    // written.
    notifyQueries(616536504) { emit ->
      emit("DomainItemTask")
    }
    return result
  }

  /**
   * The arguments come in the opposite order to the method name, with domainItemTypeId first. For
   * example, "A" and null produce "WHERE domainItemTypeId = ? AND taskSid IS ?". The statement
   * identifier is null because the SQL text depends on which arguments are null.
   */
  public fun deleteByTaskSidAndDomainItemTypeId(domainItemTypeId: String?, taskSid: Long?):
      QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM DomainItemTask
        |WHERE domainItemTypeId ${if (domainItemTypeId == null) "IS" else "="} ? AND taskSid ${if (taskSid == null) "IS" else "="} ?
        """.trimMargin(), 2) {
      bindString(0, domainItemTypeId)
      bindLong(1, taskSid)
    }
    // Notification uses a fixed identifier even though the statement itself has none.
    notifyQueries(1270845435) { emit ->
      emit("DomainItemTask")
    }
    return result
  }

  /**
   * Removes every row with a matching domainItemTypeId; null removes the rows whose
   * domainItemTypeId is null.
   */
  public fun deleteByDomainItemTypeId(domainItemTypeId: String?): QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM DomainItemTask
        |WHERE domainItemTypeId ${if (domainItemTypeId == null) "IS" else "="} ?
        """.trimMargin(), 1) {
      bindString(0, domainItemTypeId)
    }
    notifyQueries(415215885) { emit ->
      emit("DomainItemTask")
    }
    return result
  }

  /**
   * Inner, so it uses the enclosing class's driver. Listeners attach to the table name, so any
   * notifyQueries emitting "DomainItemTask" reaches them.
   */
  private inner class FindByTaskSidQuery<out T : Any>(
    public val taskSid: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemTask", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemTask", listener = listener)
    }

    /**
     * The SQL is rebuilt on every execution from the captured taskSid, which is why no statement
     * identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemTask.assignedTo, DomainItemTask.assignedToName, DomainItemTask.comments, DomainItemTask.description, DomainItemTask.domainItemTypeId, DomainItemTask.domainId, DomainItemTask.duration, DomainItemTask.effort, DomainItemTask.taskName, DomainItemTask.seqId, DomainItemTask.taskSid
    |FROM DomainItemTask
    |WHERE taskSid ${if (taskSid == null) "IS" else "="} ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, taskSid)
    }

    override fun toString(): String = "DomainItemTask.sq:findByTaskSid"
  }

  /**
   * Mirrors FindByTaskSidQuery, but filters on domainItemTypeId as a string.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemTask", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemTask", listener = listener)
    }

    /**
     * As above, the IS or = choice is made per execution, so null and non-null arguments give
     * different SQL text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DomainItemTask.assignedTo, DomainItemTask.assignedToName, DomainItemTask.comments, DomainItemTask.description, DomainItemTask.domainItemTypeId, DomainItemTask.domainId, DomainItemTask.duration, DomainItemTask.effort, DomainItemTask.taskName, DomainItemTask.seqId, DomainItemTask.taskSid
    |FROM DomainItemTask
    |WHERE domainItemTypeId ${if (domainItemTypeId == null) "IS" else "="} ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "DomainItemTask.sq:findByDomainItemTypeId"
  }
}
