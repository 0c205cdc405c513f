/*
 * Maps the CWCustomField table to typed reads and writes through a SqlDriver. Most reads come in
 * two forms: a generic one that reads the sixteen selected columns by position into a caller's
 * mapper, and a convenience one that feeds that mapper into the CWCustomField constructor. Reads
 * without parameters use the library Query built from fixed SQL, while parameterized reads use
 * private inner Query classes that build their SQL on each execution. All of them listen on the
 * table name "CWCustomField". After writing, insert and deleteAll call notifyQueries with that
 * same name, so live queries are told to re-run.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction handling and notifyQueries from TransacterImpl; the driver passed here runs
 * every statement in this class.
 */
public class CWCustomFieldQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0 to 15 follow the order of the SELECT list, so a column added or moved in
   * the SQL must be moved in this mapper call too; maxValue and minValue are read as doubles, the
   * other numeric columns as longs, and every value may be null. The integer first argument is the
   * statement identifier given to the driver, and the table name array decides which notifications
   * make this query re-run.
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
      "selectAll", """
  |SELECT CWCustomField.categoryId, CWCustomField.codeType, CWCustomField.custFieldId, CWCustomField.custFieldName, CWCustomField.custFieldType, CWCustomField.defaultValue, CWCustomField.forceSortByCode, CWCustomField.isRequired, CWCustomField.isVisible, CWCustomField.linkFieldName, CWCustomField.maxValue, CWCustomField.minValue, CWCustomField.sequenceId, CWCustomField.useCodeDesc, CWCustomField.useCodeForDisplay, CWCustomField.applyToTable
  |FROM CWCustomField
  """.trimMargin()) { cursor ->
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
   * Wraps each row in a CWCustomField, passing the sixteen values in the same order as the generic
   * overload delivers them.
   */
  public fun selectAll(): Query<CWCustomField> = selectAll { categoryId, codeType, custFieldId,
      custFieldName, custFieldType, defaultValue, forceSortByCode, isRequired, isVisible,
      linkFieldName, maxValue, minValue, sequenceId, useCodeDesc, useCodeForDisplay, applyToTable
      ->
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
   * Reads columns exactly as selectAll does; the filter value is held by FindByCategoryIdQuery,
   * which builds the WHERE clause when executed.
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
   * The lambda parameter is named categoryId_ because categoryId already names this method's
   * argument; the row's own value, not the argument, goes into the result.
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
   * Rows are matched on applyToTable, with the null case handled inside SelectByApplyToTableQuery;
   * the mapper reads columns as in selectAll.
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
   * applyToTable_ avoids clashing with the method argument, and it is the row's value that reaches
   * the CWCustomField constructor.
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
   * Combines a set of category ids with one applyToTable value; the size of the id collection
   * decides how many placeholders the SQL gets, as built in FindByCategoryIdsAndApplyToTableQuery.
   */
  public fun <T : Any> findByCategoryIdsAndApplyToTable(
    categoryIds: Collection<Long>,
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
    ) -> T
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

  public fun findByCategoryIdsAndApplyToTable(categoryIds: Collection<Long>, applyToTable: String?):
      Query<CWCustomField> = findByCategoryIdsAndApplyToTable(categoryIds, applyToTable) {
      // As in the other convenience overloads, the trailing underscore keeps the row's
      // applyToTable apart from the argument of the same name.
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
   * DISTINCT returns each categoryId once; SQL treats all null categoryIds as one group, so at
   * most one null row appears.
   */
  public fun <T : Any> findAllCategoryIds(mapper: (categoryId: Long?) -> T): Query<T> =
      Query(693400105, arrayOf("CWCustomField"), driver, "CWCustomField.sq", "findAllCategoryIds",
      "SELECT DISTINCT categoryId FROM CWCustomField") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps each distinct id in FindAllCategoryIds, one object per result row.
   */
  public fun findAllCategoryIds(): Query<FindAllCategoryIds> = findAllCategoryIds { categoryId ->
    FindAllCategoryIds(
      categoryId
    )
  }

  /**
   * The parameter shares its name with the CWCustomField type, so inside this method that name
   * refers to the row object being inserted.
   */
  public fun insert(CWCustomField: CWCustomField): QueryResult<Long> {
    // The count 16 must equal the number of placeholders in the statement; the QueryResult handed
    // back comes straight from the driver.
    val result = driver.execute(2133126352,
        """
        |INSERT INTO CWCustomField(categoryId, codeType, custFieldId, custFieldName, custFieldType,
        |defaultValue, forceSortByCode, isRequired, isVisible, linkFieldName, maxValue, minValue, sequenceId, useCodeDesc,useCodeForDisplay, applyToTable)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          // Bind indices start at 0 and follow the column list of the INSERT, not the field order
          // of the class; changing one side requires changing the other.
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
          // maxValue and minValue are the only columns bound as doubles, matching how the selects
          // read them back.
          bindDouble(10, CWCustomField.maxValue)
          bindDouble(11, CWCustomField.minValue)
          bindLong(12, CWCustomField.sequenceId)
          bindString(13, CWCustomField.useCodeDesc)
          bindLong(14, CWCustomField.useCodeForDisplay)
          bindString(15, CWCustomField.applyToTable)
        }
    // Runs only after the insert has executed, so queries listening on CWCustomField are told to
    // refresh and can see the new row.
    notifyQueries(2133126352) { emit ->
      emit("CWCustomField")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Removes every row; the 0 tells the driver there are no parameters to bind.
    val result = driver.execute(-343137665, """DELETE FROM CWCustomField""", 0)
    // Without this notification, live queries on the table would keep showing the deleted rows.
    notifyQueries(-343137665) { emit ->
      emit("CWCustomField")
    }
    return result
  }

  /**
   * Keeps the filter value so execute can choose the SQL form at each run; being an inner class
   * lets it use the outer driver.
   */
  private inner class FindByCategoryIdQuery<out T : Any>(
    public val categoryId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the whole table, so any write that notifies CWCustomField re-triggers this
     * query, whatever category the write touched.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCustomField", listener = listener)
    }

    /**
     * Must use the same table name as addListener, or the listener stays attached to the driver.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCustomField", listener = listener)
    }

    /**
     * A comparison with = NULL never matches, so a null categoryId switches the operator to IS;
     * for example categoryId 5 gives "WHERE categoryId = ?" and null gives "WHERE categoryId IS
     * ?". The identifier is null, so the driver does not cache this statement under a fixed id,
     * which suits SQL whose text can vary between runs.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWCustomField.categoryId, CWCustomField.codeType, CWCustomField.custFieldId, CWCustomField.custFieldName, CWCustomField.custFieldType, CWCustomField.defaultValue, CWCustomField.forceSortByCode, CWCustomField.isRequired, CWCustomField.isVisible, CWCustomField.linkFieldName, CWCustomField.maxValue, CWCustomField.minValue, CWCustomField.sequenceId, CWCustomField.useCodeDesc, CWCustomField.useCodeForDisplay, CWCustomField.applyToTable
    |FROM CWCustomField
    |WHERE categoryId ${ if (categoryId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // A null categoryId is bound as SQL NULL, which the IS form then matches.
      bindLong(0, categoryId)
    }

    /**
     * Label shown when the query is printed, naming the source file and query.
     */
    override fun toString(): String = "CWCustomField.sq:findByCategoryId"
  }

  /**
   * Same structure as FindByCategoryIdQuery, filtering on applyToTable instead.
   */
  private inner class SelectByApplyToTableQuery<out T : Any>(
    public val applyToTable: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCustomField", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCustomField", listener = listener)
    }

    /**
     * A null applyToTable gives "applyToTable IS ?" so rows with a null value are returned;
     * otherwise "=" does an exact string match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWCustomField.categoryId, CWCustomField.codeType, CWCustomField.custFieldId, CWCustomField.custFieldName, CWCustomField.custFieldType, CWCustomField.defaultValue, CWCustomField.forceSortByCode, CWCustomField.isRequired, CWCustomField.isVisible, CWCustomField.linkFieldName, CWCustomField.maxValue, CWCustomField.minValue, CWCustomField.sequenceId, CWCustomField.useCodeDesc, CWCustomField.useCodeForDisplay, CWCustomField.applyToTable
    |FROM CWCustomField
    |WHERE applyToTable ${ if (applyToTable == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      // The single placeholder sits at index 0.
      bindString(0, applyToTable)
    }

    override fun toString(): String = "CWCustomField.sq:selectByApplyToTable"
  }

  /**
   * Holds both filters; the size of the collection fixes the placeholder layout at each execution.
   */
  private inner class FindByCategoryIdsAndApplyToTableQuery<out T : Any>(
    public val categoryIds: Collection<Long>,
    public val applyToTable: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Like the other inner queries, listens on the table name only, not on the filter values.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWCustomField", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWCustomField", listener = listener)
    }

    /**
     * createArguments produces one placeholder per id inside the IN list, and the parameter count
     * passed to the driver is that number plus one for applyToTable. Example: ids [4, 7] with
     * applyToTable "X" give three placeholders, "IN (?, ?)" plus the final one; a null
     * applyToTable changes the last comparison to IS.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
          |SELECT CWCustomField.categoryId, CWCustomField.codeType, CWCustomField.custFieldId, CWCustomField.custFieldName, CWCustomField.custFieldType, CWCustomField.defaultValue, CWCustomField.forceSortByCode, CWCustomField.isRequired, CWCustomField.isVisible, CWCustomField.linkFieldName, CWCustomField.maxValue, CWCustomField.minValue, CWCustomField.sequenceId, CWCustomField.useCodeDesc, CWCustomField.useCodeForDisplay, CWCustomField.applyToTable
          |FROM CWCustomField
          |WHERE categoryId IN ${createArguments(count = categoryIds.size)} AND applyToTable ${ if (applyToTable == null) "IS" else "=" } ?
          """.trimMargin(), mapper, 1 + categoryIds.size) {
      // Ids take indices 0 up to size minus one, in the iteration order of the collection.
      categoryIds.forEachIndexed { index, categoryIds_ ->
        bindLong(index, categoryIds_)
      }
      // applyToTable goes to the index right after the last id, which is index 2 in the two-id
      // example.
      bindString(categoryIds.size, applyToTable)
    }

    /**
     * Label naming the source file and query, used when the query is printed.
     */
    override fun toString(): String = "CWCustomField.sq:findByCategoryIdsAndApplyToTable"
  }
}
