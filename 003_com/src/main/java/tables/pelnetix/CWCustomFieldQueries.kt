/*
 * Reads and writes rows of the CWCustomField table through a SqlDriver, in the generated-query
 * style of SQLDelight. Each read comes in two overloads: a generic one that takes a mapper, whose
 * parameters the cursor fills by column position, and a plain one that builds CWCustomField
 * objects from that mapper. Reads with fixed SQL are built directly as Query objects, while reads
 * with parameters use private inner Query subclasses that build their SQL when they execute. The
 * insert and deleteAll methods run through the driver and then call notifyQueries for
 * "CWCustomField", which reaches every query that registered a listener under that table name so
 * it can re-run.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies the transaction support and the notifyQueries call that the write
 * methods use to signal changes.
 */
@StabilityInferred(parameters = 0)
class CWCustomFieldQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor indexes 0 to 15 follow the column order of the SELECT list, so reordering the
   * columns means changing the indexes in every mapper in this class. Every getter returns a
   * nullable value, so a NULL column reaches the mapper as null.
   */
  public fun <T : Any> selectAll(mapper: (
    categoryId: Long?,
    codeType: String?,
    custFieldId: Long?,
    custFieldName: String?,
    custFieldType: Long?,
    defaultValue: String?,
    forceSortByCode: Long?,
    isRequired: Long?,
    isVisible: Long?,
    linkFieldName: String?,
    maxValue: Double?,
    minValue: Double?,
    sequenceId: Long?,
    useCodeDesc: String?,
    useCodeForDisplay: Long?,
    applyToTable: String?,
  ) -> T): Query<T> = Query(-1700403826, arrayOf("CWCustomField"), driver, "CWCustomField.sq",
      "selectAll",
      """
  |SELECT CWCustomField.categoryId, CWCustomField.codeType, CWCustomField.custFieldId, CWCustomField.custFieldName, CWCustomField.custFieldType, CWCustomField.defaultValue, CWCustomField.forceSortByCode, CWCustomField.isRequired, CWCustomField.isVisible, CWCustomField.linkFieldName, CWCustomField.maxValue, CWCustomField.minValue, CWCustomField.sequenceId, CWCustomField.useCodeDesc, CWCustomField.useCodeForDisplay, CWCustomField.applyToTable
  |FROM CWCustomField
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15)
    )
  }
  )

  /**
   * Passes the sixteen values straight to the CWCustomField constructor in the same positional
   * order the generic overload reads them.
   */
  public fun selectAll(): Query<CWCustomField> = selectAll { categoryId, codeType, custFieldId,
      custFieldName, custFieldType, defaultValue, forceSortByCode, isRequired, isVisible,
      linkFieldName, maxValue, minValue, sequenceId, useCodeDesc, useCodeForDisplay, applyToTable ->
    CWCustomField(
      categoryId,
      codeType,
      custFieldId,
      custFieldName,
      custFieldType,
      defaultValue,
      forceSortByCode,
      isRequired,
      isVisible,
      linkFieldName,
      maxValue,
      minValue,
      sequenceId,
      useCodeDesc,
      useCodeForDisplay,
      applyToTable
    )
  }

  /**
   * The row is read by position exactly as in selectAll, and FindByCategoryIdQuery builds the
   * filtered SQL only when the query executes.
   */
  public fun <T : Any> findByCategoryId(categoryId: Long?, mapper: (
    categoryId: Long?,
    codeType: String?,
    custFieldId: Long?,
    custFieldName: String?,
    custFieldType: Long?,
    defaultValue: String?,
    forceSortByCode: Long?,
    isRequired: Long?,
    isVisible: Long?,
    linkFieldName: String?,
    maxValue: Double?,
    minValue: Double?,
    sequenceId: Long?,
    useCodeDesc: String?,
    useCodeForDisplay: Long?,
    applyToTable: String?,
  ) -> T): Query<T> = FindByCategoryIdQuery(categoryId) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15)
    )
  }

  /**
   * The lambda names its first value categoryId_ so the row's value does not shadow the method
   * argument, and the row's value is what goes into CWCustomField.
   */
  public fun findByCategoryId(categoryId: Long?): Query<CWCustomField> = findByCategoryId(categoryId)
      { categoryId_, codeType, custFieldId, custFieldName, custFieldType, defaultValue,
      forceSortByCode, isRequired, isVisible, linkFieldName, maxValue, minValue, sequenceId,
      useCodeDesc, useCodeForDisplay, applyToTable ->
    CWCustomField(
      categoryId_,
      codeType,
      custFieldId,
      custFieldName,
      custFieldType,
      defaultValue,
      forceSortByCode,
      isRequired,
      isVisible,
      linkFieldName,
      maxValue,
      minValue,
      sequenceId,
      useCodeDesc,
      useCodeForDisplay,
      applyToTable
    )
  }

  /**
   * Filters on applyToTable through SelectByApplyToTableQuery, which rebuilds the SQL on each
   * execution and keeps the same positional column reading.
   */
  public fun <T : Any> selectByApplyToTable(applyToTable: String?, mapper: (
    categoryId: Long?,
    codeType: String?,
    custFieldId: Long?,
    custFieldName: String?,
    custFieldType: Long?,
    defaultValue: String?,
    forceSortByCode: Long?,
    isRequired: Long?,
    isVisible: Long?,
    linkFieldName: String?,
    maxValue: Double?,
    minValue: Double?,
    sequenceId: Long?,
    useCodeDesc: String?,
    useCodeForDisplay: Long?,
    applyToTable: String?,
  ) -> T): Query<T> = SelectByApplyToTableQuery(applyToTable) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15)
    )
  }

  /**
   * The mapper's last value is named applyToTable_ so the row's column value does not shadow the
   * filter argument.
   */
  public fun selectByApplyToTable(applyToTable: String?): Query<CWCustomField> =
      selectByApplyToTable(applyToTable) { categoryId, codeType, custFieldId, custFieldName,
      custFieldType, defaultValue, forceSortByCode, isRequired, isVisible, linkFieldName, maxValue,
      minValue, sequenceId, useCodeDesc, useCodeForDisplay, applyToTable_ ->
    CWCustomField(
      categoryId,
      codeType,
      custFieldId,
      custFieldName,
      custFieldType,
      defaultValue,
      forceSortByCode,
      isRequired,
      isVisible,
      linkFieldName,
      maxValue,
      minValue,
      sequenceId,
      useCodeDesc,
      useCodeForDisplay,
      applyToTable_
    )
  }

  /**
   * A null inside categoryIds is bound as SQL NULL, and under standard SQL rules categoryId IN
   * (NULL) is never true, so rows with a null categoryId are not returned by this query.
   */
  public fun <T : Any> findByCategoryIdsAndApplyToTable(
    categoryIds: Collection<Long?>,
    applyToTable: String?,
    mapper: (
      categoryId: Long?,
      codeType: String?,
      custFieldId: Long?,
      custFieldName: String?,
      custFieldType: Long?,
      defaultValue: String?,
      forceSortByCode: Long?,
      isRequired: Long?,
      isVisible: Long?,
      linkFieldName: String?,
      maxValue: Double?,
      minValue: Double?,
      sequenceId: Long?,
      useCodeDesc: String?,
      useCodeForDisplay: Long?,
      applyToTable: String?,
    ) -> T,
  ): Query<T> = FindByCategoryIdsAndApplyToTableQuery(categoryIds, applyToTable) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getDouble(10),
      cursor.getDouble(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15)
    )
  }

  public fun findByCategoryIdsAndApplyToTable(categoryIds: Collection<Long?>, applyToTable: String?):
      Query<CWCustomField> = findByCategoryIdsAndApplyToTable(categoryIds, applyToTable) {
      // The row's applyToTable column arrives as applyToTable_ and is passed on in place of the
      // method argument.
      categoryId, codeType, custFieldId, custFieldName, custFieldType, defaultValue,
      forceSortByCode, isRequired, isVisible, linkFieldName, maxValue, minValue, sequenceId,
      useCodeDesc, useCodeForDisplay, applyToTable_ ->
    CWCustomField(
      categoryId,
      codeType,
      custFieldId,
      custFieldName,
      custFieldType,
      defaultValue,
      forceSortByCode,
      isRequired,
      isVisible,
      linkFieldName,
      maxValue,
      minValue,
      sequenceId,
      useCodeDesc,
      useCodeForDisplay,
      applyToTable_
    )
  }

  /**
   * DISTINCT collapses repeated categoryId values, so with stored values 4, 4 and 9 the mapper
   * runs twice, once for 4 and once for 9.
   */
  public fun <T : Any> findAllCategoryIds(mapper: (categoryId: Long?) -> T): Query<T> = Query(693400105,
      arrayOf("CWCustomField"), driver, "CWCustomField.sq", "findAllCategoryIds",
      """
  |SELECT DISTINCT categoryId FROM CWCustomField
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }
  )

  /**
   * Wraps each distinct categoryId, which may be null, in a FindAllCategoryIds object.
   */
  public fun findAllCategoryIds(): Query<FindAllCategoryIds> = findAllCategoryIds { categoryId ->
    FindAllCategoryIds(
      categoryId
    )
  }

  /**
   * Sixteen placeholders are declared and filled by bind indexes 0 to 15, which must stay in the
   * same order as the INSERT column list.
   */
  public fun insert(CWCustomField: CWCustomField): QueryResult<Long> {
    val result = driver.execute(2133126352, """
        |INSERT INTO CWCustomField(categoryId, codeType, custFieldId, custFieldName, custFieldType,
        |defaultValue, forceSortByCode, isRequired, isVisible, linkFieldName, maxValue, minValue, sequenceId, useCodeDesc,useCodeForDisplay, applyToTable)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          // Bind index n fills the (n+1)-th question mark, so index 0 fills categoryId because
          // categoryId is the first listed column.
          bindLong(0, CWCustomField.categoryId)
          bindString(1, CWCustomField.codeType)
          bindLong(2, CWCustomField.custFieldId)
          bindString(3, CWCustomField.custFieldName)
          bindLong(4, CWCustomField.custFieldType)
          bindString(5, CWCustomField.defaultValue)
          bindLong(6, CWCustomField.forceSortByCode)
          bindLong(7, CWCustomField.isRequired)
          bindLong(8, CWCustomField.isVisible)
          bindString(9, CWCustomField.linkFieldName)
          // maxValue and minValue are the only REAL columns, so these two fields use bindDouble.
          bindDouble(10, CWCustomField.maxValue)
          bindDouble(11, CWCustomField.minValue)
          bindLong(12, CWCustomField.sequenceId)
          bindString(13, CWCustomField.useCodeDesc)
          bindLong(14, CWCustomField.useCodeForDisplay)
          bindString(15, CWCustomField.applyToTable)
        }
    // The notification comes after the statement, and it tells every listener registered under
    // "CWCustomField" that the table has changed, so those queries can re-run.
    notifyQueries(2133126352) { emit ->
      emit("CWCustomField")
    }
    // Returns the QueryResult that driver.execute produced for the INSERT statement.
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // The statement takes no parameters, so the count is 0 and no binder block is passed.
    val result = driver.execute(-343137665, """DELETE FROM CWCustomField""", 0)
    // Listeners of every read query in this class hear about the delete, because each read query
    // registers under the same table name.
    notifyQueries(-343137665) { emit ->
      emit("CWCustomField")
    }
    return result
  }

  /**
   * It is an inner class so it can reach the outer driver, and it keeps categoryId so the SQL can
   * be built at execution time.
   */
  private inner class FindByCategoryIdQuery<out T : Any>(
    public val categoryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under the table name links this query to the emit("CWCustomField") calls in
     * insert and deleteAll.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CWCustomField", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWCustomField", listener = listener)
    }

    /**
     * A null categoryId gives "WHERE categoryId IS ?" with a NULL bound, which matches rows whose
     * category is null, because "= NULL" would match nothing. The SQL text changes with the
     * argument, so the identifier passed is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWCustomField.categoryId, CWCustomField.codeType, CWCustomField.custFieldId, CWCustomField.custFieldName, CWCustomField.custFieldType, CWCustomField.defaultValue, CWCustomField.forceSortByCode, CWCustomField.isRequired, CWCustomField.isVisible, CWCustomField.linkFieldName, CWCustomField.maxValue, CWCustomField.minValue, CWCustomField.sequenceId, CWCustomField.useCodeDesc, CWCustomField.useCodeForDisplay, CWCustomField.applyToTable
    |FROM CWCustomField
    |WHERE categoryId ${ if (categoryId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // Index 0 fills the only placeholder, and bindLong accepts a null categoryId.
      bindLong(0, categoryId)
    }

    /**
     * The text names the query file and the query, which helps tell queries apart when one is
     * logged or printed.
     */
    override fun toString(): String = "CWCustomField.sq:findByCategoryId"
  }

  /**
   * Holds the id collection and the table name, and builds an IN list sized to the collection each
   * time it executes.
   */
  private inner class FindByCategoryIdsAndApplyToTableQuery<out T : Any>(
    public val categoryIds: Collection<Long?>,
    public val applyToTable: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWCustomField", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWCustomField", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder is made for each id, so three ids give an IN list of three question marks,
      // and the list follows any change in the collection's size between executions.
      val categoryIdsIndexes = createArguments(count = categoryIds.size)
      // The parameter count is the id count plus one for applyToTable, so for ids [5, 7] three
      // values are bound.
      return driver.executeQuery(null, """
          |SELECT CWCustomField.categoryId, CWCustomField.codeType, CWCustomField.custFieldId, CWCustomField.custFieldName, CWCustomField.custFieldType, CWCustomField.defaultValue, CWCustomField.forceSortByCode, CWCustomField.isRequired, CWCustomField.isVisible, CWCustomField.linkFieldName, CWCustomField.maxValue, CWCustomField.minValue, CWCustomField.sequenceId, CWCustomField.useCodeDesc, CWCustomField.useCodeForDisplay, CWCustomField.applyToTable
          |FROM CWCustomField
          |WHERE categoryId IN $categoryIdsIndexes AND applyToTable ${ if (applyToTable == null) "IS" else "=" } ?
          """.trimMargin(), mapper, 1 + categoryIds.size) {
            // Ids take bind indexes 0 to size−1 in the collection's iteration order, matching the
            // placeholders in the IN list.
            categoryIds.forEachIndexed { index, categoryIds_ ->
              bindLong(index, categoryIds_)
            }
        // applyToTable fills the last placeholder, which sits at index categoryIds.size, so for
        // ids [5, 7] it binds at index 2.
        bindString(categoryIds.size, applyToTable)
      }
    }

    override fun toString(): String = "CWCustomField.sq:findByCategoryIdsAndApplyToTable"
  }

  /**
   * Holds applyToTable so the IS or = choice can be made each time the query executes.
   */
  private inner class SelectByApplyToTableQuery<out T : Any>(
    public val applyToTable: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWCustomField", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWCustomField", listener = listener)
    }

    /**
     * As in FindByCategoryIdQuery, a null applyToTable uses IS so that rows with a NULL
     * applyToTable match, while a non-null value uses ordinary equality.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWCustomField.categoryId, CWCustomField.codeType, CWCustomField.custFieldId, CWCustomField.custFieldName, CWCustomField.custFieldType, CWCustomField.defaultValue, CWCustomField.forceSortByCode, CWCustomField.isRequired, CWCustomField.isVisible, CWCustomField.linkFieldName, CWCustomField.maxValue, CWCustomField.minValue, CWCustomField.sequenceId, CWCustomField.useCodeDesc, CWCustomField.useCodeForDisplay, CWCustomField.applyToTable
    |FROM CWCustomField
    |WHERE applyToTable ${ if (applyToTable == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // The single placeholder is at index 0, and bindString accepts null.
      bindString(0, applyToTable)
    }

    /**
     * Labels this query as selectByApplyToTable from CWCustomField.sq when it is printed.
     */
    override fun toString(): String = "CWCustomField.sq:selectByApplyToTable"
  }
}
