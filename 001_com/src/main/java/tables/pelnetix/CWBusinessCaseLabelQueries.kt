/*
 * Reads rows of the CWBusinessCaseLabel table through SQLDelight queries and inserts new rows.
 * Each read has a generic form that hands the fourteen columns of every cursor row to a caller
 * mapper, and an overload that builds CWBusinessCaseLabel objects through that form. The two
 * filtered reads are inner Query classes that bind their argument when run and listen for changes
 * on the table. An insert signals that table, so live queries built here re-run after each write.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Takes the driver for the base transacter, and every query and statement below runs on that same
 * driver.
 */
public class CWBusinessCaseLabelQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the columns in the order of the SELECT list, so cursor index 0 is busCaseId and index 13
   * is defaultStatusCode. Only busCaseId and domainItemTypeId are asserted non-null with !!,
   * matching the mapper's non-null parameter types. The other columns pass through as nullable.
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
  ) -> T): Query<T> = Query(1344511923, arrayOf("CWBusinessCaseLabel"), driver, "CWBusinessCaseLabel.sq",
      "selectAll",
      """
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
   * Wraps the generic selectAll with a mapper that copies each value into CWBusinessCaseLabel in
   * constructor order, so the two argument lists must stay in the same sequence.
   */
  public fun selectAll(): Query<CWBusinessCaseLabel> = selectAll { busCaseId, caseTypeId,
      createdBy, labelDescription, labelId, domainItemTypeId, labelText, parentId, subTypeId,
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
   * Builds the inner FindByDomainItemTypeIdQuery rather than a plain Query, so the key is bound
   * each time the query executes. The cursor mapping is identical to selectAll's, so a change to
   * the column list must be made in all three readers.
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
   * The lambda names its sixth value domainItemTypeId_ so it does not shadow the function
   * parameter. The value handed to the constructor is therefore the row's column, not the caller's
   * argument.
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
   * Accepts a null labelId, and FindByLabelIdQuery turns that into a search for rows whose labelId
   * is NULL.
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

  public fun findByLabelId(labelId: Long?): Query<CWBusinessCaseLabel> = findByLabelId(labelId) {
      // labelId_ is the row's value, kept apart from the outer labelId parameter by the trailing
      // underscore.
      busCaseId, caseTypeId, createdBy, labelDescription, labelId_, domainItemTypeId, labelText,
      parentId, subTypeId, defaultAcceptedBy, defaultAssignedTo, defaultCaseStatus,
      defaultCaseStatusId, defaultStatusCode ->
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
   * Writes all fourteen properties of the given object as one new row.
   */
  public fun insert(CWBusinessCaseLabel: CWBusinessCaseLabel): QueryResult<Long> {
    // The trailing 14 is the parameter count and must equal the number of ? placeholders. The same
    // identifier is passed again to notifyQueries below.
    val result = driver.execute(-1180373813, """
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
          // Bind indices are zero-based and follow the column list of the INSERT. Nullable
          // properties bind as SQL NULL, while domainItemTypeId at index 5 is a non-null String.
          bindLong(0, CWBusinessCaseLabel.busCaseId)
          bindLong(1, CWBusinessCaseLabel.caseTypeId)
          bindLong(2, CWBusinessCaseLabel.createdBy)
          bindString(3, CWBusinessCaseLabel.labelDescription)
          bindLong(4, CWBusinessCaseLabel.labelId)
          bindString(5, CWBusinessCaseLabel.domainItemTypeId)
          bindString(6, CWBusinessCaseLabel.labelText)
          bindLong(7, CWBusinessCaseLabel.parentId)
          bindLong(8, CWBusinessCaseLabel.subTypeId)
          bindLong(9, CWBusinessCaseLabel.defaultAcceptedBy)
          bindLong(10, CWBusinessCaseLabel.defaultAssignedTo)
          bindString(11, CWBusinessCaseLabel.defaultCaseStatus)
          bindLong(12, CWBusinessCaseLabel.defaultCaseStatusId)
          bindString(13, CWBusinessCaseLabel.defaultStatusCode)
        }
    // Runs after the statement has executed, so listeners on CWBusinessCaseLabel re-query data
    // that already contains the new row.
    notifyQueries(-1180373813) { emit ->
      emit("CWBusinessCaseLabel")
    }
    // Returns the driver's result for the statement unchanged.
    return result
  }

  /**
   * Being inner gives the class access to the outer driver. The bound value is kept as a property
   * so every execute call, including re-runs after a notification, uses the same key.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the table name that insert emits, which is how an insert reaches observers of
     * this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWBusinessCaseLabel", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWBusinessCaseLabel", listener = listener)
    }

    /**
     * Binds the single placeholder at index 0. A domainItemTypeId with no matching rows simply
     * yields an empty cursor for the mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1867290386, """
    |SELECT CWBusinessCaseLabel.busCaseId, CWBusinessCaseLabel.caseTypeId, CWBusinessCaseLabel.createdBy, CWBusinessCaseLabel.labelDescription, CWBusinessCaseLabel.labelId, CWBusinessCaseLabel.domainItemTypeId, CWBusinessCaseLabel.labelText, CWBusinessCaseLabel.parentId, CWBusinessCaseLabel.subTypeId, CWBusinessCaseLabel.defaultAcceptedBy, CWBusinessCaseLabel.defaultAssignedTo, CWBusinessCaseLabel.defaultCaseStatus, CWBusinessCaseLabel.defaultCaseStatusId, CWBusinessCaseLabel.defaultStatusCode FROM CWBusinessCaseLabel
    |WHERE domainItemTypeId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "CWBusinessCaseLabel.sq:findByDomainItemTypeId"
  }

  /**
   * Holds a nullable key, and that nullness decides the SQL text that execute builds.
   */
  private inner class FindByLabelIdQuery<out T : Any>(
    public val labelId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Uses the same table key as insert, so writes also refresh label lookups.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWBusinessCaseLabel", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWBusinessCaseLabel", listener = listener)
    }

    /**
     * The SQL text changes with the argument, so null is passed instead of a fixed identifier and
     * no single cached statement stands for both shapes. For labelId = 7 the clause is "labelId =
     * ?" with 7 bound. For labelId = null it is "labelId IS ?" with NULL bound, which matches NULL
     * rows, whereas "= NULL" would match none.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWBusinessCaseLabel.busCaseId, CWBusinessCaseLabel.caseTypeId, CWBusinessCaseLabel.createdBy, CWBusinessCaseLabel.labelDescription, CWBusinessCaseLabel.labelId, CWBusinessCaseLabel.domainItemTypeId, CWBusinessCaseLabel.labelText, CWBusinessCaseLabel.parentId, CWBusinessCaseLabel.subTypeId, CWBusinessCaseLabel.defaultAcceptedBy, CWBusinessCaseLabel.defaultAssignedTo, CWBusinessCaseLabel.defaultCaseStatus, CWBusinessCaseLabel.defaultCaseStatusId, CWBusinessCaseLabel.defaultStatusCode FROM CWBusinessCaseLabel WHERE labelId ${ if (labelId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // A null labelId binds SQL NULL here, which pairs with the IS form chosen above.
      bindLong(0, labelId)
    }

    /**
     * Names the query by its .sq file and label, which is what a log or debugger shows for this
     * object.
     */
    override fun toString(): String = "CWBusinessCaseLabel.sq:findByLabelId"
  }
}
