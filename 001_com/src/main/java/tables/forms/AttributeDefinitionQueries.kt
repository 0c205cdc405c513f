/*
 * Reads and writes rows of the AttributeDefinition table through a SqlDriver, turning each row
 * into an AttributeDefinition or into a type the caller chooses. Every reader comes in two forms:
 * a generic one that takes a 29-argument mapper reading columns 0 to 28 off the cursor by
 * position, and a shorthand that passes the AttributeDefinition constructor as that mapper. Reads
 * that take parameters are private inner Query subclasses that keep their bind values as fields
 * and run their SQL each time the query is executed. Every write runs its statement and then calls
 * notifyQueries with the key "AttributeDefinition", the same key the queries register listeners
 * under, so observers re-run after any change.
 */
package tables.forms

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl to get the driver, notifyQueries, createArguments and transactions. No
 * method here opens a transaction itself, so a caller that needs several writes applied together
 * must wrap them in one.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "USELESS_CAST")
public class AttributeDefinitionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a Query over every row, with no filter on active or supported. The cursor reads assume
   * SELECT * returns columns in exactly this order. Columns 0, 2, 4, 5, 10 to 15, 20 to 23, 25 and
   * 28 are unwrapped with !!, so a NULL in any of them throws a NullPointerException during
   * mapping. Version, weighting and the String? columns pass NULL through. The number is the
   * query's identifier, and arrayOf("AttributeDefinition") names the table whose notifications
   * make this query re-run.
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
  ) -> T): Query<T> = Query(-560584420, arrayOf("AttributeDefinition"), driver, "AttributeDefinition.sq", "selectAll", """
  |SELECT *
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
      cursor.getBoolean(28)!!
    )
  }

  /**
   * Hands the AttributeDefinition constructor to the generic selectAll, so the argument order here
   * must match the constructor's parameter order. Swapping two neighbours of the same type, such
   * as editable and editableInEditMode, would still compile and would silently mix up the values.
   */
  public fun selectAll(): Query<AttributeDefinition> = selectAll { active, aliasName,
      allowMultiSelect, attributeDisplayGroup, cloneable, columnName, config, defaultValue,
      dependentChanged, description, editable, editableInEditMode, formdefinition, id, length,
      mandatory, mapService, parent, parseValueRegex, referenceDataTable, serverControlled,
      sortOrder, supported, type, version, visibility, weighting, instructions, standout ->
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
      standout
    )
  }

  /**
   * Uses the same positional column mapping as selectAll, but wraps it in FindByIdQuery so the id
   * is bound at execution time. Unlike the form-based lookups, it does not require supported or
   * active, so inactive or unsupported rows are returned too. The result holds as many rows as
   * share that id.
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
      cursor.getBoolean(28)!!
    )
  }

  /**
   * Constructor-mapped shorthand for findById. Read its result with the usual Query accessors, for
   * example executeAsOneOrNull when the id may be missing.
   */
  public fun findById(attributeDefinitionId: String): Query<AttributeDefinition> =
      findById(attributeDefinitionId) { active, aliasName, allowMultiSelect, attributeDisplayGroup,
      cloneable, columnName, config, defaultValue, dependentChanged, description, editable,
      editableInEditMode, formdefinition, id, length, mandatory, mapService, parent,
      parseValueRegex, referenceDataTable, serverControlled, sortOrder, supported, type, version,
      visibility, weighting, instructions, standout ->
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
      standout
    )
  }

  /**
   * Returns only the form's attributes that are both supported and active, ordered by
   * attributeDisplayGroup and then by sortOrder. Rows of one display group therefore come together
   * and are ranked inside it. SQLite sorts NULL before any text in ascending order, so attributes
   * with no display group come first.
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
      cursor.getBoolean(28)!!
    )
  }

  /**
   * Constructor-mapped shorthand for findByFormDefinitionId; it returns the same filtered, ordered
   * rows.
   */
  public fun findByFormDefinitionId(formDefinitionId: String): Query<AttributeDefinition> =
      findByFormDefinitionId(formDefinitionId) { active, aliasName, allowMultiSelect,
      attributeDisplayGroup, cloneable, columnName, config, defaultValue, dependentChanged,
      description, editable, editableInEditMode, formdefinition, id, length, mandatory, mapService,
      parent, parseValueRegex, referenceDataTable, serverControlled, sortOrder, supported, type,
      version, visibility, weighting, instructions, standout ->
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
      standout
    )
  }

  /**
   * Looks up one column of one form and is again limited to supported and active rows. An inactive
   * attribute with a matching name gives an empty result rather than its row.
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
      cursor.getBoolean(28)!!
    )
  }

  /**
   * Inside the lambda, columnName and formdefinition are the row's values read from the cursor,
   * not the method's arguments of the same names. The class's NAME_SHADOWING suppression covers
   * this.
   */
  public fun findByColumnNameAndFormDefinitionId(columnName: String, formdefinition: String):
      Query<AttributeDefinition> = findByColumnNameAndFormDefinitionId(columnName, formdefinition)
      { active, aliasName, allowMultiSelect, attributeDisplayGroup, cloneable, columnName, config,
      defaultValue, dependentChanged, description, editable, editableInEditMode, formdefinition, id,
      length, mandatory, mapService, parent, parseValueRegex, referenceDataTable, serverControlled,
      sortOrder, supported, type, version, visibility, weighting, instructions, standout ->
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
      standout
    )
  }

  /**
   * Adds one row with a plain INSERT, binding all 29 fields in the same column order the readers
   * use. If the row clashes with a uniqueness constraint on the table, SQLite rejects it and
   * driver.execute throws, so the notify step below never runs.
   */
  public fun insertInto(AttributeDefinition: AttributeDefinition) {
    // The final argument 29 is the parameter count and must equal the number of ? markers and of
    // bind calls. Adding a column means changing the column list, the markers, this count and the
    // bind block together.
    driver.execute(-1870852734, """
        |INSERT INTO AttributeDefinition(active, aliasName, allowMultiSelect, attributeDisplayGroup, cloneable,
        |columnName, config, defaultValue, dependentChanged, description, editable, editableInEditMode, formdefinition, id,
        |length, mandatory, mapService, parent, parseValueRegex, referenceDataTable, serverControlled, sortOrder, supported,
        |type, version, visibility, weighting, instructions, standout) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 29) {
          // Bind indexes are zero-based and follow the column list above, so index 14 is length
          // and index 24 is version. bindLong and bindDouble accept null for the nullable version
          // and weighting fields.
          bindBoolean(0, AttributeDefinition.active)
          bindString(1, AttributeDefinition.aliasName)
          bindBoolean(2, AttributeDefinition.allowMultiSelect)
          bindString(3, AttributeDefinition.attributeDisplayGroup)
          bindBoolean(4, AttributeDefinition.cloneable)
          bindString(5, AttributeDefinition.columnName)
          bindString(6, AttributeDefinition.config)
          bindString(7, AttributeDefinition.defaultValue)
          bindString(8, AttributeDefinition.dependentChanged)
          bindString(9, AttributeDefinition.description)
          bindBoolean(10, AttributeDefinition.editable)
          bindBoolean(11, AttributeDefinition.editableInEditMode)
          bindString(12, AttributeDefinition.formdefinition)
          bindString(13, AttributeDefinition.id)
          bindLong(14, AttributeDefinition.length)
          bindBoolean(15, AttributeDefinition.mandatory)
          bindString(16, AttributeDefinition.mapService)
          bindString(17, AttributeDefinition.parent)
          bindString(18, AttributeDefinition.parseValueRegex)
          bindString(19, AttributeDefinition.referenceDataTable)
          bindBoolean(20, AttributeDefinition.serverControlled)
          bindLong(21, AttributeDefinition.sortOrder)
          bindBoolean(22, AttributeDefinition.supported)
          bindString(23, AttributeDefinition.type)
          bindLong(24, AttributeDefinition.version)
          bindBoolean(25, AttributeDefinition.visibility)
          bindDouble(26, AttributeDefinition.weighting)
          bindString(27, AttributeDefinition.instructions)
          bindBoolean(28, AttributeDefinition.standout)
        }
    // Signals listeners registered on "AttributeDefinition" only after the statement has run, so
    // observers re-query and see the new row.
    notifyQueries(-1870852734) { emit ->
      emit("AttributeDefinition")
    }
  }

  /**
   * Writes the row with INSERT OR REPLACE. When no row clashes on a uniqueness constraint it
   * simply inserts, so calling update for a row that does not exist yet creates it. When a row
   * clashes, SQLite deletes that row and inserts this one, so every column is overwritten with the
   * passed values, nulls included.
   */
  public fun update(AttributeDefinition: AttributeDefinition) {
    // Uses the same column list, markers and 29 binds as insertInto, so the two statements must be
    // changed together when a column is added.
    driver.execute(1550809618, """
        |INSERT OR REPLACE INTO AttributeDefinition (active, aliasName, allowMultiSelect, attributeDisplayGroup, cloneable, columnName, config, defaultValue, dependentChanged, description, editable, editableInEditMode, formdefinition, id, length, mandatory, mapService, parent, parseValueRegex, referenceDataTable, serverControlled, sortOrder, supported, type, version, visibility, weighting, instructions, standout) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 29) {
          // These indexes match insertInto one for one, so a row written by either method reads
          // back identically through the cursor mapping.
          bindBoolean(0, AttributeDefinition.active)
          bindString(1, AttributeDefinition.aliasName)
          bindBoolean(2, AttributeDefinition.allowMultiSelect)
          bindString(3, AttributeDefinition.attributeDisplayGroup)
          bindBoolean(4, AttributeDefinition.cloneable)
          bindString(5, AttributeDefinition.columnName)
          bindString(6, AttributeDefinition.config)
          bindString(7, AttributeDefinition.defaultValue)
          bindString(8, AttributeDefinition.dependentChanged)
          bindString(9, AttributeDefinition.description)
          bindBoolean(10, AttributeDefinition.editable)
          bindBoolean(11, AttributeDefinition.editableInEditMode)
          bindString(12, AttributeDefinition.formdefinition)
          bindString(13, AttributeDefinition.id)
          bindLong(14, AttributeDefinition.length)
          bindBoolean(15, AttributeDefinition.mandatory)
          bindString(16, AttributeDefinition.mapService)
          bindString(17, AttributeDefinition.parent)
          bindString(18, AttributeDefinition.parseValueRegex)
          bindString(19, AttributeDefinition.referenceDataTable)
          bindBoolean(20, AttributeDefinition.serverControlled)
          bindLong(21, AttributeDefinition.sortOrder)
          bindBoolean(22, AttributeDefinition.supported)
          bindString(23, AttributeDefinition.type)
          bindLong(24, AttributeDefinition.version)
          bindBoolean(25, AttributeDefinition.visibility)
          bindDouble(26, AttributeDefinition.weighting)
          bindString(27, AttributeDefinition.instructions)
          bindBoolean(28, AttributeDefinition.standout)
        }
    // Emits the same table key as insertInto, so every active query on this table re-runs whether
    // the row was added or replaced.
    notifyQueries(1550809618) { emit ->
      emit("AttributeDefinition")
    }
  }

  /**
   * Deletes the listed attributes, but only those that belong to the given form, so an id owned by
   * another form survives. Duplicate ids in the collection are harmless; they only repeat inside
   * the IN list.
   */
  public fun deleteByAttributeIdsAndFormDefinitionId(attributeIds: Collection<String>,
      formDefinitionId: String) {
    // createArguments builds the placeholder list from the collection size; for example, three ids
    // give "(?, ?, ?)".
    val attributeIdsIndexes = createArguments(count = attributeIds.size)
    // The identifier is null because the SQL text changes with the number of ids, so there is no
    // single statement to cache. The parameter count 1 + attributeIds.size covers the ids plus the
    // form id.
    driver.execute(null, """
    |DELETE FROM AttributeDefinition
    |WHERE id IN $attributeIdsIndexes AND formdefinition = ?
    """.trimMargin(), 1 + attributeIds.size) {
      // Ids take indexes 0 to size - 1 in iteration order; with ids ["a", "b"], "a" binds at 0 and
      // "b" at 1.
      attributeIds.forEachIndexed { index, attributeId ->
          bindString(index + 0, attributeId)
        }
      // The form id goes after the ids, at index size, to match the single ? that follows the IN
      // list; with two ids it binds at 2.
      bindString(attributeIds.size + 0, formDefinitionId)
    }
    // The notify identifier is fixed even though the execute identifier is null. Listeners are
    // keyed by the table name, so observers still update.
    notifyQueries(1542260898) { emit ->
      emit("AttributeDefinition")
    }
  }

  /**
   * Removes every attribute of one form, whatever its active or supported flags.
   */
  public fun deleteByFormDefinitionId(formDefinitionId: String) {
    driver.execute(-2048163523, """
        |DELETE FROM AttributeDefinition
        |WHERE formdefinition = ?
        """.trimMargin(), 1) {
          bindString(0, formDefinitionId)
        }
    notifyQueries(-2048163523) { emit ->
      emit("AttributeDefinition")
    }
  }

  /**
   * Keeps only the named columns of one form and deletes the rest of that form's attributes; other
   * forms are left alone. Here the form id is bound first and the names follow, the reverse of
   * deleteByAttributeIdsAndFormDefinitionId.
   */
  public fun deleteByFormDefinitionExceptColumnNames(formDefinitionId: String,
      columnNames: Collection<String>) {
    // For two names this gives "(?, ?)", so the SQL ends in NOT IN (?, ?) and takes three
    // parameters in all.
    val columnNamesIndexes = createArguments(count = columnNames.size)
    driver.execute(null, """
    |DELETE FROM AttributeDefinition
    |WHERE formdefinition = ? AND columnName NOT IN $columnNamesIndexes
    """.trimMargin(), 1 + columnNames.size) {
      // Index 0 is the form id because its ? comes before the NOT IN list in the WHERE clause.
      bindString(0, formDefinitionId)
      // Names take indexes 1 to size; for example, ["name", "code"] bind at 1 and 2, after the
      // form id at 0.
      columnNames.forEachIndexed { index, columnName ->
          bindString(index + 1, columnName)
        }
    }
    // Like the other delete with a variable-length list, this uses a fixed notify identifier and
    // the table key.
    notifyQueries(115271255) { emit ->
      emit("AttributeDefinition")
    }
  }

  /**
   * Deletes the attributes of every form definition linked to one domain item classification. The
   * subquery takes the DomainItemType rows with that classification and keeps only those whose
   * formdefinition matches an existing FormDefinition._id through the inner join. A DomainItemType
   * that points at a missing form therefore deletes nothing.
   */
  public fun deleteByDomainItemClassificationId(domainItemClassificationId: String) {
    // The other tables are only read here, so the notify step below emits only the
    // AttributeDefinition key.
    driver.execute(53219971, """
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
  }

  /**
   * Deletes rows with this column name in every form at once, whatever their active or supported
   * flags.
   */
  public fun deleteByColumnName(columnName: String) {
    driver.execute(-1468785716, """
        |DELETE FROM AttributeDefinition
        |WHERE columnName = ?
        """.trimMargin(), 1) {
          bindString(0, columnName)
        }
    notifyQueries(-1468785716) { emit ->
      emit("AttributeDefinition")
    }
  }

  /**
   * Clears editable and editableInEditMode for every attribute of one form and leaves all other
   * fields as they are. Readers then get false from getBoolean for both flags, and running the
   * method again changes nothing further.
   */
  public fun setAllToReadOnly(formDefinitionId: String) {
    driver.execute(393844549, """
        |UPDATE AttributeDefinition
        |SET editable = 0, editableInEditMode = 0
        |WHERE formdefinition = ?
        """.trimMargin(), 1) {
          bindString(0, formDefinitionId)
        }
    notifyQueries(393844549) { emit ->
      emit("AttributeDefinition")
    }
  }

  /**
   * Holds the id so each execution binds it again; a re-run after a table change repeats the same
   * lookup with the same id.
   */
  private inner class FindByIdQuery<out T : Any>(
    public val attributeDefinitionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the table name, so the notifyQueries calls in every write method above reach
     * this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AttributeDefinition", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AttributeDefinition", listener = listener)
    }

    /**
     * Runs the id lookup with one parameter. The mapper here comes from Query helpers such as
     * executeAsList, which apply the row mapper given to findById to each row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2027924428, """
    |SELECT *
    |FROM AttributeDefinition
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, attributeDefinitionId)
    }

    /**
     * This label, made of the file name and the query name, is what appears when the query is
     * logged or printed.
     */
    override fun toString(): String = "AttributeDefinition.sq:findById"
  }

  /**
   * Keeps the form id for repeated executions. The filtering and ordering live in its SQL, so
   * every re-run returns the same ordered list of active rows only.
   */
  private inner class FindByFormDefinitionIdQuery<out T : Any>(
    public val formDefinitionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AttributeDefinition", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AttributeDefinition", listener = listener)
    }

    /**
     * There is only one ? despite the extra conditions, because supported = 1 and active = 1 are
     * written into the SQL as literals. The count 1 must change if either of them becomes a
     * parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(951121931, """
    |SELECT *
    |FROM AttributeDefinition
    |WHERE formdefinition = ? AND supported = 1 AND active = 1
    |ORDER BY attributeDisplayGroup, sortOrder
    """.trimMargin(), mapper, 1) {
      bindString(0, formDefinitionId)
    }

    override fun toString(): String = "AttributeDefinition.sq:findByFormDefinitionId"
  }

  /**
   * Holds both lookup values; the order of the two fields matters only for binding, where
   * columnName comes first.
   */
  private inner class FindByColumnNameAndFormDefinitionIdQuery<out T : Any>(
    public val columnName: String,
    public val formdefinition: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AttributeDefinition", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AttributeDefinition", listener = listener)
    }

    /**
     * Binds columnName at 0 and formdefinition at 1 to follow the order of the ? markers in the
     * WHERE clause. Swapping them would compare the form id against columnName.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-635573969, """
    |SELECT *
    |FROM AttributeDefinition
    |WHERE columnName = ? AND formdefinition = ? AND supported = 1 AND active = 1
    """.trimMargin(), mapper, 2) {
      bindString(0, columnName)
      bindString(1, formdefinition)
    }

    /**
     * The label names the query findByColumnNameAndFormDefinitionId, though its SQL also requires
     * supported and active.
     */
    override fun toString(): String =
        "AttributeDefinition.sq:findByColumnNameAndFormDefinitionId"
  }
}
