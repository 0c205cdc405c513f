/*
 * Runs SQL against the CategoryValue table through a SqlDriver: two reads (all rows, or the rows
 * matching one id) and two writes (insert one row, delete rows by category). Each read has a
 * generic form that passes the eight columns, in a fixed positional order, to a caller's mapper,
 * plus an overload that builds CategoryValue from them. Reads listen on the "CategoryValue" table
 * name, and both writes call notifyQueries with that name afterwards, so live queries re-run after
 * each change.
 */
package tables.classification

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class CategoryValueQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 7 follow the SELECT list order; the !! calls expect active, category,
   * highlight, id and precedence never to be null, while colour, description and version may be
   * null.
   */
  fun <T : Any> selectAll(mapper: (
    active: Long,
    category: String,
    colour: String?,
    description: String?,
    highlight: Long,
    id: String,
    precedence: Long,
    version: Long?,
  ) -> T): Query<T> = Query(78138319, arrayOf("CategoryValue"), driver, "CategoryValue.sq",
      "selectAll", """
  |SELECT CategoryValue.active, CategoryValue.category, CategoryValue.colour, CategoryValue.description, CategoryValue.highlight, CategoryValue.id, CategoryValue.precedence, CategoryValue.version
  |FROM CategoryValue
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  fun selectAll(): Query<CategoryValue> = selectAll { active, category, colour, description,
      highlight, id, precedence, version ->
    CategoryValue(
      active,
      category,
      colour,
      description,
      highlight,
      id,
      precedence,
      version
    )
  }

  /**
   * Uses the same column order and null rules as selectAll; the returned query binds id again each
   * time it executes.
   */
  fun <T : Any> findById(id: String, mapper: (
    active: Long,
    category: String,
    colour: String?,
    description: String?,
    highlight: Long,
    id: String,
    precedence: Long,
    version: Long?,
  ) -> T): Query<T> = FindByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  fun findById(id: String): Query<CategoryValue> = findById(id) { active, category, colour,
      description, highlight, id_, precedence, version ->
    CategoryValue(
      active,
      category,
      colour,
      description,
      highlight,
      id_,
      precedence,
      version
    )
  }

  fun insert(CategoryValue: CategoryValue): QueryResult<Long> {
    val result =  driver.execute(-1804528081, """
    |INSERT INTO CategoryValue (active, category, colour, description, highlight, id, precedence, version) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
      // Bind indexes 0 to 7 must match the column order of the INSERT list; colour, description
      // and version may be bound as null.
      bindLong(0, CategoryValue.active)
      bindString(1, CategoryValue.category)
      bindString(2, CategoryValue.colour)
      bindString(3, CategoryValue.description)
      bindLong(4, CategoryValue.highlight)
      bindString(5, CategoryValue.id)
      bindLong(6, CategoryValue.precedence)
      bindLong(7, CategoryValue.version)
    }
    // This runs after the statement, so listeners on the table query again and see the new row.
    notifyQueries(-1804528081) { emit ->
      emit("CategoryValue")
    }
    return result
  }

  /**
   * The argument is matched against the category column, so every row of that category is removed;
   * when no row matches, nothing is deleted and no error is raised.
   */
  fun deleteByCategoryId(categoryId: String): QueryResult<Long> {
    val result =  driver.execute(-1848923599, """
    |DELETE
    |FROM CategoryValue
    |WHERE category = ?
    """.trimMargin(), 1) {
      bindString(0, categoryId)
    }
    notifyQueries(-1848923599) { emit ->
      emit("CategoryValue")
    }
    return result
  }

  private inner class FindByIdQuery<out T : Any>(
    val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name ties this query to the notifyQueries calls in insert and
     * deleteByCategoryId.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CategoryValue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CategoryValue", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-206205151, """
    |SELECT CategoryValue.active, CategoryValue.category, CategoryValue.colour, CategoryValue.description, CategoryValue.highlight, CategoryValue.id, CategoryValue.precedence, CategoryValue.version
    |FROM CategoryValue
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CategoryValue.sq:findById"
  }
}
