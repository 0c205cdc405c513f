/*
 * Reads and writes rows of the PelnetixTemplateQuestions table through a SqlDriver, each row being
 * four nullable columns. Each read comes in two forms: a generic one that passes the cursor's
 * columns to a caller's mapper, and an overload that builds PelnetixTemplateQuestions from them.
 * The three filtered reads are private inner Query subclasses that keep their arguments and build
 * their SQL only when executed. Both writes run their statement and then notify the table key, so
 * live queries on the table run again.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every query here listens on, and every write emits, the single table key
 * "PelnetixTemplateQuestions". A name that differs on either side would stop live queries from
 * refreshing.
 */
public class PelnetixTemplateQuestionsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 3 follow the SELECT list order (attributeColumnName, questionId,
   * templateId, attributeDefinitionId), so reordering either side would hand values to the wrong
   * mapper parameters. This query takes no arguments, so it passes a fixed identifier and its
   * table list straight to the Query constructor instead of using an inner class.
   */
  public fun <T : Any> selectAll(mapper: (
    attributeColumnName: String?,
    questionId: Long?,
    templateId: Long?,
    attributeDefinitionId: String?,
  ) -> T): Query<T> = Query(1_750_707_110, arrayOf("PelnetixTemplateQuestions"), driver,
      "PelnetixTemplateQuestions.sq", "selectAll", """
  |SELECT PelnetixTemplateQuestions.attributeColumnName, PelnetixTemplateQuestions.questionId, PelnetixTemplateQuestions.templateId, PelnetixTemplateQuestions.attributeDefinitionId
  |FROM PelnetixTemplateQuestions
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  public fun selectAll(): Query<PelnetixTemplateQuestions> = selectAll { attributeColumnName,
      questionId, templateId, attributeDefinitionId ->
    PelnetixTemplateQuestions(
      attributeColumnName,
      questionId,
      templateId,
      attributeDefinitionId
    )
  }

  public fun <T : Any> findByTemplateIdAndQuestionId(
    templateId: Long?,
    questionId: Long?,
    mapper: (
      attributeColumnName: String?,
      questionId: Long?,
      templateId: Long?,
      attributeDefinitionId: String?,
    ) -> T,
  ): Query<T> = FindByTemplateIdAndQuestionIdQuery(templateId, questionId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  public fun findByTemplateIdAndQuestionId(templateId: Long?, questionId: Long?):
      Query<PelnetixTemplateQuestions> = findByTemplateIdAndQuestionId(templateId, questionId) {
      // The trailing underscores stop these lambda parameters from shadowing the function's own
      // templateId and questionId arguments. The values used here come from the row, not from the
      // arguments.
      attributeColumnName, questionId_, templateId_, attributeDefinitionId ->
    PelnetixTemplateQuestions(
      attributeColumnName,
      questionId_,
      templateId_,
      attributeDefinitionId
    )
  }

  public fun <T : Any> findByTemplateId(templateId: Long?, mapper: (
    attributeColumnName: String?,
    questionId: Long?,
    templateId: Long?,
    attributeDefinitionId: String?,
  ) -> T): Query<T> = FindByTemplateIdQuery(templateId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  public fun findByTemplateId(templateId: Long?): Query<PelnetixTemplateQuestions> =
      findByTemplateId(templateId) { attributeColumnName, questionId, templateId_,
      attributeDefinitionId ->
    PelnetixTemplateQuestions(
      attributeColumnName,
      questionId,
      templateId_,
      attributeDefinitionId
    )
  }

  public fun <T : Any> findByQuestionId(questionId: Long?, mapper: (
    attributeColumnName: String?,
    questionId: Long?,
    templateId: Long?,
    attributeDefinitionId: String?,
  ) -> T): Query<T> = FindByQuestionIdQuery(questionId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  public fun findByQuestionId(questionId: Long?): Query<PelnetixTemplateQuestions> =
      findByQuestionId(questionId) { attributeColumnName, questionId_, templateId,
      attributeDefinitionId ->
    PelnetixTemplateQuestions(
      attributeColumnName,
      questionId_,
      templateId,
      attributeDefinitionId
    )
  }

  /**
   * The bind indices 0 to 3 match the column list order in the INSERT, and the count 4 matches its
   * placeholders. A null field is bound as SQL NULL.
   */
  public fun insert(PelnetixTemplateQuestions: PelnetixTemplateQuestions): QueryResult<Long> {
    val result = driver.execute(779_918_776,
        """INSERT INTO PelnetixTemplateQuestions(attributeColumnName, questionId, templateId, attributeDefinitionId) VALUES (?, ?, ?, ?)""",
        4) {
          bindString(0, PelnetixTemplateQuestions.attributeColumnName)
          bindLong(1, PelnetixTemplateQuestions.questionId)
          bindLong(2, PelnetixTemplateQuestions.templateId)
          bindString(3, PelnetixTemplateQuestions.attributeDefinitionId)
        }
    // Notifying after the statement, under the same identifier, makes queries listening on this
    // table key run again and see the new row.
    notifyQueries(779_918_776) { emit ->
      emit("PelnetixTemplateQuestions")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1_186_994_025, """DELETE FROM PelnetixTemplateQuestions""", 0)
    // Emits the same key as insert, so live queries see the emptied table.
    notifyQueries(-1_186_994_025) { emit ->
      emit("PelnetixTemplateQuestions")
    }
    return result
  }

  /**
   * Keeping questionId as a field lets execute rebuild the WHERE clause from it on every run,
   * including re-runs after a notification.
   */
  private inner class FindByQuestionIdQuery<out T : Any>(
    public val questionId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the same key that insert and deleteAll emit, which is how this query learns
     * that its results are out of date.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("PelnetixTemplateQuestions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PelnetixTemplateQuestions", listener = listener)
    }

    /**
     * In SQL, "= NULL" is never true, so a null questionId switches the operator to IS. For
     * example, findByQuestionId(null) runs "WHERE questionId IS ?" with NULL bound and returns
     * rows whose questionId is NULL, while findByQuestionId(5) runs "WHERE questionId = ?" with 5
     * bound. Because the SQL text differs between these cases, a null identifier is passed instead
     * of a fixed one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT PelnetixTemplateQuestions.attributeColumnName, PelnetixTemplateQuestions.questionId, PelnetixTemplateQuestions.templateId, PelnetixTemplateQuestions.attributeDefinitionId
    |FROM PelnetixTemplateQuestions
    |WHERE questionId ${ if (questionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, questionId)
    }

    override fun toString(): String = "PelnetixTemplateQuestions.sq:findByQuestionId"
  }

  private inner class FindByTemplateIdAndQuestionIdQuery<out T : Any>(
    public val templateId: Long?,
    public val questionId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PelnetixTemplateQuestions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PelnetixTemplateQuestions", listener = listener)
    }

    /**
     * Each column picks its operator on its own. So templateId 3 with a null questionId gives
     * "templateId = ? AND questionId IS ?", which matches only rows for template 3 whose
     * questionId is NULL. Bind indices 0 then 1 follow the placeholders from left to right.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT PelnetixTemplateQuestions.attributeColumnName, PelnetixTemplateQuestions.questionId, PelnetixTemplateQuestions.templateId, PelnetixTemplateQuestions.attributeDefinitionId
    |FROM PelnetixTemplateQuestions
    |WHERE templateId ${ if (templateId == null) "IS" else "=" } ? AND questionId ${ if (questionId
        == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, templateId)
      bindLong(1, questionId)
    }

    override fun toString(): String = "PelnetixTemplateQuestions.sq:findByTemplateIdAndQuestionId"
  }

  private inner class FindByTemplateIdQuery<out T : Any>(
    public val templateId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PelnetixTemplateQuestions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PelnetixTemplateQuestions", listener = listener)
    }

    /**
     * The null handling is the same as in findByQuestionId: findByTemplateId(null) matches rows
     * with a NULL templateId rather than matching none.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT PelnetixTemplateQuestions.attributeColumnName, PelnetixTemplateQuestions.questionId, PelnetixTemplateQuestions.templateId, PelnetixTemplateQuestions.attributeDefinitionId
    |FROM PelnetixTemplateQuestions
    |WHERE templateId ${ if (templateId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, templateId)
    }

    /**
     * The label names the source file and the query, and it is what printing this query object
     * shows.
     */
    override fun toString(): String = "PelnetixTemplateQuestions.sq:findByTemplateId"
  }
}
