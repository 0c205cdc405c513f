/*
 * Reads, inserts and deletes rows of the AttributeDisplayGroup table through the SqlDriver held by
 * TransacterImpl. Each read comes in two forms: a generic overload that passes the five columns to
 * a caller's mapper, and a shorter overload that builds AttributeDisplayGroup objects through it.
 * Reads with arguments use private inner Query subclasses, which bind their stored arguments each
 * time the query runs. Those queries listen on the table name, and each write calls notifyQueries
 * with that same name after it runs, so observers of a query re-run when the table changes.
 */
package tables.forms

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class AttributeDisplayGroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 4, matching the SELECT order, and each !! throws if the
   * cursor yields null. There is no ORDER BY, so the query sets no row order.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    description: String,
    sortorder: Long,
    formdefinition: String,
    displayAsTab: Boolean
  ) -> T): Query<T> = Query(-1966368302, arrayOf("AttributeDisplayGroup"), driver,
      "AttributeDisplayGroup.sq", "selectAll",
      """
      |SELECT AttributeDisplayGroup._id, AttributeDisplayGroup.description, AttributeDisplayGroup.sortorder, AttributeDisplayGroup.formdefinition, AttributeDisplayGroup.displayAsTab
      |FROM AttributeDisplayGroup
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!
    )
  }

  /**
   * The lambda's arguments arrive in SELECT column order and go to the constructor in that same
   * order, so a change to either order must be made in both.
   */
  public fun selectAll(): Query<AttributeDisplayGroup> = selectAll { _id, description, sortorder,
      formdefinition, displayAsTab ->
    AttributeDisplayGroup(
      _id,
      description,
      sortorder,
      formdefinition,
      displayAsTab
    )
  }

  /**
   * No SQL runs here: the returned query runs only when it is executed, and it returns this form
   * definition's groups in ascending sortorder.
   */
  public fun <T : Any> getByFormDefinition(formdefinitionId: String, mapper: (
    _id: String,
    description: String,
    sortorder: Long,
    formdefinition: String,
    displayAsTab: Boolean
  ) -> T): Query<T> = GetByFormDefinitionQuery(formdefinitionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!
    )
  }

  public fun getByFormDefinition(formdefinitionId: String): Query<AttributeDisplayGroup> =
      getByFormDefinition(formdefinitionId) { _id, description, sortorder, formdefinition,
      displayAsTab ->
    AttributeDisplayGroup(
      _id,
      description,
      sortorder,
      formdefinition,
      displayAsTab
    )
  }

  public fun <T : Any> getByFormDefinitionAndDescription(
    formdefinitionId: String,
    description: String,
    mapper: (
      _id: String,
      description: String,
      sortorder: Long,
      formdefinition: String,
      displayAsTab: Boolean
    ) -> T,
  ): Query<T> = GetByFormDefinitionAndDescriptionQuery(formdefinitionId, description) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!
    )
  }

  /**
   * The lambda parameter is named description_ so it does not shadow the description argument of
   * this method.
   */
  public fun getByFormDefinitionAndDescription(formdefinitionId: String, description: String):
      Query<AttributeDisplayGroup> = getByFormDefinitionAndDescription(formdefinitionId,
      description) { _id, description_, sortorder, formdefinition, displayAsTab ->
    AttributeDisplayGroup(
      _id,
      description_,
      sortorder,
      formdefinition,
      displayAsTab
    )
  }

  /**
   * The parameter has the same name as its type, so inside this method AttributeDisplayGroup
   * refers to the argument. Values are bound in the column order of the INSERT.
   */
  public fun insertInto(AttributeDisplayGroup: AttributeDisplayGroup): QueryResult<Long> {
    val result = driver.execute(1794487180, """
        |INSERT INTO AttributeDisplayGroup(_id, description, sortorder, formdefinition, displayAsTab) VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, AttributeDisplayGroup._id)
          bindString(1, AttributeDisplayGroup.description)
          bindLong(2, AttributeDisplayGroup.sortorder)
          bindString(3, AttributeDisplayGroup.formdefinition)
          bindBoolean(4, AttributeDisplayGroup.displayAsTab)
        }
    // Runs after the insert has executed, so listeners re-query data that already includes the new
    // row.
    notifyQueries(1794487180) { emit -> emit("AttributeDisplayGroup") }
    return result
  }

  /**
   * Removes every group of the given form definition. If no row matches, nothing is deleted but
   * listeners are still notified.
   */
  public fun deleteByFormDefinition(formdefinitionId: String): QueryResult<Long> {
    val result = driver.execute(1088124812,
        """
        |DELETE FROM AttributeDisplayGroup
        |WHERE formdefinition = ?
        """.trimMargin(), 1) {
          bindString(0, formdefinitionId)
        }
    notifyQueries(1088124812) { emit -> emit("AttributeDisplayGroup") }
    return result
  }

  /**
   * The subquery gathers the formdefinition ids of DomainItemType rows with this classification
   * id. The inner join keeps only ids that also exist as a FormDefinition _id, and groups under
   * any of those ids are deleted.
   */
  public fun deleteByDomainItemClassificationId(domainItemClassificationId: String):
      QueryResult<Long> {
    val result = driver.execute(1903540877,
        """
        |DELETE FROM AttributeDisplayGroup
        |WHERE formdefinition IN (
        |SELECT dit.formdefinition
        |FROM DomainItemType dit
        |INNER JOIN FormDefinition fd ON dit.formdefinition = fd._id
        |WHERE dit.domain_item_classification_id = ?
        |)
        """.trimMargin(), 1) {
          bindString(0, domainItemClassificationId)
        }
    // Only AttributeDisplayGroup listeners are told, since this statement deletes rows from no
    // other table.
    notifyQueries(1903540877) { emit -> emit("AttributeDisplayGroup") }
    return result
  }

  /**
   * Inner class, so it uses the outer driver. It keeps formdefinitionId so every execution binds
   * the same value.
   */
  private inner class GetByFormDefinitionQuery<out T : Any>(
    public val formdefinitionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any write that emits AttributeDisplayGroup reaches
     * this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("AttributeDisplayGroup", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AttributeDisplayGroup", listener = listener)
    }

    /**
     * The final argument 1 is the number of bound parameters and must match the single ? in the
     * SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1580091535, """
    |SELECT AttributeDisplayGroup._id, AttributeDisplayGroup.description, AttributeDisplayGroup.sortorder, AttributeDisplayGroup.formdefinition, AttributeDisplayGroup.displayAsTab
    |FROM AttributeDisplayGroup
    |WHERE formdefinition = ?
    |ORDER BY sortorder
    """.trimMargin(), mapper, 1) {
      bindString(0, formdefinitionId)
    }

    override fun toString(): String = "AttributeDisplayGroup.sq:getByFormDefinition"
  }

  /**
   * Both filters compare for exact equality. If several rows match, all of them come back, ordered
   * by sortorder.
   */
  private inner class GetByFormDefinitionAndDescriptionQuery<out T : Any>(
    public val formdefinitionId: String,
    public val description: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AttributeDisplayGroup", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AttributeDisplayGroup", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-159375498, """
    |SELECT AttributeDisplayGroup._id, AttributeDisplayGroup.description, AttributeDisplayGroup.sortorder, AttributeDisplayGroup.formdefinition, AttributeDisplayGroup.displayAsTab
    |FROM AttributeDisplayGroup
    |WHERE formdefinition = ?
    |AND description = ?
    |ORDER BY sortorder
    """.trimMargin(), mapper, 2) {
      // Binding order follows the order of the placeholders: formdefinition first, then
      // description.
      bindString(0, formdefinitionId)
      bindString(1, description)
    }

    override fun toString(): String = "AttributeDisplayGroup.sq:getByFormDefinitionAndDescription"
  }
}
