/*
 * Gives typed access to the PelnetixInspectionAnswers table: reading every row, rows for one
 * inspection, or rows for one inspection and question, plus inserting one row and deleting every
 * row. The read methods return Query objects that run their SQL only when executed, and they pass
 * cursor columns 0 to 2 to a caller's mapper. The overloads without a mapper build
 * PelnetixInspectionAnswers values. The write methods run through the driver and then notify
 * listeners on the table name, so any query watching that table can re-run.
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
   * Only inspectionId, column 1, is asserted non-null with !!. answerId and questionId stay
   * nullable. The mapper must return a non-null T.
   */
  public fun <T : Any> selectAll(mapper: (
    answerId: Long?,
    inspectionId: Long,
    questionId: Long?,
  ) -> T): Query<T> = Query(-881882998, arrayOf("PelnetixInspectionAnswers"), driver,
      "PelnetixInspectionAnswers.sq", "selectAll",
      "SELECT PelnetixInspectionAnswers.answerId, PelnetixInspectionAnswers.inspectionId, PelnetixInspectionAnswers.questionId\nFROM PelnetixInspectionAnswers") { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)
    )
  }

  public fun selectAll(): Query<PelnetixInspectionAnswers> = selectAll { answerId, inspectionId,
      questionId ->
    PelnetixInspectionAnswers(
      answerId,
      inspectionId,
      questionId
    )
  }

  /**
   * The inspectionId is captured in the query object, so each execution of the returned query runs
   * with that same value.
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
      Query<PelnetixInspectionAnswers> = findByInspectionIdAndQuestionId(inspectionId, questionId)
      { answerId, inspectionId_, questionId_ ->
    PelnetixInspectionAnswers(
      answerId,
      inspectionId_,
      questionId_
    )
  }

  /**
   * The parameter has the same name as its type. The three fields bind to placeholders 0 to 2 in
   * the column order of the INSERT.
   */
  public fun insert(PelnetixInspectionAnswers: PelnetixInspectionAnswers): QueryResult<Long> {
    val result = driver.execute(-934638764, """
        |INSERT INTO PelnetixInspectionAnswers(answerId, inspectionId, questionId)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindLong(0, PelnetixInspectionAnswers.answerId)
          bindLong(1, PelnetixInspectionAnswers.inspectionId)
          bindLong(2, PelnetixInspectionAnswers.questionId)
        }
    // Notifying after the execute means listeners on the table re-query only once the new row is
    // written.
    notifyQueries(-934638764) { emit ->
      emit("PelnetixInspectionAnswers")
    }
    return result
  }

  /**
   * This removes every row, binds no parameters, and notifies the same table listeners as insert.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(475383163, """DELETE FROM PelnetixInspectionAnswers""", 0)
    notifyQueries(475383163) { emit ->
      emit("PelnetixInspectionAnswers")
    }
    return result
  }

  /**
   * It registers its listener on the whole table, so any insert or delete triggers a re-query,
   * even one for a different inspection.
   */
  private inner class FindByInspectionIdQuery<out T : Any>(
    public val inspectionId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PelnetixInspectionAnswers", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PelnetixInspectionAnswers", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1061772838, """
    |SELECT PelnetixInspectionAnswers.answerId, PelnetixInspectionAnswers.inspectionId, PelnetixInspectionAnswers.questionId
    |FROM PelnetixInspectionAnswers
    |WHERE inspectionId = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, inspectionId)
    }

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

    /**
     * The SQL text depends on questionId, so no fixed identifier is passed here. In SQL,
     * "questionId = NULL" never matches any row. A null questionId therefore produces "questionId
     * IS ?" with NULL bound, which matches rows whose questionId is null, while a value like 7
     * produces "questionId = ?".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT PelnetixInspectionAnswers.answerId, PelnetixInspectionAnswers.inspectionId, PelnetixInspectionAnswers.questionId
    |FROM PelnetixInspectionAnswers
    |WHERE inspectionId = ? AND questionId ${ if (questionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, inspectionId)
      // Both the IS branch and the = branch have a second placeholder, so questionId is always
      // bound at index 1, whether it is null or not.
      bindLong(1, questionId)
    }

    override fun toString(): String = "PelnetixInspectionAnswers.sq:findByInspectionIdAndQuestionId"
  }
}
