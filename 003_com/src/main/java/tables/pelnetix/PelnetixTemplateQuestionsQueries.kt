/*
 * Reads, inserts and clears rows of PelnetixTemplateQuestions through a SqlDriver. Each finder
 * comes as a pair: a generic overload that feeds the four cursor columns, in SELECT order, to a
 * caller mapper, and an overload that builds PelnetixTemplateQuestions objects by delegating to
 * it. The filtered finders return private inner Query classes that keep their keys, build their
 * SQL on each execution and register listeners by table name. insert and deleteAll write first and
 * then notify that table name, which reaches the listeners of every Query here.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PelnetixTemplateQuestionsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 3 follow the SELECT list order, so reordering the SQL columns without
   * changing these indexes would hand the mapper wrong values.
   */
  public fun <T : Any> selectAll(mapper: (
    attributeColumnName: String?,
    questionId: Long?,
    templateId: Long?,
    attributeDefinitionId: String?,
  ) -> T): Query<T> = Query(677377263, arrayOf("PelnetixTemplateQuestions"), driver, "PelnetixTemplateQuestions.sq",
      "selectAll",
      "SELECT PelnetixTemplateQuestions.attributeColumnName, PelnetixTemplateQuestions.questionId, PelnetixTemplateQuestions.templateId, PelnetixTemplateQuestions.attributeDefinitionId\nFROM PelnetixTemplateQuestions") { cursor ->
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
   * Nothing runs here; the returned Query runs its SQL each time it is executed, using the keys
   * captured when it was built.
   */
  public fun <T : Any> findByTemplateIdAndQuestionId(templateId: Long?, questionId: Long?, mapper: (
    attributeColumnName: String?,
    questionId: Long?,
    templateId: Long?,
    attributeDefinitionId: String?,
  ) -> T): Query<T> = FindByTemplateIdAndQuestionIdQuery(templateId, questionId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  public fun findByTemplateIdAndQuestionId(templateId: Long?, questionId: Long?):
      Query<PelnetixTemplateQuestions> = findByTemplateIdAndQuestionId(templateId, questionId) {
      // The underscore suffixes avoid shadowing the outer questionId and templateId parameters, so
      // the object is built from the row's values, not from the search arguments.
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
   * Values bind by position 0 to 3 in the INSERT column order, and the driver's QueryResult is
   * returned unchanged after notification.
   */
  public fun insert(PelnetixTemplateQuestions: PelnetixTemplateQuestions): QueryResult<Long> {
    val result = driver.execute(-1201733361,
        """INSERT INTO PelnetixTemplateQuestions(attributeColumnName, questionId, templateId, attributeDefinitionId) VALUES (?, ?, ?, ?)""",
        4) {
      bindString(0, PelnetixTemplateQuestions.attributeColumnName)
      bindLong(1, PelnetixTemplateQuestions.questionId)
      bindLong(2, PelnetixTemplateQuestions.templateId)
      bindString(3, PelnetixTemplateQuestions.attributeDefinitionId)
    }
    notifyQueries(-1201733361) { emit ->
      emit("PelnetixTemplateQuestions")
    }
    return result
  }

  /**
   * Removes every row, with no WHERE clause and no parameters, hence the count 0; listeners are
   * notified even if the table was already empty.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(2034643424, """DELETE FROM PelnetixTemplateQuestions""", 0)
    notifyQueries(2034643424) { emit ->
      emit("PelnetixTemplateQuestions")
    }
    return result
  }

  /**
   * Being inner gives access to the outer class's driver; questionId is kept so each execute can
   * pick the SQL shape that fits it.
   */
  private inner class FindByQuestionIdQuery<out T : Any>(
    public val questionId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens by table name, so any write here that notifies "PelnetixTemplateQuestions" re-runs
     * this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PelnetixTemplateQuestions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PelnetixTemplateQuestions", listener = listener)
    }

    /**
     * SQL "= NULL" never matches, so a null key switches to IS: null gives "WHERE questionId IS ?"
     * bound to null and finds rows whose questionId is NULL, while 5 gives "WHERE questionId = ?"
     * bound to 5. The identifier is null rather than a fixed number like the write statements,
     * since the SQL text differs with the key's nullness.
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
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PelnetixTemplateQuestions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PelnetixTemplateQuestions", listener = listener)
    }

    /**
     * Each key picks IS or = on its own, giving four SQL shapes; for example templateId 3 with
     * questionId null yields "templateId = ? AND questionId IS ?", bound to 3 then null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT PelnetixTemplateQuestions.attributeColumnName, PelnetixTemplateQuestions.questionId, PelnetixTemplateQuestions.templateId, PelnetixTemplateQuestions.attributeDefinitionId
    |FROM PelnetixTemplateQuestions
    |WHERE templateId ${ if (templateId == null) "IS" else "=" } ? AND questionId ${ if (questionId ==
        null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      // Bind indexes follow placeholder order, templateId before questionId, matching the WHERE
      // clause.
      bindLong(0, templateId)
      bindLong(1, questionId)
    }

    override fun toString(): String = "PelnetixTemplateQuestions.sq:findByTemplateIdAndQuestionId"
  }

  private inner class FindByTemplateIdQuery<out T : Any>(
    public val templateId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PelnetixTemplateQuestions", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PelnetixTemplateQuestions", listener = listener)
    }

    /**
     * Same null handling as the question-only finder, applied to templateId alone.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT PelnetixTemplateQuestions.attributeColumnName, PelnetixTemplateQuestions.questionId, PelnetixTemplateQuestions.templateId, PelnetixTemplateQuestions.attributeDefinitionId
    |FROM PelnetixTemplateQuestions
    |WHERE templateId ${ if (templateId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, templateId)
    }

    override fun toString(): String = "PelnetixTemplateQuestions.sq:findByTemplateId"
  }
}
