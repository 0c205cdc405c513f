/*
 * Runs the select, insert and delete statements for PelnetixTemplateQuestions rows over a
 * SQLDelight driver. Each public find has a default overload that builds PelnetixTemplateQuestions
 * and a mapper overload that reads the four columns by position, so both rely on the table's
 * column order. The filtered finds are private inner Query classes that write IS instead of = for
 * a null argument, so a null argument matches rows whose column is NULL. Every query listens on
 * the table name, and insert and deleteAll notify that same name, so live queries re-run after
 * either write.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver given here runs every statement in this class and takes every listener the queries
 * register.
 */
class PelnetixTemplateQuestionsQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Get all the data in PelnetixTemplateQuestions
   */
  public fun selectAll(): Query<PelnetixTemplateQuestions> = selectAll { attributeColumnName, questionId, templateId, attributeDefinitionId ->
    PelnetixTemplateQuestions(
      attributeColumnName,
      questionId,
      templateId,
      attributeDefinitionId
    )
  }

  /**
   * Sql query for get all the data in PelnetixTemplateQuestions
   */
  public fun <T : Any> selectAll(mapper: (attributeColumnName: String?, questionId: Long?,
      templateId: Long?, attributeDefinitionId: String?) -> T): Query<T> = Query(677377263,
      arrayOf("PelnetixTemplateQuestions"), driver, "PelnetixTemplateQuestions.sq", "selectAll",
      "SELECT *\nFROM PelnetixTemplateQuestions") { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  /**
   * Gets the Template Questions (PelnetixTemplateQuestions) for specific
   * templateId & questionId
   * @param templateId ID of the template
   * @param questionId ID of the question
   */
  public fun findByTemplateIdAndQuestionId(templateId: Long?, questionId: Long?):
      Query<PelnetixTemplateQuestions> = findByTemplateIdAndQuestionId(templateId, questionId) {
      // Trailing underscores keep the lambda parameters from shadowing the outer arguments, and
      // the row values, not the arguments, go into the result.
      attributeColumnName, questionId_, templateId_, attributeDefinitionId ->
    PelnetixTemplateQuestions(
      attributeColumnName,
      questionId_,
      templateId_,
      attributeDefinitionId
    )
  }

  /**
   * Sql query for get the Template Questions (PelnetixTemplateQuestions) for specific
   * templateId & questionId
   * @param templateId ID of the template
   * @param questionId ID of the question
   */
  public fun <T : Any> findByTemplateIdAndQuestionId(
    templateId: Long?,
    questionId: Long?,
    mapper: (attributeColumnName: String?, questionId: Long?, templateId: Long?,
        attributeDefinitionId: String?) -> T
  ): Query<T> = FindByTemplateIdAndQuestionIdQuery(templateId, questionId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  /**
   * Gets all PelnetixTemplateQuestions of specific templateId
   * @param templateId ID of the template
   */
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

  /**
   * Sql query for gets all PelnetixTemplateQuestions of specific templateId
   * @param templateId ID of the template
   */
  public fun <T : Any> findByTemplateId(templateId: Long?, mapper: (attributeColumnName: String?,
      questionId: Long?, templateId: Long?, attributeDefinitionId: String?) -> T): Query<T> =
      FindByTemplateIdQuery(templateId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  /**
   * Gets all Template Questions (PelnetixTemplateQuestions) for specific questionId
   * @param questionId ID of the question
   */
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
   * Sql query for get all Template Questions (PelnetixTemplateQuestions) for specific questionId
   * @param questionId ID of the question
   */
  public fun <T : Any> findByQuestionId(questionId: Long?, mapper: (attributeColumnName: String?,
      questionId: Long?, templateId: Long?, attributeDefinitionId: String?) -> T): Query<T> =
      FindByQuestionIdQuery(questionId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)
    )
  }

  /**
   * Insert a new PelnetixTemplateQuestions
   */
  public fun insert(pelnetixTemplateQuestions: PelnetixTemplateQuestions) {
    // Placeholders bind in the listed column order at zero-based indexes, and null fields bind SQL
    // NULL.
    driver.execute(-1201733361, """INSERT INTO PelnetixTemplateQuestions(attributeColumnName, questionId, templateId, attributeDefinitionId) VALUES (?, ?, ?, ?)""", 4) {
          bindString(0, pelnetixTemplateQuestions.attributeColumnName)
          bindLong(1, pelnetixTemplateQuestions.questionId)
          bindLong(2, pelnetixTemplateQuestions.templateId)
          bindString(3, pelnetixTemplateQuestions.attributeDefinitionId)
        }
    // Uses the same identifier as the insert and tells every listener on
    // PelnetixTemplateQuestions to re-run, including live find queries.
    notifyQueries(-1201733361) { emit ->
      emit("PelnetixTemplateQuestions")
    }
  }

  /**
   * Removes every row without arguments, then notifies the table's listeners so open queries
   * re-run and come back empty.
   */
  public fun deleteAll() {
    // The statement takes zero parameters, so no binder block is passed.
    driver.execute(2034643424, """DELETE FROM PelnetixTemplateQuestions""", 0)
    notifyQueries(2034643424) { emit ->
      emit("PelnetixTemplateQuestions")
    }
  }

  /**
   * A live query for one questionId that keeps the argument, so each execute rebuilds the SQL with
   * it.
   */
  private inner class FindByQuestionIdQuery<out T : Any>(
    public val questionId: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Because it listens on the table name and not on this query, any write that emits
     * PelnetixTemplateQuestions re-runs it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("PelnetixTemplateQuestions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PelnetixTemplateQuestions", listener = listener)
    }

    /**
     * The identifier is null, and the SQL text takes two forms. With questionId 7 it reads
     * "questionId = ?", and with null it reads "questionId IS ?", since "= NULL" would match no
     * row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM PelnetixTemplateQuestions
    |WHERE questionId ${ if (questionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // The value binds even when null, and together with IS this selects rows whose questionId is
      // NULL.
      bindLong(0, questionId)
    }

    /**
     * Gives the .sq file name and the query label as the query's text form.
     */
    override fun toString(): String = "PelnetixTemplateQuestions.sq:findByQuestionId"
  }

  /**
   * A live query on both columns in which each is checked for null on its own, so the two
   * operators can differ.
   */
  private inner class FindByTemplateIdAndQuestionIdQuery<out T : Any>(
    public val templateId: Long?,
    public val questionId: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PelnetixTemplateQuestions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PelnetixTemplateQuestions", listener = listener)
    }

    /**
     * For example, templateId 5 and questionId null give "templateId = ? AND questionId IS ?",
     * binding 5 and then NULL, which returns the rows of template 5 that have no questionId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM PelnetixTemplateQuestions
    |WHERE templateId ${ if (templateId == null) "IS" else "=" } ? AND questionId ${ if (questionId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      // Index 0 must stay templateId and index 1 questionId to match the placeholder order in the
      // WHERE clause.
      bindLong(0, templateId)
      bindLong(1, questionId)
    }

    override fun toString(): String = "PelnetixTemplateQuestions.sq:findByTemplateIdAndQuestionId"
  }

  /**
   * A live query for one templateId, built the same way as FindByQuestionIdQuery but on the
   * templateId column.
   */
  private inner class FindByTemplateIdQuery<out T : Any>(
    public val templateId: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PelnetixTemplateQuestions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PelnetixTemplateQuestions", listener = listener)
    }

    /**
     * For a null templateId the clause becomes "templateId IS ?", which returns rows that have no
     * template instead of returning no rows.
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
}
