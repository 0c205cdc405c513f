/*
 * Gives typed read and insert access to the CWBusinessCaseLabel table through a SqlDriver. Each
 * read comes in two forms: a generic one that hands the fourteen columns to a caller's mapper, and
 * an overload that builds CWBusinessCaseLabel objects from them. Cursors are read by column
 * position, so the SELECT column order, the mapper's parameter order and the constructor's
 * argument order must stay aligned. The two filtered reads are private inner Query subclasses that
 * bind their argument each time they execute. insert writes one row and then notifies listeners
 * registered for the table name, which every query here uses.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits notifyQueries from TransacterImpl, so writes made here can reach listeners that the
 * queries register with the same driver.
 */
class CWBusinessCaseLabelQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads by position: busCaseId (0) and domainItemTypeId (5) are asserted non-null with !!, so a
   * row holding null in either column throws NullPointerException inside the mapper, while every
   * other column may come back null.
   */
  public fun <T : Any> selectAll(mapper: (
    busCaseId: Long,
    caseTypeId: Long?,
    createdBy: Long?,
    labelDescription: String?,
    labelId: Long?,
    domainItemTypeId: String,
    labelText: String?,
    parentId: Long?,
    subTypeId: Long?,
    defaultAcceptedBy: Long?,
    defaultAssignedTo: Long?,
    defaultCaseStatus: String?,
    defaultCaseStatusId: Long?,
    defaultStatusCode: String?,
  ) -> T): Query<T> = Query(1_344_511_923, arrayOf("CWBusinessCaseLabel"), driver,
      "CWBusinessCaseLabel.sq", "selectAll", """
  |SELECT CWBusinessCaseLabel.busCaseId, CWBusinessCaseLabel.caseTypeId, CWBusinessCaseLabel.createdBy, CWBusinessCaseLabel.labelDescription, CWBusinessCaseLabel.labelId, CWBusinessCaseLabel.domainItemTypeId, CWBusinessCaseLabel.labelText, CWBusinessCaseLabel.parentId, CWBusinessCaseLabel.subTypeId, CWBusinessCaseLabel.defaultAcceptedBy, CWBusinessCaseLabel.defaultAssignedTo, CWBusinessCaseLabel.defaultCaseStatus, CWBusinessCaseLabel.defaultCaseStatusId, CWBusinessCaseLabel.defaultStatusCode
  |FROM CWBusinessCaseLabel
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * The lambda's parameters are passed straight through in the order they arrive, so reordering
   * columns in the SELECT without changing the constructor would silently swap values of the same
   * type.
   */
  public fun selectAll(): Query<CWBusinessCaseLabel> = selectAll { busCaseId, caseTypeId, createdBy,
      labelDescription, labelId, domainItemTypeId, labelText, parentId, subTypeId,
      defaultAcceptedBy, defaultAssignedTo, defaultCaseStatus, defaultCaseStatusId,
      defaultStatusCode ->
    CWBusinessCaseLabel(
      busCaseId,
      caseTypeId,
      createdBy,
      labelDescription,
      labelId,
      domainItemTypeId,
      labelText,
      parentId,
      subTypeId,
      defaultAcceptedBy,
      defaultAssignedTo,
      defaultCaseStatus,
      defaultCaseStatusId,
      defaultStatusCode
    )
  }

  /**
   * Builds the query object without running it; the domainItemTypeId argument is bound only when
   * the Query is executed.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (
    busCaseId: Long,
    caseTypeId: Long?,
    createdBy: Long?,
    labelDescription: String?,
    labelId: Long?,
    domainItemTypeId: String,
    labelText: String?,
    parentId: Long?,
    subTypeId: Long?,
    defaultAcceptedBy: Long?,
    defaultAssignedTo: Long?,
    defaultCaseStatus: String?,
    defaultCaseStatusId: Long?,
    defaultStatusCode: String?,
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * The row value is named domainItemTypeId_ so it does not shadow the function parameter; for
   * matching rows it equals the argument anyway.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String): Query<CWBusinessCaseLabel> =
      findByDomainItemTypeId(domainItemTypeId) { busCaseId, caseTypeId, createdBy, labelDescription,
      labelId, domainItemTypeId_, labelText, parentId, subTypeId, defaultAcceptedBy,
      defaultAssignedTo, defaultCaseStatus, defaultCaseStatusId, defaultStatusCode ->
    CWBusinessCaseLabel(
      busCaseId,
      caseTypeId,
      createdBy,
      labelDescription,
      labelId,
      domainItemTypeId_,
      labelText,
      parentId,
      subTypeId,
      defaultAcceptedBy,
      defaultAssignedTo,
      defaultCaseStatus,
      defaultCaseStatusId,
      defaultStatusCode
    )
  }

  /**
   * A null labelId is accepted and selects rows whose labelId is null, through the IS branch in
   * FindByLabelIdQuery.
   */
  public fun <T : Any> findByLabelId(labelId: Long?, mapper: (
    busCaseId: Long,
    caseTypeId: Long?,
    createdBy: Long?,
    labelDescription: String?,
    labelId: Long?,
    domainItemTypeId: String,
    labelText: String?,
    parentId: Long?,
    subTypeId: Long?,
    defaultAcceptedBy: Long?,
    defaultAssignedTo: Long?,
    defaultCaseStatus: String?,
    defaultCaseStatusId: Long?,
    defaultStatusCode: String?,
  ) -> T): Query<T> = FindByLabelIdQuery(labelId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * labelId_ comes from the row, not from the argument, so the trailing underscore keeps the two
   * apart.
   */
  public fun findByLabelId(labelId: Long?): Query<CWBusinessCaseLabel> =
      findByLabelId(labelId) { busCaseId, caseTypeId, createdBy, labelDescription, labelId_,
      domainItemTypeId, labelText, parentId, subTypeId, defaultAcceptedBy, defaultAssignedTo,
      defaultCaseStatus, defaultCaseStatusId, defaultStatusCode ->
    CWBusinessCaseLabel(
      busCaseId,
      caseTypeId,
      createdBy,
      labelDescription,
      labelId_,
      domainItemTypeId,
      labelText,
      parentId,
      subTypeId,
      defaultAcceptedBy,
      defaultAssignedTo,
      defaultCaseStatus,
      defaultCaseStatusId,
      defaultStatusCode
    )
  }

  /**
   * Binds the fourteen fields of the given object to the fourteen placeholders in column-list
   * order and returns the driver's result for the statement.
   */
  public fun insert(CWBusinessCaseLabel: CWBusinessCaseLabel): QueryResult<Long> = driver.execute(-1_180_373_813, """
      |INSERT INTO CWBusinessCaseLabel(
      |    busCaseId,
      |    caseTypeId,
      |    createdBy,
      |    labelDescription,
      |    labelId,
      |    domainItemTypeId,
      |    labelText,
      |    parentId,
      |    subTypeId,
      |
      |    defaultAcceptedBy,
      |    defaultAssignedTo,
      |    defaultCaseStatus,
      |    defaultCaseStatusId,
      |    defaultStatusCode
      |)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 14) {
        bindLong(0, CWBusinessCaseLabel.busCaseId)
        bindLong(1, CWBusinessCaseLabel.caseTypeId)
        bindLong(2, CWBusinessCaseLabel.createdBy)
        bindString(3, CWBusinessCaseLabel.labelDescription)
        bindLong(4, CWBusinessCaseLabel.labelId)
        // Index 5 is the only String bound here that the mapper later reads with !!, so a row
        // written through insert always satisfies that read.
        bindString(5, CWBusinessCaseLabel.domainItemTypeId)
        bindString(6, CWBusinessCaseLabel.labelText)
        bindLong(7, CWBusinessCaseLabel.parentId)
        bindLong(8, CWBusinessCaseLabel.subTypeId)
        bindLong(9, CWBusinessCaseLabel.defaultAcceptedBy)
        bindLong(10, CWBusinessCaseLabel.defaultAssignedTo)
        bindString(11, CWBusinessCaseLabel.defaultCaseStatus)
        bindLong(12, CWBusinessCaseLabel.defaultCaseStatusId)
        bindString(13, CWBusinessCaseLabel.defaultStatusCode)
      }.also {
    // Runs in also, after the execute call has returned, so listeners are told about the table
    // only once the statement has run.
    notifyQueries(-1_180_373_813) { emit ->
      emit("CWBusinessCaseLabel")
    }
  }

  /**
   * Declared inner so it can reach the enclosing class's driver; the bound value is kept as a
   * field, so one instance always re-runs with the same domainItemTypeId.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners attach by table name, so any insert here notifies this query whatever
     * domainItemTypeId it holds.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWBusinessCaseLabel", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWBusinessCaseLabel", listener = listener)
    }

    /**
     * The SQL text is fixed, and the query passes the same identifier on every call with one
     * parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_867_290_386, """
    |SELECT CWBusinessCaseLabel.busCaseId, CWBusinessCaseLabel.caseTypeId, CWBusinessCaseLabel.createdBy, CWBusinessCaseLabel.labelDescription, CWBusinessCaseLabel.labelId, CWBusinessCaseLabel.domainItemTypeId, CWBusinessCaseLabel.labelText, CWBusinessCaseLabel.parentId, CWBusinessCaseLabel.subTypeId, CWBusinessCaseLabel.defaultAcceptedBy, CWBusinessCaseLabel.defaultAssignedTo, CWBusinessCaseLabel.defaultCaseStatus, CWBusinessCaseLabel.defaultCaseStatusId, CWBusinessCaseLabel.defaultStatusCode FROM CWBusinessCaseLabel
    |WHERE domainItemTypeId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "CWBusinessCaseLabel.sq:findByDomainItemTypeId"
  }

  /**
   * Same pattern as FindByDomainItemTypeIdQuery, except that the SQL text depends on whether
   * labelId is null.
   */
  private inner class FindByLabelIdQuery<out T : Any>(
    public val labelId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWBusinessCaseLabel", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWBusinessCaseLabel", listener = listener)
    }

    /**
     * SQL equality with NULL never matches, so a null labelId switches the operator to IS. For
     * example, null produces "WHERE labelId IS ?" and 7 produces "WHERE labelId = ?". Because the
     * text varies, the identifier is null rather than a fixed number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """SELECT CWBusinessCaseLabel.busCaseId, CWBusinessCaseLabel.caseTypeId, CWBusinessCaseLabel.createdBy, CWBusinessCaseLabel.labelDescription, CWBusinessCaseLabel.labelId, CWBusinessCaseLabel.domainItemTypeId, CWBusinessCaseLabel.labelText, CWBusinessCaseLabel.parentId, CWBusinessCaseLabel.subTypeId, CWBusinessCaseLabel.defaultAcceptedBy, CWBusinessCaseLabel.defaultAssignedTo, CWBusinessCaseLabel.defaultCaseStatus, CWBusinessCaseLabel.defaultCaseStatusId, CWBusinessCaseLabel.defaultStatusCode FROM CWBusinessCaseLabel WHERE labelId ${ if (labelId == null) "IS" else "=" } ?""", mapper, 1) {
      // Binds null or the value at index 0, which matches the single placeholder in either branch.
      bindLong(0, labelId)
    }

    /**
     * Names the source file and query so the object can be told apart in logs.
     */
    override fun toString(): String = "CWBusinessCaseLabel.sq:findByLabelId"
  }
}
