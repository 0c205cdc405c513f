/*
 * Reads and writes rows of the Relationship table through a SQLDelight driver, handing each row's
 * six columns to a caller-supplied mapper or building a Relationship from them. Each select pair
 * has a generic method that wraps the cursor reads in a Query and a typed overload that delegates
 * to it with a mapper constructing Relationship. Write methods execute a statement directly and
 * then call notifyQueries with the "Relationship" table name, so live queries that registered
 * listeners on that table can re-run. Statements whose SQL text changes with the argument count or
 * with nullness pass null instead of a fixed integer identifier.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the driver property, notifyQueries, createArguments and
 * transaction support used throughout the class.
 */
public class RelationshipQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Builds a Query keyed by a fixed identifier and the "Relationship" table, so it is re-run when
   * that table is notified. Columns 0 to 3 are read with !!, so a NULL in _id, either
   * attribute-definition id or parentvalue throws while mapping; childvalue and defaultvalue pass
   * through as nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    parent_attributedefinition_id: String,
    parentvalue: String,
    child_attributedefinition_id: String,
    childvalue: String?,
    defaultvalue: String?
  ) -> T): Query<T> = Query(482460658, arrayOf("Relationship"), driver, "Relationship.sq",
      "selectAll", """
  |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue
  |FROM Relationship
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * Typed overload: the mapper receives the six columns in select order and copies them
   * positionally into Relationship, so the constructor's parameter order must match the SELECT
   * list.
   */
  public fun selectAll(): Query<Relationship> = selectAll { _id, parent_attributedefinition_id,
      parentvalue, child_attributedefinition_id, childvalue, defaultvalue ->
    Relationship(
      _id,
      parent_attributedefinition_id,
      parentvalue,
      child_attributedefinition_id,
      childvalue,
      defaultvalue
    )
  }

  /**
   * Returns rows for one parent attribute definition whose childvalue is the _id of a UserAccount
   * with is_technician equal to 1 that is linked to appId through UserAccount_Application. Cursor
   * reads follow the same null rules as selectAll.
   */
  public fun <T : Any> getByParentAttributedefinitionIdAndApplicationId(
    parentAttrId: String,
    appId: String,
    mapper: (
      _id: String,
      parent_attributedefinition_id: String,
      parentvalue: String,
      child_attributedefinition_id: String,
      childvalue: String?,
      defaultvalue: String?
    ) -> T
  ): Query<T> = GetByParentAttributedefinitionIdAndApplicationIdQuery(parentAttrId, appId) { cursor
      ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  /**
   * Typed overload of the technician-filtered lookup, mapping each row straight into Relationship.
   */
  public fun getByParentAttributedefinitionIdAndApplicationId(parentAttrId: String, appId: String):
      Query<Relationship> = getByParentAttributedefinitionIdAndApplicationId(parentAttrId, appId) {
      _id, parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue,
      defaultvalue ->
    Relationship(
      _id,
      parent_attributedefinition_id,
      parentvalue,
      child_attributedefinition_id,
      childvalue,
      defaultvalue
    )
  }

  /**
   * Selects every row whose parent_attributedefinition_id equals parentAttrId; the cursor columns
   * are read with the same non-null rules as selectAll.
   */
  public fun <T : Any> getByParentAttributedefinitionId(parentAttrId: String, mapper: (
    _id: String,
    parent_attributedefinition_id: String,
    parentvalue: String,
    child_attributedefinition_id: String,
    childvalue: String?,
    defaultvalue: String?
  ) -> T): Query<T> = GetByParentAttributedefinitionIdQuery(parentAttrId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public fun getByParentAttributedefinitionId(parentAttrId: String): Query<Relationship> =
      getByParentAttributedefinitionId(parentAttrId) { _id, parent_attributedefinition_id,
      parentvalue, child_attributedefinition_id, childvalue, defaultvalue ->
    Relationship(
      _id,
      parent_attributedefinition_id,
      parentvalue,
      child_attributedefinition_id,
      childvalue,
      defaultvalue
    )
  }

  /**
   * Narrows the parent lookup to one exact parentvalue; both arguments are bound as strings in
   * that order.
   */
  public fun <T : Any> getByParentAttributedefinitionIdAndParentValue(
    parentAttrId: String,
    parentValue: String,
    mapper: (
      _id: String,
      parent_attributedefinition_id: String,
      parentvalue: String,
      child_attributedefinition_id: String,
      childvalue: String?,
      defaultvalue: String?
    ) -> T
  ): Query<T> = GetByParentAttributedefinitionIdAndParentValueQuery(parentAttrId, parentValue) {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public fun getByParentAttributedefinitionIdAndParentValue(parentAttrId: String, parentValue:
      String): Query<Relationship> = getByParentAttributedefinitionIdAndParentValue(parentAttrId,
      parentValue) { _id, parent_attributedefinition_id, parentvalue,
      child_attributedefinition_id, childvalue, defaultvalue ->
    Relationship(
      _id,
      parent_attributedefinition_id,
      parentvalue,
      child_attributedefinition_id,
      childvalue,
      defaultvalue
    )
  }

  /**
   * Matches any of several parent values in one statement; the placeholder list is sized to
   * parentValues when the query executes, not when it is built.
   */
  public fun <T : Any> getByParentAttributedefinitionIdAndParentValues(
    parentAttrId: String,
    parentValues: Collection<String>,
    mapper: (
      _id: String,
      parent_attributedefinition_id: String,
      parentvalue: String,
      child_attributedefinition_id: String,
      childvalue: String?,
      defaultvalue: String?
    ) -> T
  ): Query<T> = GetByParentAttributedefinitionIdAndParentValuesQuery(parentAttrId, parentValues) {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public fun getByParentAttributedefinitionIdAndParentValues(parentAttrId: String, parentValues:
      Collection<String>): Query<Relationship> =
      getByParentAttributedefinitionIdAndParentValues(parentAttrId, parentValues) { _id,
      parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue,
      defaultvalue ->
    Relationship(
      _id,
      parent_attributedefinition_id,
      parentvalue,
      child_attributedefinition_id,
      childvalue,
      defaultvalue
    )
  }

  /**
   * Looks for rows matching all four key columns, which lets a caller test for a duplicate before
   * inserting; a null childValue matches rows whose childvalue is NULL.
   */
  public fun <T : Any> isAlreadyExist(
    parentAttributeDefinitionId: String,
    parentValue: String,
    childAttributeId: String,
    childValue: String?,
    mapper: (
      _id: String,
      parent_attributedefinition_id: String,
      parentvalue: String,
      child_attributedefinition_id: String,
      childvalue: String?,
      defaultvalue: String?
    ) -> T
  ): Query<T> = IsAlreadyExistQuery(parentAttributeDefinitionId, parentValue, childAttributeId,
      childValue) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)
    )
  }

  public fun isAlreadyExist(
    parentAttributeDefinitionId: String,
    parentValue: String,
    childAttributeId: String,
    childValue: String?
  ): Query<Relationship> =
      isAlreadyExist(parentAttributeDefinitionId, parentValue, childAttributeId, childValue) { _id,
      parent_attributedefinition_id, parentvalue, child_attributedefinition_id, childvalue,
      defaultvalue ->
    Relationship(
      _id,
      parent_attributedefinition_id,
      parentvalue,
      child_attributedefinition_id,
      childvalue,
      defaultvalue
    )
  }

  /**
   * The parameter is named Relationship, shadowing the type name, so inside the body that name
   * refers to the row being inserted.
   */
  public fun insertInto(Relationship: Relationship): QueryResult<Long> {
    // Binds the six fields in the column order of the INSERT list; childvalue and defaultvalue may
    // be null and are then bound as SQL NULL.
    val result = driver.execute(398773612, """
        |INSERT INTO Relationship(_id, parent_attributedefinition_id, parentvalue,
        |child_attributedefinition_id, childvalue, defaultvalue)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, Relationship._id)
          bindString(1, Relationship.parent_attributedefinition_id)
          bindString(2, Relationship.parentvalue)
          bindString(3, Relationship.child_attributedefinition_id)
          bindString(4, Relationship.childvalue)
          bindString(5, Relationship.defaultvalue)
        }
    // Notification runs after the statement returns; without it, Query objects listening on
    // Relationship would keep showing stale results.
    notifyQueries(398773612) { emit ->
      emit("Relationship")
    }
    return result
  }

  /**
   * Deletes rows for every listed parent attribute definition in one statement.
   */
  public fun deleteByParentAttributeDefinitionId(parentAttributes: Collection<String>):
      QueryResult<Long> {
    // createArguments yields one placeholder per element, so three ids give "(?, ?, ?)" and bind
    // indexes 0, 1 and 2.
    val parentAttributesIndexes = createArguments(count = parentAttributes.size)
    // The identifier is null because the SQL text varies with the collection size.
    val result = driver.execute(null, """
        |DELETE FROM Relationship
        |WHERE parent_attributedefinition_id IN $parentAttributesIndexes
        """.trimMargin(), parentAttributes.size) {
          parentAttributes.forEachIndexed { index, parentAttribute ->
            bindString(index, parentAttribute)
          }
        }
    // Notifies Relationship listeners after the delete so dependent queries reload.
    notifyQueries(-701999637) { emit ->
      emit("Relationship")
    }
    return result
  }

  /**
   * Removes only the links between one specific parent and child attribute definition.
   */
  public fun deleteByParentAndChildAttributeDefinitionId(
    parentAttributeId: String,
    childAttributeId: String
  ): QueryResult<Long> {
    val result = driver.execute(-827641754, """
        |DELETE FROM Relationship
        |WHERE parent_attributedefinition_id = ? AND child_attributedefinition_id = ?
        """.trimMargin(), 2) {
          bindString(0, parentAttributeId)
          bindString(1, childAttributeId)
        }
    // Notifies Relationship listeners after the delete so dependent queries re-run.
    notifyQueries(-827641754) { emit ->
      emit("Relationship")
    }
    return result
  }

  /**
   * Captures its two arguments so that every re-execution binds the same values.
   */
  private inner class GetByParentAttributedefinitionIdAndApplicationIdQuery<out T : Any>(
    public val parentAttrId: String,
    public val appId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Registers on three tables because the SQL reads UserAccount and UserAccount_Application as
     * well; a change to a user's technician flag or application link therefore also re-runs this
     * query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Relationship", "UserAccount", "UserAccount_Application",
          listener = listener)
    }

    /**
     * Must name the same three tables as addListener so that a listener is fully removed.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("Relationship", "UserAccount", "UserAccount_Application", listener =
          listener)
    }

    /**
     * Nested IN subqueries: the inner one collects user ids linked to the application, the middle
     * one keeps technicians among them, and the outer one keeps relationships whose childvalue is
     * one of those ids. Parameter 0 is the parent attribute id and parameter 1 is the application
     * id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(913427418, """
    |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue
    |FROM Relationship
    |WHERE parent_attributedefinition_id = ? AND childvalue
    |IN(SELECT _id
    |   FROM UserAccount
    |   WHERE (is_technician == 1) AND _id
    |   IN (SELECT useraccount_id
    |       FROM UserAccount_Application
    |       WHERE application_id = ?)
    |   )
    """.trimMargin(), mapper, 2) {
      bindString(0, parentAttrId)
      bindString(1, appId)
    }

    override fun toString(): String =
        "Relationship.sq:getByParentAttributedefinitionIdAndApplicationId"
  }

  /**
   * Listens only on Relationship, because the SQL reads no other table.
   */
  private inner class GetByParentAttributedefinitionIdQuery<out T : Any>(
    public val parentAttrId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Relationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Relationship", listener = listener)
    }

    /**
     * Single bound parameter; an id with no rows yields an empty result.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1153379782, """
    |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue
    |FROM Relationship
    |WHERE parent_attributedefinition_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, parentAttrId)
    }

    override fun toString(): String = "Relationship.sq:getByParentAttributedefinitionId"
  }

  /**
   * Both conditions are required; there is no partial match on parentvalue.
   */
  private inner class GetByParentAttributedefinitionIdAndParentValueQuery<out T : Any>(
    public val parentAttrId: String,
    public val parentValue: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Relationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Relationship", listener = listener)
    }

    /**
     * parentAttrId binds to index 0 and parentValue to index 1, matching the order of the
     * placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(306662390, """
    |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue
    |FROM Relationship
    |WHERE parent_attributedefinition_id = ?
    |AND parentvalue = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, parentAttrId)
      bindString(1, parentValue)
    }

    override fun toString(): String =
        "Relationship.sq:getByParentAttributedefinitionIdAndParentValue"
  }

  /**
   * The collection is kept by reference, so its size and contents are read again each time execute
   * runs.
   */
  private inner class GetByParentAttributedefinitionIdAndParentValuesQuery<out T : Any>(
    public val parentAttrId: String,
    public val parentValues: Collection<String>,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Relationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Relationship", listener = listener)
    }

    /**
     * Placeholders are rebuilt on each execution to match the current size of parentValues.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val parentValuesIndexes = createArguments(count = parentValues.size)
      // A null identifier is used because the SQL text depends on how many values are passed.
      return driver.executeQuery(null, """
      |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue
      |FROM Relationship
      |WHERE parent_attributedefinition_id = ?
      |AND parentvalue IN $parentValuesIndexes
      """.trimMargin(), mapper, 1 + parentValues.size) {
            // parentAttrId takes index 0, so the values shift by one: for ["a", "b"] the parameter
            // count is 3 and "a" binds at 1 and "b" at 2.
            bindString(0, parentAttrId)
            parentValues.forEachIndexed { index, parentValue ->
              bindString(index + 1, parentValue)
            }
          }
    }

    override fun toString(): String =
        "Relationship.sq:getByParentAttributedefinitionIdAndParentValues"
  }

  /**
   * Listens on Relationship, so a duplicate check kept live re-runs after any insert or delete in
   * this class.
   */
  private inner class IsAlreadyExistQuery<out T : Any>(
    public val parentAttributeDefinitionId: String,
    public val parentValue: String,
    public val childAttributeId: String,
    public val childValue: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Relationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Relationship", listener = listener)
    }

    /**
     * The comparison operator depends on childValue being null, because "= NULL" never matches in
     * SQL while "IS NULL" does; since the text varies, no fixed identifier is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Relationship._id, Relationship.parent_attributedefinition_id, Relationship.parentvalue, Relationship.child_attributedefinition_id, Relationship.childvalue, Relationship.defaultvalue FROM Relationship
    |WHERE parent_attributedefinition_id = ? AND parentvalue = ? AND child_attributedefinition_id = ?
    |AND childvalue ${if (childValue == null) "IS" else "="} ?
    """.trimMargin(), mapper, 4) {
      bindString(0, parentAttributeDefinitionId)
      bindString(1, parentValue)
      bindString(2, childAttributeId)
      // With a null childValue this binds NULL against the IS operator chosen above, producing
      // "childvalue IS NULL".
      bindString(3, childValue)
    }

    override fun toString(): String = "Relationship.sq:isAlreadyExist"
  }
}
