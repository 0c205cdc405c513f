/*
 * Gives typed access to the PelnetixTemplateQuestions table through a SqlDriver. Each finder has a
 * generic form that passes a row's four columns, read by position, to a caller mapper, and a plain
 * form that builds PelnetixTemplateQuestions with that mapper. Finders return Query objects backed
 * by the private inner classes, which build null-aware SQL when they run. insert and deleteAll
 * change the table and then notify under its name, which is the table name every query here
 * listens on, so live queries fetch again.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 1)
public class PelnetixTemplateQuestionsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Passes a fixed statement identifier so the driver can reuse this unchanging SQL. Index 0 is
   * the text column attributeColumnName, and indexes 1 and 2 are questionId and templateId, so
   * SELECT * depends on the table keeping this column order.
   */
  public fun <T : Any> selectAll(mapper: (
    attributeColumnName: String?,
    questionId: Long?,
    templateId: Long?,
    attributeDefinitionId: String?,
  ) -> T): Query<T> = Query(1750707110, arrayOf("PelnetixTemplateQuestions"), driver,
      "PelnetixTemplateQuestions.sq", "selectAll", """
  |SELECT *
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

  /**
   * This only builds a query object; the SQL runs when the caller executes it. A null id matches
   * rows whose column is NULL.
   */
  public fun <T : Any> findByTemplateIdAndQuestionId(
    templateId: Long?,
    questionId: Long?,
    mapper: (
      attributeColumnName: String?,
      questionId: Long?,
      templateId: Long?,
      attributeDefinitionId: String?,
    ) -> T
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
      // The trailing underscores keep the row's values apart from the method arguments of the same
      // names. Because of the IS/= switch, those values equal the arguments on every returned row.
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
   * Binds the four fields in column order. The parameter shares its type's name, so inside this
   * method PelnetixTemplateQuestions refers to the argument.
   */
  public fun insert(PelnetixTemplateQuestions: PelnetixTemplateQuestions) {
    driver.execute(779918776,
        """INSERT INTO PelnetixTemplateQuestions(attributeColumnName, questionId, templateId, attributeDefinitionId) VALUES (?, ?, ?, ?)""",
        4) {
          bindString(0, PelnetixTemplateQuestions.attributeColumnName)
          bindLong(1, PelnetixTemplateQuestions.questionId)
          bindLong(2, PelnetixTemplateQuestions.templateId)
          bindString(3, PelnetixTemplateQuestions.attributeDefinitionId)
        }
    // This reuses the insert's identifier. Emitting the table name makes every query listening on
    // PelnetixTemplateQuestions run again.
    notifyQueries(779918776) { emit ->
      emit("PelnetixTemplateQuestions")
    }
  }

  public fun deleteAll() {
    // The SQL never changes, so a fixed identifier lets the driver cache it. With no WHERE clause
    // every row is removed, and zero parameters are bound.
    driver.execute(-1186994025, """DELETE FROM PelnetixTemplateQuestions""", 0)
    notifyQueries(-1186994025) { emit ->
      emit("PelnetixTemplateQuestions")
    }
  }

  /**
   * The WHERE text depends on whether each id is null, so it is built on every execute and passed
   * without a statement identifier. Listeners are keyed by table name, so any change to
   * PelnetixTemplateQuestions invalidates this query.
   */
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
     * Example: templateId 5 with questionId null yields WHERE templateId = ? AND questionId IS ?,
     * binding 5 and NULL. This returns rows with templateId 5 and no questionId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM PelnetixTemplateQuestions
    |WHERE templateId ${ if (templateId == null) "IS" else "=" } ? AND questionId ${ if (questionId
        == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      // Binding order must follow the placeholder order in the WHERE text: templateId first, then
      // questionId.
      bindLong(0, templateId)
      bindLong(1, questionId)
    }

    override fun toString(): String =
        "PelnetixTemplateQuestions.sq:findByTemplateIdAndQuestionId"
  }

  /**
   * Has the same null-aware shape as the two-id query, with one placeholder. Its listener is also
   * registered on the table name, so an insert for any template re-runs it.
   */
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
     * Example: a null templateId gives WHERE templateId IS ?, which returns rows whose templateId
     * is NULL rather than no rows, since = NULL would match nothing.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM PelnetixTemplateQuestions
    |WHERE templateId ${ if (templateId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, templateId)
    }

    override fun toString(): String = "PelnetixTemplateQuestions.sq:findByTemplateId"
  }

  /**
   * Filters on questionId alone and otherwise matches FindByTemplateIdQuery, listening on the same
   * table name.
   */
  private inner class FindByQuestionIdQuery<out T : Any>(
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
     * A questionId of 7 gives WHERE questionId = ? bound to 7; a null questionId switches the
     * operator to IS.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM PelnetixTemplateQuestions
    |WHERE questionId ${ if (questionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, questionId)
    }

    /**
     * The text names the .sq file and the label, the same pair that selectAll passes to the Query
     * factory.
     */
    override fun toString(): String = "PelnetixTemplateQuestions.sq:findByQuestionId"
  }
}
