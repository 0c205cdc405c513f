/*
 * Reads and writes Category rows through a SQLDelight SqlDriver, mapping each result row into a
 * Category or a caller-supplied type. Read methods return Query objects that run their SQL when
 * executed and register listeners on the Category table. insert and deleteById run their statement
 * and then call notifyQueries for that same table, so those listeners re-run. The generic
 * overloads take a mapper over the five columns, and the parameterless ones pass the Category
 * constructor to them.
 */
package tables.classification

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class CategoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns are read by position 0 to 4, so they rely on SELECT * returning active,
   * description, id, sortOrder, version in that order; the !! on active, id and sortOrder throw if
   * those columns hold NULL.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    description: String?,
    id: String,
    sortOrder: Long,
    version: Long?,
  ) -> T): Query<T> = Query(757_739_790, arrayOf("Category"), driver, "Category.sq", "selectAll",
      """
  |SELECT *
  |FROM Category
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun selectAll(): Query<Category> = selectAll { active, description, id, sortOrder, version ->
    Category(
      active,
      description,
      id,
      sortOrder,
      version
    )
  }

  public fun <T : Any> findByDescription(description: String?, mapper: (
    active: Long,
    description: String?,
    id: String,
    sortOrder: Long,
    version: Long?,
  ) -> T): Query<T> = FindByDescriptionQuery(description) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun findByDescription(description: String?): Query<Category> = findByDescription(description) { active, description_, id, sortOrder, version ->
    Category(
      active,
      description_,
      id,
      sortOrder,
      version
    )
  }

  /**
   * Unlike the other finders, this builds Category straight from the cursor and offers no mapper
   * overload.
   */
  public fun findById(id: String): Query<Category> = FindByIdQuery(id) { cursor ->
    Category(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)
    )
  }

  public fun insert(Category: Category): Unit {
    // The same integer identifier goes to execute and to notifyQueries below, and parameters are
    // bound by zero-based index in the order of the INSERT column list.
    driver.execute(1_383_092_560, """INSERT INTO Category (active, description, id, sortOrder, version) VALUES (?, ?, ?, ?, ?)""",
        5) {
          bindLong(0, Category.active)
          bindString(1, Category.description)
          bindString(2, Category.id)
          bindLong(3, Category.sortOrder)
          bindLong(4, Category.version)
        }
    // Without this, listeners that the read queries registered on the Category table would not
    // learn of the new row.
    notifyQueries(1_383_092_560) { emit ->
      emit("Category")
    }
  }

  public fun deleteById(id: String): Unit {
    driver.execute(1_140_716_340, """
        |DELETE
        |FROM Category
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    // Notifies even when no row matched the id, since the affected row count is not checked.
    notifyQueries(1_140_716_340) { emit ->
      emit("Category")
    }
  }

  private inner class FindByDescriptionQuery<out T : Any>(
    public val description: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Category", listener = listener)
    }

    /**
     * SQL = NULL never matches, so a null description switches the clause to IS ? and binds NULL,
     * matching rows whose description is NULL; because the SQL text varies this way, null is
     * passed as the identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT *
    |FROM Category
    |WHERE description ${ if (description == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, description)
    }

    override fun toString(): String = "Category.sq:findByDescription"
  }

  private inner class FindByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Category", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_402_316_183, """
    |SELECT *
    |FROM Category
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Category.sq:findById"
  }
}
