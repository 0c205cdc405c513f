/*
 * Runs the SQL for the AttributeDisplayGroup table: reads that pass cursor columns to a caller's
 * mapper or build AttributeDisplayGroup, plus one insert and two deletes. Each plain read overload
 * forwards to its generic twin with a mapper that builds the data class. Reads return Query
 * objects that register listeners under the table name "AttributeDisplayGroup". Every write calls
 * notifyQueries with that same name after its statement, so live queries re-run after any change.
 */
package tables.forms

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits the driver and notifyQueries from TransacterImpl, so writes here can be grouped in
 * transactions and can signal the listeners that the query classes register.
 */
public class AttributeDisplayGroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so SELECT * must yield _id, description, sortorder,
   * formdefinition, displayAsTab in that order. A null in any column throws at the `!!`. There is
   * no ORDER BY, so row order is whatever the database returns.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    description: String,
    sortorder: Long,
    formdefinition: String,
    displayAsTab: Boolean,
  ) -> T): Query<T> = Query(-1966368302, arrayOf("AttributeDisplayGroup"), driver,
      "AttributeDisplayGroup.sq", "selectAll", """
  |SELECT *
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
   * Columns are read by position, as in selectAll, but the rows come from
   * GetByFormDefinitionQuery, which filters and sorts them; the mapper runs once per returned row.
   */
  public fun <T : Any> getByFormDefinition(formdefinitionId: String, mapper: (
    _id: String,
    description: String,
    sortorder: Long,
    formdefinition: String,
    displayAsTab: Boolean,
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
      displayAsTab: Boolean,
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
   * The lambda names its second parameter description_ so it does not shadow the function's
   * description argument; the value passed on is the column read from the row, which equals the
   * argument because the query filters on it.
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
   * Binds the five fields to the placeholders by zero-based index in column order; listeners are
   * told the table changed only if the statement returns without throwing.
   */
  public fun insertInto(AttributeDisplayGroup: AttributeDisplayGroup) {
    driver.execute(1794487180,
        """INSERT INTO AttributeDisplayGroup(_id, description, sortorder, formdefinition, displayAsTab) VALUES (?, ?, ?, ?, ?)""",
        5) {
          bindString(0, AttributeDisplayGroup._id)
          bindString(1, AttributeDisplayGroup.description)
          bindLong(2, AttributeDisplayGroup.sortorder)
          bindString(3, AttributeDisplayGroup.formdefinition)
          bindBoolean(4, AttributeDisplayGroup.displayAsTab)
        }
    notifyQueries(1794487180) { emit ->
      emit("AttributeDisplayGroup")
    }
  }

  /**
   * Removes every group whose formdefinition equals the argument; when nothing matches, nothing is
   * deleted, but listeners are still notified.
   */
  public fun deleteByFormDefinition(formdefinitionId: String) {
    driver.execute(1088124812,
        """DELETE FROM AttributeDisplayGroup
  |WHERE formdefinition = ?""".trimMargin(), 1) {
          bindString(0, formdefinitionId)
        }
    notifyQueries(1088124812) { emit ->
      emit("AttributeDisplayGroup")
    }
  }

  /**
   * Deletes the groups of every form definition that a DomainItemType row with this classification
   * id points to, as long as a FormDefinition row with that _id exists, because the inner join
   * drops the rest. Only AttributeDisplayGroup listeners are notified, since this is the only
   * table that changes.
   */
  public fun deleteByDomainItemClassificationId(domainItemClassificationId: String) {
    driver.execute(1903540877, """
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
    notifyQueries(1903540877) { emit ->
      emit("AttributeDisplayGroup")
    }
  }

  /**
   * Keeps the filter value so each execute binds it again. Listeners are keyed on the whole table,
   * so a change to any formdefinition triggers a re-run. Rows with equal sortorder come back in no
   * defined order.
   */
  private inner class GetByFormDefinitionQuery<out T : Any>(
    public val formdefinitionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("AttributeDisplayGroup", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("AttributeDisplayGroup", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1580091535, """
        |SELECT *
        |FROM AttributeDisplayGroup
        |WHERE formdefinition = ?
        |ORDER BY sortorder
        """.trimMargin(), mapper, 1) {
      bindString(0, formdefinitionId)
    }

    override fun toString(): String = "AttributeDisplayGroup.sq:getByFormDefinition"
  }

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

    /**
     * Both placeholders are bound in WHERE order, formdefinition at 0 and description at 1; only
     * rows matching both exactly are returned, sorted by sortorder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-159375498, """
        |SELECT *
        |FROM AttributeDisplayGroup
        |WHERE formdefinition = ?
        |AND description = ?
        |ORDER BY sortorder
        """.trimMargin(), mapper, 2) {
      bindString(0, formdefinitionId)
      bindString(1, description)
    }

    override fun toString(): String = "AttributeDisplayGroup.sq:getByFormDefinitionAndDescription"
  }
}
