/*
 * Reads and writes the CWViolationType table through a SqlDriver. Each read has a generic form
 * that hands the six columns, in fixed positional order, to a caller-supplied mapper, and a plain
 * form that builds CWViolationType values with it. Reads return Query objects that run their SQL
 * only when executed. Every read listens under the table name "CWViolationType", and insert emits
 * that same name after writing, so live queries re-run.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class CWViolationTypeQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so the cursor indexes must match the SELECT list. getString(0)!!
   * throws if a row has a null domainItemTypeId; the other five columns may be null.
   */
  public fun <T : Any> selectAll(mapper: (
    domainItemTypeId: String,
    remedialText: String?,
    violationDesc: String?,
    violationId: Long?,
    violationText: String?,
    violationType: String?
  ) -> T): Query<T> = Query(1191864152, arrayOf("CWViolationType"), driver, "CWViolationType.sq",
      "selectAll", """
  |SELECT CWViolationType.domainItemTypeId, CWViolationType.remedialText, CWViolationType.violationDesc, CWViolationType.violationId, CWViolationType.violationText, CWViolationType.violationType
  |FROM CWViolationType
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * Default mapper that copies the six column values straight into a CWViolationType.
   */
  public fun selectAll(): Query<CWViolationType> = selectAll { domainItemTypeId, remedialText,
      violationDesc, violationId, violationText, violationType ->
    CWViolationType(
      domainItemTypeId,
      remedialText,
      violationDesc,
      violationId,
      violationText,
      violationType
    )
  }

  /**
   * Builds its query through FindByDomainItemTypeIdQuery, which binds the id; the cursor lambda is
   * the same positional mapping as selectAll.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (
    domainItemTypeId: String,
    remedialText: String?,
    violationDesc: String?,
    violationId: Long?,
    violationText: String?,
    violationType: String?
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * The lambda names its first parameter domainItemTypeId_ so that it does not shadow the function
   * argument of the same name.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String): Query<CWViolationType> =
      findByDomainItemTypeId(domainItemTypeId) { domainItemTypeId_, remedialText, violationDesc,
      violationId, violationText, violationType ->
    CWViolationType(
      domainItemTypeId_,
      remedialText,
      violationDesc,
      violationId,
      violationText,
      violationType
    )
  }

  /**
   * Accepts a null violationId, which FindByViolationIdQuery turns into an IS comparison rather
   * than an equality test.
   */
  public fun <T : Any> findByViolationId(violationId: Long?, mapper: (
    domainItemTypeId: String,
    remedialText: String?,
    violationDesc: String?,
    violationId: Long?,
    violationText: String?,
    violationType: String?
  ) -> T): Query<T> = FindByViolationIdQuery(violationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public fun findByViolationId(violationId: Long?): Query<CWViolationType> = findByViolationId(violationId) {
      domainItemTypeId, remedialText, violationDesc, violationId_, violationText, violationType ->
    CWViolationType(
      domainItemTypeId,
      remedialText,
      violationDesc,
      violationId_,
      violationText,
      violationType
    )
  }

  /**
   * Runs the INSERT at once rather than returning a Query. The 6 passed to execute is the
   * parameter count and matches the six placeholders.
   */
  public fun insert(CWViolationType: CWViolationType): QueryResult<Long> {
    val result = driver.execute(1720897350, """
    |INSERT INTO CWViolationType(
    |    domainItemTypeId,
    |    remedialText,
    |    violationDesc,
    |    violationId,
    |    violationText,
    |    violationType
    |)
    |VALUES (?, ?, ?, ?, ?, ?)
    """.trimMargin(), 6) {
          // Bind indexes are zero-based and follow the column order of the INSERT; nullable
          // properties that are null are bound as SQL NULL.
          bindString(0, CWViolationType.domainItemTypeId)
          bindString(1, CWViolationType.remedialText)
          bindString(2, CWViolationType.violationDesc)
          bindLong(3, CWViolationType.violationId)
          bindString(4, CWViolationType.violationText)
          bindString(5, CWViolationType.violationType)
        }
    // Notification comes after execute, so listeners re-query only once the row is written.
    // Without it, live queries would keep their stale results.
    notifyQueries(1720897350) { emit ->
      emit("CWViolationType")
    }
    return result
  }

  /**
   * Query subclass that keeps the search argument, so each execution binds the value captured when
   * the query was created.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Registers under the table name, the same key that insert emits, so any insert into
     * CWViolationType notifies this query.
     */
    public override fun addListener(listener: Query.Listener): Unit {
      driver.addListener("CWViolationType", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("CWViolationType", listener = listener)
    }

    /**
     * Uses a fixed identifier because this SQL text never changes; its single placeholder is bound
     * at index 0.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2067461481, """
    |SELECT CWViolationType.domainItemTypeId, CWViolationType.remedialText, CWViolationType.violationDesc, CWViolationType.violationId, CWViolationType.violationText, CWViolationType.violationType FROM CWViolationType
    |WHERE domainItemTypeId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    /**
     * Label used when the query is printed, naming the source file and the query.
     */
    public override fun toString(): String = "CWViolationType.sq:findByDomainItemTypeId"
  }

  private inner class FindByViolationIdQuery<out T : Any>(
    public val violationId: Long?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener): Unit {
      driver.addListener("CWViolationType", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener): Unit {
      driver.removeListener("CWViolationType", listener = listener)
    }

    // A null id must be compared with IS, so the statement text varies and is not cached.
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT CWViolationType.domainItemTypeId, CWViolationType.remedialText, CWViolationType.violationDesc, CWViolationType.violationId, CWViolationType.violationText, CWViolationType.violationType FROM CWViolationType WHERE violationId ${ if (violationId == null) "IS" else "=" } ?""",
        mapper, 1) {
      // For example, a null violationId yields "WHERE violationId IS ?" with NULL bound and
      // matches rows whose id is null, while 42 yields "WHERE violationId = ?" with 42 bound.
      bindLong(0, violationId)
    }

    public override fun toString(): String = "CWViolationType.sq:findByViolationId"
  }
}
