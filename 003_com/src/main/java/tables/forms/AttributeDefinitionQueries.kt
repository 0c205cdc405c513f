/*
 * Reads and writes rows of the AttributeDefinition table through a SQLDelight SqlDriver, turning
 * each 30-column row into an AttributeDefinition or into whatever a caller-supplied mapper builds.
 * Every read returns a lazy Query. The table-wide listing builds its Query directly, while the
 * three filtered lookups use private inner Query subclasses that keep their bound arguments and
 * re-run the same SQL on each execution. Every write runs one statement through driver.execute and
 * then calls notifyQueries for the AttributeDefinition table, so any Query listening on that table
 * is told to re-run. Column positions 0 to 29 are shared by the SELECT lists, the cursor reads and
 * the insert bindings, so all three must change together.
 */
package tables.forms

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Holds the driver through TransacterImpl, which also supplies transactions and the notifyQueries
 * used by every write; inside a SQLDelight transaction those notifications are held back until the
 * transaction commits.
 */
@StabilityInferred(parameters = 0)
class AttributeDefinitionQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Returns every row with no WHERE or ORDER BY, so row order is whatever the database yields. The
   * mapper receives the columns in SELECT order. Columns typed non-null are read with !!, so a
   * NULL stored in one of them (columnName or type, for example) throws NullPointerException when
   * the row is mapped. Nullable columns such as aliasName, version and weighting pass null
   * through. The Query factory listens under the table name given in the array, so every write in
   * this class makes it re-run.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Boolean,
    aliasName: String?,
    allowMultiSelect: Boolean,
    attributeDisplayGroup: String?,
    cloneable: Boolean,
    columnName: String,
    config: String?,
    defaultValue: String?,
    dependentChanged: String?,
    description: String?,
    editable: Boolean,
    editableInEditMode: Boolean,
    formdefinition: String,
    id: String,
    length: Long,
    mandatory: Boolean,
    mapService: String?,
    parent: String?,
    parseValueRegex: String?,
    referenceDataTable: String?,
    serverControlled: Boolean,
    sortOrder: Long,
    supported: Boolean,
    type: String,
    version: Long?,
    visibility: Boolean,
    weighting: Double?,
    instructions: String?,
    standout: Boolean,
    script: String?,
  ) -> T): Query<T> = Query(-560584420, arrayOf("AttributeDefinition"), driver, "AttributeDefinition.sq",
      "selectAll", """
  |SELECT AttributeDefinition.active, AttributeDefinition.aliasName, AttributeDefinition.allowMultiSelect, AttributeDefinition.attributeDisplayGroup, AttributeDefinition.cloneable, AttributeDefinition.columnName, AttributeDefinition.config, AttributeDefinition.defaultValue, AttributeDefinition.dependentChanged, AttributeDefinition.description, AttributeDefinition.editable, AttributeDefinition.editableInEditMode, AttributeDefinition.formdefinition, AttributeDefinition.id, AttributeDefinition.length, AttributeDefinition.mandatory, AttributeDefinition.mapService, AttributeDefinition.parent, AttributeDefinition.parseValueRegex, AttributeDefinition.referenceDataTable, AttributeDefinition.serverControlled, AttributeDefinition.sortOrder, AttributeDefinition.supported, AttributeDefinition.type, AttributeDefinition.version, AttributeDefinition.visibility, AttributeDefinition.weighting, AttributeDefinition.instructions, AttributeDefinition.standout, AttributeDefinition.script
  |FROM AttributeDefinition
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getBoolean(0)!!,
      cursor.getString(1),
      cursor.getBoolean(2)!!,
      cursor.getString(3),
      cursor.getBoolean(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getLong(21)!!,
      cursor.getBoolean(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24),
      cursor.getBoolean(25)!!,
      cursor.getDouble(26),
      cursor.getString(27),
      cursor.getBoolean(28)!!,
      cursor.getString(29)
    )
  }

  /**
   * Feeds the generic selectAll a mapper that builds an AttributeDefinition from the 30 values in
   * the same order, so the constructor's parameter order must match the SELECT list.
   */
  public fun selectAll(): Query<AttributeDefinition> = selectAll { active, aliasName, allowMultiSelect,
      attributeDisplayGroup, cloneable, columnName, config, defaultValue, dependentChanged, description,
      editable, editableInEditMode, formdefinition, id, length, mandatory, mapService, parent,
      parseValueRegex, referenceDataTable, serverControlled, sortOrder, supported, type, version,
      visibility, weighting, instructions, standout, script ->
    AttributeDefinition(
      active,
      aliasName,
      allowMultiSelect,
      attributeDisplayGroup,
      cloneable,
      columnName,
      config,
      defaultValue,
      dependentChanged,
      description,
      editable,
      editableInEditMode,
      formdefinition,
      id,
      length,
      mandatory,
      mapService,
      parent,
      parseValueRegex,
      referenceDataTable,
      serverControlled,
      sortOrder,
      supported,
      type,
      version,
      visibility,
      weighting,
      instructions,
      standout,
      script
    )
  }

  /**
   * Looks up rows by id with no supported or active filter, unlike the other two lookups. If no
   * row matches, the Query yields nothing, so executeAsOneOrNull gives null and executeAsOne
   * throws. The cursor indexes are read exactly as in selectAll.
   */
  public fun <T : Any> findById(attributeDefinitionId: String, mapper: (
    active: Boolean,
    aliasName: String?,
    allowMultiSelect: Boolean,
    attributeDisplayGroup: String?,
    cloneable: Boolean,
    columnName: String,
    config: String?,
    defaultValue: String?,
    dependentChanged: String?,
    description: String?,
    editable: Boolean,
    editableInEditMode: Boolean,
    formdefinition: String,
    id: String,
    length: Long,
    mandatory: Boolean,
    mapService: String?,
    parent: String?,
    parseValueRegex: String?,
    referenceDataTable: String?,
    serverControlled: Boolean,
    sortOrder: Long,
    supported: Boolean,
    type: String,
    version: Long?,
    visibility: Boolean,
    weighting: Double?,
    instructions: String?,
    standout: Boolean,
    script: String?,
  ) -> T): Query<T> = FindByIdQuery(attributeDefinitionId) { cursor ->
    mapper(
      cursor.getBoolean(0)!!,
      cursor.getString(1),
      cursor.getBoolean(2)!!,
      cursor.getString(3),
      cursor.getBoolean(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getLong(21)!!,
      cursor.getBoolean(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24),
      cursor.getBoolean(25)!!,
      cursor.getDouble(26),
      cursor.getString(27),
      cursor.getBoolean(28)!!,
      cursor.getString(29)
    )
  }

  /**
   * Applies the same AttributeDefinition mapping as the selectAll overload to the id lookup.
   */
  public fun findById(attributeDefinitionId: String): Query<AttributeDefinition> = findById(attributeDefinitionId) {
      active, aliasName, allowMultiSelect, attributeDisplayGroup, cloneable, columnName, config,
      defaultValue, dependentChanged, description, editable, editableInEditMode, formdefinition, id,
      length, mandatory, mapService, parent, parseValueRegex, referenceDataTable, serverControlled,
      sortOrder, supported, type, version, visibility, weighting, instructions, standout, script ->
    AttributeDefinition(
      active,
      aliasName,
      allowMultiSelect,
      attributeDisplayGroup,
      cloneable,
      columnName,
      config,
      defaultValue,
      dependentChanged,
      description,
      editable,
      editableInEditMode,
      formdefinition,
      id,
      length,
      mandatory,
      mapService,
      parent,
      parseValueRegex,
      referenceDataTable,
      serverControlled,
      sortOrder,
      supported,
      type,
      version,
      visibility,
      weighting,
      instructions,
      standout,
      script
    )
  }

  /**
   * Lists one form's attributes that are both supported and active, ordered by
   * attributeDisplayGroup and then sortOrder; FindByFormDefinitionIdQuery holds the id and the
   * SQL. Rows with either flag false are skipped here, although findById and selectAll still
   * return them.
   */
  public fun <T : Any> findByFormDefinitionId(formDefinitionId: String, mapper: (
    active: Boolean,
    aliasName: String?,
    allowMultiSelect: Boolean,
    attributeDisplayGroup: String?,
    cloneable: Boolean,
    columnName: String,
    config: String?,
    defaultValue: String?,
    dependentChanged: String?,
    description: String?,
    editable: Boolean,
    editableInEditMode: Boolean,
    formdefinition: String,
    id: String,
    length: Long,
    mandatory: Boolean,
    mapService: String?,
    parent: String?,
    parseValueRegex: String?,
    referenceDataTable: String?,
    serverControlled: Boolean,
    sortOrder: Long,
    supported: Boolean,
    type: String,
    version: Long?,
    visibility: Boolean,
    weighting: Double?,
    instructions: String?,
    standout: Boolean,
    script: String?,
  ) -> T): Query<T> = FindByFormDefinitionIdQuery(formDefinitionId) { cursor ->
    mapper(
      cursor.getBoolean(0)!!,
      cursor.getString(1),
      cursor.getBoolean(2)!!,
      cursor.getString(3),
      cursor.getBoolean(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getLong(21)!!,
      cursor.getBoolean(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24),
      cursor.getBoolean(25)!!,
      cursor.getDouble(26),
      cursor.getString(27),
      cursor.getBoolean(28)!!,
      cursor.getString(29)
    )
  }

  /**
   * Maps each filtered, ordered row into an AttributeDefinition; the list keeps the order the SQL
   * produced.
   */
  public fun findByFormDefinitionId(formDefinitionId: String): Query<AttributeDefinition> =
      findByFormDefinitionId(formDefinitionId) { active, aliasName, allowMultiSelect,
      attributeDisplayGroup, cloneable, columnName, config, defaultValue, dependentChanged, description,
      editable, editableInEditMode, formdefinition, id, length, mandatory, mapService, parent,
      parseValueRegex, referenceDataTable, serverControlled, sortOrder, supported, type, version,
      visibility, weighting, instructions, standout, script ->
    AttributeDefinition(
      active,
      aliasName,
      allowMultiSelect,
      attributeDisplayGroup,
      cloneable,
      columnName,
      config,
      defaultValue,
      dependentChanged,
      description,
      editable,
      editableInEditMode,
      formdefinition,
      id,
      length,
      mandatory,
      mapService,
      parent,
      parseValueRegex,
      referenceDataTable,
      serverControlled,
      sortOrder,
      supported,
      type,
      version,
      visibility,
      weighting,
      instructions,
      standout,
      script
    )
  }

  /**
   * Finds one form's attributes with the given columnName, again only where supported = 1 and
   * active = 1. The SQL does not limit the result to one row, so if the table holds two such rows
   * for the same form, both are returned.
   */
  public fun <T : Any> findByColumnNameAndFormDefinitionId(
    columnName: String,
    formdefinition: String,
    mapper: (
      active: Boolean,
      aliasName: String?,
      allowMultiSelect: Boolean,
      attributeDisplayGroup: String?,
      cloneable: Boolean,
      columnName: String,
      config: String?,
      defaultValue: String?,
      dependentChanged: String?,
      description: String?,
      editable: Boolean,
      editableInEditMode: Boolean,
      formdefinition: String,
      id: String,
      length: Long,
      mandatory: Boolean,
      mapService: String?,
      parent: String?,
      parseValueRegex: String?,
      referenceDataTable: String?,
      serverControlled: Boolean,
      sortOrder: Long,
      supported: Boolean,
      type: String,
      version: Long?,
      visibility: Boolean,
      weighting: Double?,
      instructions: String?,
      standout: Boolean,
      script: String?,
    ) -> T,
  ): Query<T> = FindByColumnNameAndFormDefinitionIdQuery(columnName, formdefinition) { cursor ->
    mapper(
      cursor.getBoolean(0)!!,
      cursor.getString(1),
      cursor.getBoolean(2)!!,
      cursor.getString(3),
      cursor.getBoolean(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      cursor.getBoolean(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getLong(21)!!,
      cursor.getBoolean(22)!!,
      cursor.getString(23)!!,
      cursor.getLong(24),
      cursor.getBoolean(25)!!,
      cursor.getDouble(26),
      cursor.getString(27),
      cursor.getBoolean(28)!!,
      cursor.getString(29)
    )
  }

  public fun findByColumnNameAndFormDefinitionId(columnName: String, formdefinition: String): Query<AttributeDefinition> = findByColumnNameAndFormDefinitionId(columnName, formdefinition) {
      // The row values are named columnName_ and formdefinition_ so they do not shadow this
      // method's own columnName and formdefinition arguments; the object is built from the row's
      // values.
      active, aliasName, allowMultiSelect, attributeDisplayGroup, cloneable, columnName_, config,
      defaultValue, dependentChanged, description, editable, editableInEditMode, formdefinition_, id,
      length, mandatory, mapService, parent, parseValueRegex, referenceDataTable, serverControlled,
      sortOrder, supported, type, version, visibility, weighting, instructions, standout, script ->
    AttributeDefinition(
      active,
      aliasName,
      allowMultiSelect,
      attributeDisplayGroup,
      cloneable,
      columnName_,
      config,
      defaultValue,
      dependentChanged,
      description,
      editable,
      editableInEditMode,
      formdefinition_,
      id,
      length,
      mandatory,
      mapService,
      parent,
      parseValueRegex,
      referenceDataTable,
      serverControlled,
      sortOrder,
      supported,
      type,
      version,
      visibility,
      weighting,
      instructions,
      standout,
      script
    )
  }

  /**
   * Adds one row with a plain INSERT of all 30 columns, binding parameter n to the field that the
   * selects read back from cursor index n. Unlike update, no conflict clause is given, so a row
   * that breaks a table constraint makes the driver throw. In that case nothing is notified,
   * because notifyQueries runs only after execute returns.
   */
  public fun insertInto(AttributeDefinition: AttributeDefinition): QueryResult<Long> {
    // trimMargin joins the margin-marked lines into one statement; the trailing 30 tells the
    // driver how many parameters to expect, matching the 30 placeholders and the binds 0 through
    // 29.
    val result = driver.execute(-1870852734, """INSERT INTO AttributeDefinition(active, aliasName, allowMultiSelect, attributeDisplayGroup, cloneable,
        |columnName, config, defaultValue, dependentChanged, description, editable, editableInEditMode, formdefinition, id,
        |length, mandatory, mapService, parent, parseValueRegex, referenceDataTable, serverControlled, sortOrder, supported,
        |type, version, visibility, weighting, instructions, standout, script) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 30) {
          // bindBoolean stores the flags that the read queries later test with = 1 and read back
          // with getBoolean.
          this.bindBoolean(0, AttributeDefinition.active)
          this.bindString(1, AttributeDefinition.aliasName)
          this.bindBoolean(2, AttributeDefinition.allowMultiSelect)
          this.bindString(3, AttributeDefinition.attributeDisplayGroup)
          this.bindBoolean(4, AttributeDefinition.cloneable)
          this.bindString(5, AttributeDefinition.columnName)
          this.bindString(6, AttributeDefinition.config)
          this.bindString(7, AttributeDefinition.defaultValue)
          this.bindString(8, AttributeDefinition.dependentChanged)
          this.bindString(9, AttributeDefinition.description)
          this.bindBoolean(10, AttributeDefinition.editable)
          this.bindBoolean(11, AttributeDefinition.editableInEditMode)
          this.bindString(12, AttributeDefinition.formdefinition)
          this.bindString(13, AttributeDefinition.id)
          this.bindLong(14, AttributeDefinition.length)
          this.bindBoolean(15, AttributeDefinition.mandatory)
          this.bindString(16, AttributeDefinition.mapService)
          this.bindString(17, AttributeDefinition.parent)
          this.bindString(18, AttributeDefinition.parseValueRegex)
          this.bindString(19, AttributeDefinition.referenceDataTable)
          this.bindBoolean(20, AttributeDefinition.serverControlled)
          this.bindLong(21, AttributeDefinition.sortOrder)
          this.bindBoolean(22, AttributeDefinition.supported)
          this.bindString(23, AttributeDefinition.type)
          // version may be null, since the selects read it without !!, and a null value is bound
          // as SQL NULL.
          this.bindLong(24, AttributeDefinition.version)
          this.bindBoolean(25, AttributeDefinition.visibility)
          // weighting is likewise nullable; when it is null, bindDouble stores SQL NULL.
          this.bindDouble(26, AttributeDefinition.weighting)
          this.bindString(27, AttributeDefinition.instructions)
          this.bindBoolean(28, AttributeDefinition.standout)
          this.bindString(29, AttributeDefinition.script)
        }
    // Runs after the statement, so listeners re-query data that already holds the new row; every
    // Query in this class listens on this table name, so all of them refresh.
    notifyQueries(-1870852734) { emit ->
      emit("AttributeDefinition")
    }
    return result
  }

  /**
   * Writes through INSERT OR REPLACE, so it also inserts when no row conflicts. When the new row
   * clashes with an existing one on a unique key, SQLite deletes the old row and inserts this one
   * whole, so every column comes from the passed object, not just the changed ones.
   */
  public fun update(AttributeDefinition: AttributeDefinition): QueryResult<Long> {
    // This SQL has no margin markers and is passed as written. The bindings use the same 30
    // positions as insertInto, so the two column lists must stay in step.
    val result = driver.execute(1550809618, """INSERT OR REPLACE INTO AttributeDefinition (active, aliasName, allowMultiSelect, attributeDisplayGroup, cloneable, columnName, config, defaultValue, dependentChanged, description, editable, editableInEditMode, formdefinition, id, length, mandatory, mapService, parent, parseValueRegex, referenceDataTable, serverControlled, sortOrder, supported, type, version, visibility, weighting, instructions, standout, script) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 30) {
          this.bindBoolean(0, AttributeDefinition.active)
          this.bindString(1, AttributeDefinition.aliasName)
          this.bindBoolean(2, AttributeDefinition.allowMultiSelect)
          this.bindString(3, AttributeDefinition.attributeDisplayGroup)
          this.bindBoolean(4, AttributeDefinition.cloneable)
          this.bindString(5, AttributeDefinition.columnName)
          this.bindString(6, AttributeDefinition.config)
          this.bindString(7, AttributeDefinition.defaultValue)
          this.bindString(8, AttributeDefinition.dependentChanged)
          this.bindString(9, AttributeDefinition.description)
          this.bindBoolean(10, AttributeDefinition.editable)
          this.bindBoolean(11, AttributeDefinition.editableInEditMode)
          this.bindString(12, AttributeDefinition.formdefinition)
          this.bindString(13, AttributeDefinition.id)
          this.bindLong(14, AttributeDefinition.length)
          this.bindBoolean(15, AttributeDefinition.mandatory)
          this.bindString(16, AttributeDefinition.mapService)
          this.bindString(17, AttributeDefinition.parent)
          this.bindString(18, AttributeDefinition.parseValueRegex)
          this.bindString(19, AttributeDefinition.referenceDataTable)
          this.bindBoolean(20, AttributeDefinition.serverControlled)
          this.bindLong(21, AttributeDefinition.sortOrder)
          this.bindBoolean(22, AttributeDefinition.supported)
          this.bindString(23, AttributeDefinition.type)
          this.bindLong(24, AttributeDefinition.version)
          this.bindBoolean(25, AttributeDefinition.visibility)
          this.bindDouble(26, AttributeDefinition.weighting)
          this.bindString(27, AttributeDefinition.instructions)
          this.bindBoolean(28, AttributeDefinition.standout)
          this.bindString(29, AttributeDefinition.script)
        }
    notifyQueries(1550809618) { emit ->
      emit("AttributeDefinition")
    }
    return result
  }

  /**
   * Deletes the listed attribute ids, but only those belonging to the given form. The number of
   * placeholders depends on attributeIds.size, so the driver gets a null identifier, which tells
   * it a fresh statement is needed instead of a cached one.
   */
  public fun deleteByAttributeIdsAndFormDefinitionId(
    attributeIds: Collection<String>,
    formDefinitionId: String,
  ): QueryResult<Long> {
    // createArguments builds the parenthesised placeholder list. For two ids it yields (?, ?), so
    // the SQL reads id IN (?, ?) AND formdefinition = ? and needs three bindings. For an empty
    // collection it yields (), which SQLite treats as an empty set, so nothing is deleted.
    val attributeIdsIndexes = createArguments(count = attributeIds.size)
    val result = driver.execute(null, """
    |DELETE FROM AttributeDefinition
    |WHERE id IN $attributeIdsIndexes AND formdefinition = ?
    """.trimMargin(), 1 + attributeIds.size) {
          // Ids fill indexes 0 through size - 1 in iteration order; with two ids they take 0 and
          // 1.
          attributeIds.forEachIndexed { index, attributeIds_ ->
            bindString(index, attributeIds_)
          }
          // The form id goes right after the ids, at index size; with two ids that is index 2, the
          // third and last parameter.
          bindString(0 + attributeIds.size, formDefinitionId)
        }
    // Listeners are notified even when no row matched, since the result count is never checked
    // before this call.
    notifyQueries(1542260898) { emit ->
      emit("AttributeDefinition")
    }
    return result
  }

  /**
   * Removes every attribute of one form, whatever its supported or active flags. The returned
   * QueryResult carries the number of rows the driver reports as changed.
   */
  public fun deleteByFormDefinitionId(formDefinitionId: String): QueryResult<Long> {
    val result = driver.execute(-2048163523, """
    |DELETE FROM AttributeDefinition
    |WHERE formdefinition = ?
    """.trimMargin(), 1) {
          bindString(0, formDefinitionId)
        }
    notifyQueries(-2048163523) { emit ->
      emit("AttributeDefinition")
    }
    return result
  }

  /**
   * Keeps only the named columns of a form and deletes its other attributes. The placeholders are
   * laid out the opposite way from deleteByAttributeIdsAndFormDefinitionId: form id first, then
   * the names. A null identifier is used again because the SQL text varies with the collection
   * size.
   */
  public fun deleteByFormDefinitionExceptColumnNames(formDefinitionId: String, columnNames: Collection<String>): QueryResult<Long> {
    // Names [a, b] give (?, ?), so the statement has 3 parameters. An empty collection gives (),
    // and in SQLite NOT IN () is true for every row, so all of that form's attributes are deleted.
    val columnNamesIndexes = createArguments(count = columnNames.size)
    val result = driver.execute(null, """
    |DELETE FROM AttributeDefinition
    |WHERE formdefinition = ? AND columnName NOT IN $columnNamesIndexes
    """.trimMargin(), 1 + columnNames.size) {
          // The form id goes at index 0, matching the first ? in the WHERE clause.
          bindString(0, formDefinitionId)
          // Names start at index 1; for [a, b], a binds to 1 and b to 2.
          columnNames.forEachIndexed { index, columnNames_ ->
            bindString(1 + index, columnNames_)
          }
        }
    notifyQueries(115271255) { emit ->
      emit("AttributeDefinition")
    }
    return result
  }

  /**
   * Deletes the attributes of every form tied to a domain item classification. Those forms are
   * found through DomainItemType rows whose formdefinition also exists as a FormDefinition _id; a
   * DomainItemType form with no matching FormDefinition row is left alone. Only
   * AttributeDefinition is notified, because the other two tables are only read.
   */
  public fun deleteByDomainItemClassificationId(domainItemClassificationId: String):
      QueryResult<Long> {
    val result = driver.execute(53219971, """
    |DELETE FROM AttributeDefinition
    |WHERE formdefinition IN (
    |SELECT dit.formdefinition
    |FROM DomainItemType dit
    |INNER JOIN FormDefinition fd ON dit.formdefinition = fd._id
    |WHERE dit.domain_item_classification_id = ?
    |)
    """.trimMargin(), 1) {
          bindString(0, domainItemClassificationId)
        }
    notifyQueries(53219971) { emit ->
      emit("AttributeDefinition")
    }
    return result
  }

  /**
   * Matches columnName across all forms, so the column is removed from every form that has it.
   */
  public fun deleteByColumnName(columnName: String): QueryResult<Long> {
    val result = driver.execute(-1468785716, """
    |DELETE FROM AttributeDefinition
    |WHERE columnName = ?
    """.trimMargin(), 1) {
          bindString(0, columnName)
        }
    notifyQueries(-1468785716) { emit ->
      emit("AttributeDefinition")
    }
    return result
  }

  /**
   * Turns off both editable flags for every attribute of one form, whatever its supported or
   * active state. Other columns, visibility included, are left as they were, and later reads
   * return false for both flags through getBoolean.
   */
  public fun setAllToReadOnly(formDefinitionId: String): QueryResult<Long> {
    val result = driver.execute(393844549, """
    |UPDATE AttributeDefinition
    |SET editable = 0, editableInEditMode = 0
    |WHERE formdefinition = ?
    """.trimMargin(), 1) {
          bindString(0, formDefinitionId)
        }
    notifyQueries(393844549) { emit ->
      emit("AttributeDefinition")
    }
    return result
  }

  /**
   * Keeps the bound id so each execution rebinds the same value; a different id needs a new Query
   * from findById.
   */
  private inner class FindByIdQuery<out T : Any>(
    public val attributeDefinitionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole table, so any write in this class notifies it, not only writes that
     * touch this id.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("AttributeDefinition", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AttributeDefinition", listener = listener)
    }

    /**
     * Runs the SELECT afresh on every execution with one parameter. The mapper passed here walks
     * the cursor, and the row mapper given to the constructor turns each row into T.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2027924428, """
    |SELECT AttributeDefinition.active, AttributeDefinition.aliasName, AttributeDefinition.allowMultiSelect, AttributeDefinition.attributeDisplayGroup, AttributeDefinition.cloneable, AttributeDefinition.columnName, AttributeDefinition.config, AttributeDefinition.defaultValue, AttributeDefinition.dependentChanged, AttributeDefinition.description, AttributeDefinition.editable, AttributeDefinition.editableInEditMode, AttributeDefinition.formdefinition, AttributeDefinition.id, AttributeDefinition.length, AttributeDefinition.mandatory, AttributeDefinition.mapService, AttributeDefinition.parent, AttributeDefinition.parseValueRegex, AttributeDefinition.referenceDataTable, AttributeDefinition.serverControlled, AttributeDefinition.sortOrder, AttributeDefinition.supported, AttributeDefinition.type, AttributeDefinition.version, AttributeDefinition.visibility, AttributeDefinition.weighting, AttributeDefinition.instructions, AttributeDefinition.standout, AttributeDefinition.script
    |FROM AttributeDefinition
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, attributeDefinitionId)
    }

    /**
     * Text shown when this Query is printed.
     */
    override fun toString(): String = "AttributeDefinition.sq:findById"
  }

  /**
   * Same structure as FindByIdQuery, holding the form id for its filtered, ordered SELECT.
   */
  private inner class FindByFormDefinitionIdQuery<out T : Any>(
    public val formDefinitionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AttributeDefinition", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AttributeDefinition", listener = listener)
    }

    /**
     * Rows are grouped by attributeDisplayGroup and ordered by sortOrder within each group. In
     * SQLite's ascending order, rows with a NULL group come first. The supported = 1 and active =
     * 1 tests compare the boolean columns with the integer 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(951121931, """
    |SELECT AttributeDefinition.active, AttributeDefinition.aliasName, AttributeDefinition.allowMultiSelect, AttributeDefinition.attributeDisplayGroup, AttributeDefinition.cloneable, AttributeDefinition.columnName, AttributeDefinition.config, AttributeDefinition.defaultValue, AttributeDefinition.dependentChanged, AttributeDefinition.description, AttributeDefinition.editable, AttributeDefinition.editableInEditMode, AttributeDefinition.formdefinition, AttributeDefinition.id, AttributeDefinition.length, AttributeDefinition.mandatory, AttributeDefinition.mapService, AttributeDefinition.parent, AttributeDefinition.parseValueRegex, AttributeDefinition.referenceDataTable, AttributeDefinition.serverControlled, AttributeDefinition.sortOrder, AttributeDefinition.supported, AttributeDefinition.type, AttributeDefinition.version, AttributeDefinition.visibility, AttributeDefinition.weighting, AttributeDefinition.instructions, AttributeDefinition.standout, AttributeDefinition.script
    |FROM AttributeDefinition
    |WHERE formdefinition = ? AND supported = 1 AND active = 1
    |ORDER BY attributeDisplayGroup, sortOrder
    """.trimMargin(), mapper, 1) {
      bindString(0, formDefinitionId)
    }

    override fun toString(): String = "AttributeDefinition.sq:findByFormDefinitionId"
  }

  /**
   * Holds both bound arguments so each execution reuses them.
   */
  private inner class FindByColumnNameAndFormDefinitionIdQuery<out T : Any>(
    public val columnName: String,
    public val formdefinition: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AttributeDefinition", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AttributeDefinition", listener = listener)
    }

    /**
     * Takes two parameters, bound in the order they appear in the WHERE clause: columnName first,
     * then formdefinition.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-635573969, """
    |SELECT AttributeDefinition.active, AttributeDefinition.aliasName, AttributeDefinition.allowMultiSelect, AttributeDefinition.attributeDisplayGroup, AttributeDefinition.cloneable, AttributeDefinition.columnName, AttributeDefinition.config, AttributeDefinition.defaultValue, AttributeDefinition.dependentChanged, AttributeDefinition.description, AttributeDefinition.editable, AttributeDefinition.editableInEditMode, AttributeDefinition.formdefinition, AttributeDefinition.id, AttributeDefinition.length, AttributeDefinition.mandatory, AttributeDefinition.mapService, AttributeDefinition.parent, AttributeDefinition.parseValueRegex, AttributeDefinition.referenceDataTable, AttributeDefinition.serverControlled, AttributeDefinition.sortOrder, AttributeDefinition.supported, AttributeDefinition.type, AttributeDefinition.version, AttributeDefinition.visibility, AttributeDefinition.weighting, AttributeDefinition.instructions, AttributeDefinition.standout, AttributeDefinition.script
    |FROM AttributeDefinition
    |WHERE columnName = ? AND formdefinition = ? AND supported = 1 AND active = 1
    """.trimMargin(), mapper, 2) {
      bindString(0, columnName)
      bindString(1, formdefinition)
    }

    override fun toString(): String = "AttributeDefinition.sq:findByColumnNameAndFormDefinitionId"
  }
}
