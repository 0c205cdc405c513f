/*
 * Runs SQL against the StoreroomStock table through a SqlDriver: three filtered reads, a full read
 * and one insert. Each read returns a Query whose mapper takes cursor columns by position, so the
 * indexes in each mapper must follow the column order of its SELECT. Every query listens under the
 * table key "StoreroomStock", and insertInto notifies that same key after writing, so live queries
 * on this table learn about new rows. Each read has a generic overload taking a caller's mapper,
 * and a convenience overload that builds a fixed row type through it.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class StoreroomStockQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Columns 0–5 are read in the order FindByStoreroomQuery selects them: comments, materialSid,
   * maxQuantity, minQuantity, stockOnHand, storeroom.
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

  /**
   * The lambda parameter is named storeroom_ so it does not shadow this function's storeroom
   * argument.
   */
  public fun findByStoreroom(storeroom: String?): Query<StoreroomStock> = findByStoreroom(storeroom)
      { comments, materialSid, maxQuantity, minQuantity, stockOnHand, storeroom_ ->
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
   * Yields each distinct materialSid in the table that is absent from materialSids, one column per
   * row.
   */
  public fun <T : Any> findMaterialSidNotIn(materialSids: Collection<Long>, mapper: (materialSid: Long?) -> T): Query<T> = FindMaterialSidNotInQuery(materialSids) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun findMaterialSidNotIn(materialSids: Collection<Long>): Query<FindMaterialSidNotIn> = findMaterialSidNotIn(materialSids) { materialSid -> 
      FindMaterialSidNotIn(
    materialSid
  )
  }

  /**
   * Yields only the distinct materialSids from the given set that have at least one stock row, not
   * the stock rows themselves.
   */
  public fun <T : Any> findStoreroomStockFor(materialSids: Collection<Long>, mapper: (materialSid: Long?) -> T): Query<T> = FindStoreroomStockForQuery(materialSids) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun findStoreroomStockFor(materialSids: Collection<Long>): Query<FindStoreroomStockFor>
      = findStoreroomStockFor(materialSids) { materialSid -> 
      FindStoreroomStockFor(
    materialSid
  )
  }

  /**
   * The fixed identifier and the "StoreroomStock" table list let this query register for the
   * notifications that insertInto sends.
   */
  public fun <T : Any> selectAll(mapper: (
    comments: String?,
    materialSid: Long?,
    maxQuantity: Double?,
    minQuantity: Double?,
    stockOnHand: Double?,
    storeroom: String?,
  ) -> T): Query<T> = Query(1_542_472_241, arrayOf("StoreroomStock"), driver, "StoreroomStock.sq", "selectAll", """
  |SELECT StoreroomStock.comments, StoreroomStock.materialSid, StoreroomStock.maxQuantity, StoreroomStock.minQuantity, StoreroomStock.stockOnHand, StoreroomStock.storeroom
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

  public fun selectAll(): Query<StoreroomStock> = selectAll { comments, materialSid, maxQuantity,
      minQuantity, stockOnHand, storeroom ->
    StoreroomStock(
      comments,
      materialSid,
      maxQuantity,
      minQuantity,
      stockOnHand,
      storeroom
    )
  }

  /**
   * Writes one row. It returns the driver's QueryResult for the statement and only notifies
   * listeners after the statement has run.
   */
  public fun insertInto(StoreroomStock: StoreroomStock): QueryResult<Long> {
    val result = driver.execute(-1_100_605_683, """
        |INSERT INTO StoreroomStock( comments,   materialSid, maxQuantity, minQuantity,    stockOnHand, storeroom)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Bind indexes start at 0 and must match the order of the six ? placeholders and the
          // column list above.
          bindString(0, StoreroomStock.comments)
          bindLong(1, StoreroomStock.materialSid)
          bindDouble(2, StoreroomStock.maxQuantity)
          bindDouble(3, StoreroomStock.minQuantity)
          bindDouble(4, StoreroomStock.stockOnHand)
          bindString(5, StoreroomStock.storeroom)
        }
    // Signals every listener registered on "StoreroomStock", including the three query classes
    // below and selectAll.
    notifyQueries(-1_100_605_683) { emit ->
      emit("StoreroomStock")
    }
    return result
  }

  /**
   * Holds the storeroom filter, so the SQL text is built at execute time rather than fixed in
   * advance.
   */
  private inner class FindByStoreroomQuery<out T : Any>(
    public val storeroom: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("StoreroomStock", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("StoreroomStock", listener = listener)
    }

    /**
     * SQL's "= NULL" never matches, so a null storeroom switches to "IS ?" with null bound,
     * finding rows whose storeroom is NULL. For "A" the text is "WHERE storeroom = ?" with "A"
     * bound. No identifier is passed because the text varies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT StoreroomStock.comments, StoreroomStock.materialSid, StoreroomStock.maxQuantity, StoreroomStock.minQuantity, StoreroomStock.stockOnHand, StoreroomStock.storeroom
    |FROM StoreroomStock
    |WHERE storeroom ${ if (storeroom == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, storeroom)
    }

    override fun toString(): String = "StoreroomStock.sq:findByStoreroom"
  }

  private inner class FindMaterialSidNotInQuery<out T : Any>(
    public val materialSids: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("StoreroomStock", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("StoreroomStock", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds one placeholder per element; for three ids it gives "(?, ?, ?)",
      // bound at indexes 0–2.
      val materialSidsIndexes = createArguments(count = materialSids.size)
      return driver.executeQuery(null, """
          |SELECT DISTINCT materialSid
          |FROM StoreroomStock
          |WHERE materialSid NOT IN $materialSidsIndexes
          """.trimMargin(), mapper, materialSids.size) {
            // Values bind in the collection's iteration order, one per placeholder.
            materialSids.forEachIndexed { index, materialSid ->
              bindLong(index, materialSid)
            }
          }
    }

    override fun toString(): String = "StoreroomStock.sq:findMaterialSidNotIn"
  }

  private inner class FindStoreroomStockForQuery<out T : Any>(
    public val materialSids: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("StoreroomStock", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("StoreroomStock", listener = listener)
    }

    /**
     * This matches FindMaterialSidNotInQuery except that it uses IN, so together the two split the
     * table's distinct materialSids by membership in the given set.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val materialSidsIndexes = createArguments(count = materialSids.size)
      return driver.executeQuery(null, """
          |SELECT DISTINCT materialSid
          |FROM StoreroomStock
          |WHERE materialSid IN $materialSidsIndexes
          """.trimMargin(), mapper, materialSids.size) {
            materialSids.forEachIndexed { index, materialSid ->
              bindLong(index, materialSid)
            }
          }
    }

    override fun toString(): String = "StoreroomStock.sq:findStoreroomStockFor"
  }
}
