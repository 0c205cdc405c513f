/*
 * Reads and writes rows of the PelnetixInspectionAnswers table through a SqlDriver. Each query
 * that takes a mapper reads columns by position, and a matching overload builds
 * PelnetixInspectionAnswers rows from them. The lookups with parameters are inner Query subclasses
 * that keep their arguments and run SQL only when executed. insert and deleteAll notify listeners
 * on the table name, and the Query classes register on that name, so live queries re-run after
 * writes.
 */
package pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PelnetixInspectionAnswersQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns follow SELECT * order: answerId, inspectionId, questionId. The !! on index 1 throws if
   * a row holds a null inspectionId. The number is the key the driver may use to cache the
   * prepared statement.
   */
  public fun <T : Any> selectAll(mapper: (
    answerId: Long?,
    inspectionId: Long,
    questionId: Long?,
  ) -> T): Query<T> = Query(-881882998, arrayOf("PelnetixInspectionAnswers"), driver,
      "PelnetixInspectionAnswers.sq", "selectAll",
      """
      |SELECT *
      |FROM PelnetixInspectionAnswers
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)
    )
  }

  /**
   * Passes the row constructor as the mapper, so callers get PelnetixInspectionAnswers objects
   * without writing one.
   */
  public fun selectAll(): Query<PelnetixInspectionAnswers> = selectAll { answerId, inspectionId,
      questionId ->
    PelnetixInspectionAnswers(
      answerId,
      inspectionId,
      questionId
    )
  }

  /**
   * No SQL runs here: the returned query binds inspectionId each time it is executed.
   */
  public fun <T : Any> findByInspectionId(inspectionId: Long, mapper: (
    answerId: Long?,
    inspectionId: Long,
    questionId: Long?,
  ) -> T): Query<T> = FindByInspectionIdQuery(inspectionId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)
    )
  }

  public fun findByInspectionId(inspectionId: Long): Query<PelnetixInspectionAnswers> =
      findByInspectionId(inspectionId) { answerId, inspectionId_, questionId ->
    PelnetixInspectionAnswers(
      answerId,
      inspectionId_,
      questionId
    )
  }

  public fun <T : Any> findByInspectionIdAndQuestionId(
    inspectionId: Long,
    questionId: Long?,
    mapper: (
      answerId: Long?,
      inspectionId: Long,
      questionId: Long?,
    ) -> T,
  ): Query<T> = FindByInspectionIdAndQuestionIdQuery(inspectionId, questionId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)
    )
  }

  public fun findByInspectionIdAndQuestionId(inspectionId: Long, questionId: Long?):
      Query<PelnetixInspectionAnswers> =
      findByInspectionIdAndQuestionId(inspectionId, questionId) { answerId, inspectionId_,
      questionId_ ->
    PelnetixInspectionAnswers(
      answerId,
      inspectionId_,
      questionId_
    )
  }

  /**
   * Binds the three columns by zero-based index, and a null answerId or questionId is stored as
   * SQL NULL.
   */
  public fun insert(PelnetixInspectionAnswers: PelnetixInspectionAnswers) {
    driver.execute(-934638764, """
        |INSERT INTO PelnetixInspectionAnswers(answerId, inspectionId, questionId)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindLong(0, PelnetixInspectionAnswers.answerId)
      bindLong(1, PelnetixInspectionAnswers.inspectionId)
      bindLong(2, PelnetixInspectionAnswers.questionId)
        }
    // Notifying the table name makes live queries registered on PelnetixInspectionAnswers re-run
    // after the insert. The key matches the execute identifier.
    notifyQueries(-934638764) { emit ->
      emit("PelnetixInspectionAnswers")
    }
  }

  /**
   * Removes every row with no bound parameters, then notifies listeners in the same way insert
   * does.
   */
  public fun deleteAll() {
    driver.execute(475383163, """DELETE FROM PelnetixInspectionAnswers""", 0)
    notifyQueries(475383163) { emit ->
      emit("PelnetixInspectionAnswers")
    }
  }

  private inner class FindByInspectionIdQuery<out T : Any>(
    public val inspectionId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name ties this query to the notifyQueries calls in insert and
     * deleteAll.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("PelnetixInspectionAnswers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PelnetixInspectionAnswers", listener = listener)
    }

    /**
     * Uses the stored inspectionId on every execution, so re-running the same object reflects the
     * table's current rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1061772838, """
    |SELECT *
    |FROM PelnetixInspectionAnswers
    |WHERE inspectionId = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, inspectionId)
    }

    /**
     * Reports the .sq file and query label as the query's text form.
     */
    override fun toString(): String = "PelnetixInspectionAnswers.sq:findByInspectionId"
  }

  private inner class FindByInspectionIdAndQuestionIdQuery<out T : Any>(
    public val inspectionId: Long,
    public val questionId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PelnetixInspectionAnswers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PelnetixInspectionAnswers", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM PelnetixInspectionAnswers
    |WHERE inspectionId = ? AND questionId ${ if (questionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, inspectionId)
      bindLong(1, questionId)
    }

    override fun toString(): String =
        "PelnetixInspectionAnswers.sq:findByInspectionIdAndQuestionId"
  }
}
