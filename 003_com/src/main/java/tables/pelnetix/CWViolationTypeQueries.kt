/*
 * Provides SQLDelight access to the CWViolationType table: a full scan, lookups by
 * domainItemTypeId and by violationId, and an insert. Every read maps the six columns in the same
 * order. Column 0 (domainItemTypeId) is forced non-null with !!, and the other columns stay
 * nullable, so a row with a NULL domainItemTypeId throws during mapping. The keyed lookups are
 * inner Query subclasses that hold their argument, register listeners on CWViolationType through
 * the driver, and build their SQL on each execute. insert notifies that same table, so any watched
 * read re-runs after a row is added.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class CWViolationTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 5 follow the order of the SELECT list. Reordering either side without the
   * other shifts values into the wrong mapper parameters.
   */
  public fun <T : Any> selectAll(mapper: (
    domainItemTypeId: String,
    remedialText: String?,
    violationDesc: String?,
    violationId: Long?,
    violationText: String?,
    violationType: String?,
  ) -> T): Query<T> = Query(1191864152, arrayOf("CWViolationType"), driver, "CWViolationType.sq",
      "selectAll",
      """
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
   * The returned Query stores domainItemTypeId, so the statement is bound when the query executes
   * rather than when it is built. Column mapping is the same as in selectAll.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String,
      mapper: (
    domainItemTypeId: String,
    remedialText: String?,
    violationDesc: String?,
    violationId: Long?,
    violationText: String?,
    violationType: String?,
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
   * The lambda parameter is named domainItemTypeId_ so it does not shadow the method's own
   * argument.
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
   * A null violationId is accepted and matches rows whose violationId is NULL, instead of matching
   * nothing.
   */
  public fun <T : Any> findByViolationId(violationId: Long?,
      mapper: (
    domainItemTypeId: String,
    remedialText: String?,
    violationDesc: String?,
    violationId: Long?,
    violationText: String?,
    violationType: String?,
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

  public fun findByViolationId(violationId: Long?): Query<CWViolationType> =
      findByViolationId(violationId) { domainItemTypeId, remedialText, violationDesc, violationId_,
      violationText, violationType ->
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
   * Binds six placeholders by index in the order of the column list. violationId goes through
   * bindLong, which takes the nullable Long as is. The driver's result is returned only after
   * listeners on CWViolationType have been notified.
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
      bindString(0, CWViolationType.domainItemTypeId)
      bindString(1, CWViolationType.remedialText)
      bindString(2, CWViolationType.violationDesc)
      bindLong(3, CWViolationType.violationId)
      bindString(4, CWViolationType.violationText)
      bindString(5, CWViolationType.violationType)
    }
    notifyQueries(1720897350) { emit ->
      emit("CWViolationType")
    }
    return result
  }

  /**
   * Used for the non-null domainItemTypeId lookup. Since the argument can never be null, the SQL
   * always uses "=" and its text is fixed.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWViolationType", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWViolationType", listener = listener)
    }

    /**
     * The SQL text never changes, so it is passed with a fixed identifier that the driver can use
     * to reuse the prepared statement, unlike the violationId lookup.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2067461481,
        """
    |SELECT CWViolationType.domainItemTypeId, CWViolationType.remedialText, CWViolationType.violationDesc, CWViolationType.violationId, CWViolationType.violationText, CWViolationType.violationType FROM CWViolationType
    |WHERE domainItemTypeId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "CWViolationType.sq:findByDomainItemTypeId"
  }

  /**
   * Holds a nullable violationId. It registers listeners on the same table as the other lookup, so
   * any CWViolationType notification re-runs it.
   */
  private inner class FindByViolationIdQuery<out T : Any>(
    public val violationId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWViolationType", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWViolationType", listener = listener)
    }

    // A null id needs "IS" to match NULL rows, so the statement text varies and is not cached
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT CWViolationType.domainItemTypeId, CWViolationType.remedialText, CWViolationType.violationDesc, CWViolationType.violationId, CWViolationType.violationText, CWViolationType.violationType FROM CWViolationType WHERE violationId ${ if (violationId == null) "IS" else "=" } ?""",
        mapper, 1) {
      bindLong(0, violationId)
    }

    /**
     * The driver and debugging output use this label to identify the query.
     */
    override fun toString(): String = "CWViolationType.sq:findByViolationId"
  }
}
