/*
 * Reads, inserts and deletes rows of the two-column CWAssetAliases table, which pairs an asset
 * name with an alias name. Every filtered lookup and the delete take nullable arguments and build
 * the WHERE clause when called, writing IS for a null argument and "=" otherwise. Because that SQL
 * text varies, the driver gets a null statement identifier. Each lookup has a generic form that
 * takes a mapper and a plain form that builds CWAssetAliases or FindAliasNamesByAssetName. The
 * private Query subclasses listen on the CWAssetAliases table, and insert and deleteById notify
 * that table so those queries run again after a write.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CWAssetAliasesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * selectAll has a fixed SQL text, so it uses the library Query with a constant identifier and
   * the table list. Both columns are nullable, so neither value is asserted with !!.
   */
  public fun <T : Any> selectAll(mapper: (String?, String?) -> T): Query<T> =
      Query(161013257, arrayOf("CWAssetAliases"), driver, "CWAssetAliases.sq", "selectAll",
      """
  |SELECT CWAssetAliases.assetName, CWAssetAliases.aliasName
  |FROM CWAssetAliases
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)
    )
  }

  public fun selectAll(): Query<CWAssetAliases> = selectAll { assetName, aliasName ->
    CWAssetAliases(
      assetName,
      aliasName
    )
  }

  /**
   * The nullable assetName is kept by SelectByAssetNameQuery, which picks IS or "=" each time it
   * executes.
   */
  public fun <T : Any> selectByAssetName(assetName: String?, mapper: (String?, String?) -> T): Query<T> = SelectByAssetNameQuery(assetName) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)
    )
  }

  public fun selectByAssetName(assetName: String?): Query<CWAssetAliases> = selectByAssetName(assetName) { assetName_, aliasName ->
    CWAssetAliases(
      assetName_,
      aliasName
    )
  }

  /**
   * The layerName argument is compared with the aliasName column under COLLATE NOCASE. For
   * example, "Roads" finds a row stored as "roads" and returns that row's assetName and aliasName.
   */
  public fun <T : Any> findAssetNamesByLayerNames(layerName: String?, mapper: (String?, String?) -> T): Query<T> = FindAssetNamesByLayerNamesQuery(layerName) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)
    )
  }

  public fun findAssetNamesByLayerNames(layerName: String?): Query<CWAssetAliases> =
      findAssetNamesByLayerNames(layerName) { assetName, aliasName ->
    CWAssetAliases(
      assetName,
      aliasName
    )
  }

  /**
   * Only aliasName is selected, so the mapper takes a single value. Here layerName is compared
   * with the assetName column.
   */
  public fun <T : Any> findAliasNamesByAssetName(layerName: String?, mapper: (String?) -> T):
      Query<T> = FindAliasNamesByAssetNameQuery(layerName) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun findAliasNamesByAssetName(layerName: String?): Query<FindAliasNamesByAssetName> =
      findAliasNamesByAssetName(layerName) { aliasName ->
    FindAliasNamesByAssetName(
      aliasName
    )
  }

  /**
   * A null assetName or aliasName is bound as SQL NULL. notifyQueries then alerts every query
   * listening on CWAssetAliases.
   */
  public fun insert(CWAssetAliases: CWAssetAliases): QueryResult<Long> {
    val result = driver.execute(-1307427275, """
        |INSERT INTO CWAssetAliases(assetName, aliasName)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, CWAssetAliases.assetName)
          bindString(1, CWAssetAliases.aliasName)
        }
    notifyQueries(-1307427275) { emit ->
      emit("CWAssetAliases")
    }
    return result
  }

  private inner class FindAliasNamesByAssetNameQuery<out T : Any>(
    public val layerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWAssetAliases", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWAssetAliases", listener = listener)
    }

    // A null argument needs IS, since "= NULL" never matches in SQL.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT aliasName
    |FROM CWAssetAliases
    |WHERE assetName ${ if (layerName == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, layerName)
    }

    override fun toString(): String = "CWAssetAliases.sq:findAliasNamesByAssetName"
  }

  private inner class FindAssetNamesByLayerNamesQuery<out T : Any>(
    public val layerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWAssetAliases", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWAssetAliases", listener = listener)
    }

    /**
     * With a null argument the clause becomes "aliasName IS ? COLLATE NOCASE" and matches rows
     * whose aliasName is NULL. Otherwise the match ignores case.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWAssetAliases.assetName, CWAssetAliases.aliasName FROM CWAssetAliases
    |WHERE aliasName ${ if (layerName == null) "IS" else "=" } ? COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
      bindString(0, layerName)
    }

    override fun toString(): String = "CWAssetAliases.sq:findAssetNamesByLayerNames"
  }

  private inner class SelectByAssetNameQuery<out T : Any>(
    public val assetName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWAssetAliases", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWAssetAliases", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWAssetAliases.assetName, CWAssetAliases.aliasName
    |FROM CWAssetAliases
    |WHERE assetName ${ if (assetName == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, assetName)
    }

    override fun toString(): String = "CWAssetAliases.sq:selectByAssetName"
  }

  public fun <T : Any> selectById(assetName: String?, aliasName: String?, mapper: (String?, String?) -> T): Query<T> = SelectByIdQuery(assetName, aliasName) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)
    )
  }

  public fun selectById(assetName: String?, aliasName: String?): Query<CWAssetAliases> = selectById(assetName, aliasName) { assetName_, aliasName_ ->
    CWAssetAliases(
      assetName_,
      aliasName_
    )
  }

  /**
   * Each condition switches on its own. For example, deleteById("a", null) runs "assetName = ? AND
   * aliasName IS ?" and removes only rows for "a" that have no alias.
   */
  public fun deleteById(assetName: String?, aliasName: String?): QueryResult<Long> {
    val result = driver.execute(null, """
        |DELETE FROM CWAssetAliases
        |WHERE assetName ${ if (assetName == null) "IS" else "=" } ? AND aliasName ${ if (aliasName == null) "IS" else "=" } ?
        """.trimMargin(), 2) {
          bindString(0, assetName)
          bindString(1, aliasName)
        }
    // Listeners are notified whether or not any row matched, because this call follows the delete
    // unconditionally.
    notifyQueries(1542036190) { emit ->
      emit("CWAssetAliases")
    }
    return result
  }

  /**
   * Both arguments are stored, so a re-run after a table change rebuilds the same IS or "="
   * choices.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val assetName: String?,
    public val aliasName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CWAssetAliases", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CWAssetAliases", listener = listener)
    }

    /**
     * The two placeholders are bound in order. For example, (null, "x") produces "assetName IS ?
     * AND aliasName = ?" and binds NULL, then "x".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CWAssetAliases.assetName, CWAssetAliases.aliasName
    |FROM CWAssetAliases
    |WHERE assetName ${ if (assetName == null) "IS" else "=" } ? AND aliasName ${ if (aliasName == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 2) {
      bindString(0, assetName)
      bindString(1, aliasName)
    }

    override fun toString(): String = "CWAssetAliases.sq:selectById"
  }
}
