/*
 * Queries and inserts StoreroomStock rows through a SQLDelight SqlDriver. Read methods come in
 * pairs: a generic one that maps the result columns by position into a caller's type, and a
 * parameterless one that builds StoreroomStock or FindMaterialSidNotIn from them. Each Query
 * listens on the StoreroomStock table, and insertInto notifies that table after its insert so
 * those queries re-run. findByStoreroom and findMaterialSidNotIn build their SQL on each
 * execution, from the null-ness of the storeroom or the size of the id collection.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class StoreroomStockQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 5 with no !! because every column may be NULL; that order
   * must match what SELECT * returns for StoreroomStock.
   */
  public fun <T : Any> findByStoreroom(storeroom: String?, mapper: (
    comments: String?,
    materialSid: Long?,
    maxQuantity: Double?,
    minQuantity: Double?,
    stockOnHand: Double?,
    storeroom: String?,
  ) -> T): Query<T> = FindByStoreroomQuery(storeroom) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getDouble(2),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getString(5)
    )
  }

  public fun findByStoreroom(storeroom: String?): Query<StoreroomStock> = findByStoreroom(storeroom) { comments, materialSid, maxQuantity, minQuantity, stockOnHand, storeroom_ ->
    StoreroomStock(
      comments,
      materialSid,
      maxQuantity,
      minQuantity,
      stockOnHand,
      storeroom_
    )
  }

  /**
   * Returns each materialSid found in StoreroomStock that is not among materialSids, once per
   * distinct value.
   */
  public fun <T : Any> findMaterialSidNotIn(materialSids: Collection<Long?>, mapper: (materialSid: Long?) -> T): Query<T> = FindMaterialSidNotInQuery(materialSids) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun findMaterialSidNotIn(materialSids: Collection<Long?>): Query<FindMaterialSidNotIn> = findMaterialSidNotIn(materialSids) { materialSid ->
    FindMaterialSidNotIn(
      materialSid
    )
  }

  public fun <T : Any> selectAll(mapper: (
    comments: String?,
    materialSid: Long?,
    maxQuantity: Double?,
    minQuantity: Double?,
    stockOnHand: Double?,
    storeroom: String?,
  ) -> T): Query<T> = Query(1_542_472_241, arrayOf("StoreroomStock"), driver, "StoreroomStock.sq",
      "selectAll", """
  |SELECT *
  |FROM StoreroomStock
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getDouble(2),
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getString(5)
    )
  }

  public fun selectAll(): Query<StoreroomStock> = selectAll { comments, materialSid, maxQuantity, minQuantity, stockOnHand, storeroom ->
    StoreroomStock(
      comments,
      materialSid,
      maxQuantity,
      minQuantity,
      stockOnHand,
      storeroom
    )
  }

  public fun insertInto(StoreroomStock: StoreroomStock): Unit {
    // Binding follows the explicit column list in this INSERT, not the table's declared column
    // order.
    driver.execute(-1100605683, """
        |INSERT INTO StoreroomStock( comments,   materialSid, maxQuantity, minQuantity,    stockOnHand, storeroom)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, StoreroomStock.comments)
          bindLong(1, StoreroomStock.materialSid)
          bindDouble(2, StoreroomStock.maxQuantity)
          bindDouble(3, StoreroomStock.minQuantity)
          bindDouble(4, StoreroomStock.stockOnHand)
          bindString(5, StoreroomStock.storeroom)
        }
    // Listeners on StoreroomStock, such as those of findByStoreroom and findMaterialSidNotIn
    // queries, re-run after this.
    notifyQueries(-1100605683) { emit ->
      emit("StoreroomStock")
    }
  }

  private inner class FindByStoreroomQuery<out T : Any>(
    public val storeroom: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StoreroomStock", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StoreroomStock", listener = listener)
    }

    /**
     * For a null storeroom the clause becomes WHERE storeroom IS ? with NULL bound, since = NULL
     * matches no row; the SQL text differs per case, so no statement identifier is given.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT *
    |FROM StoreroomStock
    |WHERE storeroom ${ if (storeroom == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, storeroom)
    }

    override fun toString(): String = "StoreroomStock.sq:findByStoreroom"
  }

  private inner class FindMaterialSidNotInQuery<out T : Any>(
    public val materialSids: Collection<Long?>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StoreroomStock", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StoreroomStock", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds one placeholder per element, e.g. three ids give (?, ?, ?), so the
      // SQL text and parameter count follow the collection size and the identifier is null.
      val materialSidsIndexes = createArguments(count = materialSids.size)
      return driver.executeQuery(null, """
          |SELECT DISTINCT materialSid
          |FROM StoreroomStock
          |WHERE materialSid NOT IN $materialSidsIndexes
          """.trimMargin(), mapper, materialSids.size) {
        // Element i binds to placeholder i in iteration order; a null element makes NOT IN unknown
        // for every row, so the query then returns nothing.
        materialSids.forEachIndexed { index, materialSid ->
          bindLong(index, materialSid)
        }
      }
    }

    override fun toString(): String = "StoreroomStock.sq:findMaterialSidNotIn"
  }
}
