/*
 * Gives typed access to the CWAssetAliases table of asset and alias name pairs through a
 * SqlDriver. Each select comes in two forms: a generic one that passes the cursor's columns to a
 * caller's mapper, and a shortcut that builds a row object. Filtered selects are inner Query
 * classes that bind their argument each time they execute and listen on the table name. An insert
 * notifies those listeners, so live queries re-run.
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
   * Columns are read by position from SELECT *, so index 0 must be assetName and index 1 aliasName
   * in the table's column order.
   */
  public fun <T : Any> selectAll(mapper: (assetName: String?, aliasName: String?) -> T): Query<T> =
      Query(161013257, arrayOf("CWAssetAliases"), driver, "CWAssetAliases.sq", "selectAll",
      """
      |SELECT *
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
   * A null assetName is matched with IS, so it returns rows whose assetName is NULL rather than no
   * rows.
   */
  public fun <T : Any> selectByAssetName(assetName: String?, mapper: (assetName: String?, aliasName: String?) -> T): Query<T> =
      SelectByAssetNameQuery(assetName) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)
    )
  }

  public fun selectByAssetName(assetName: String?): Query<CWAssetAliases> =
      selectByAssetName(assetName) { assetName_, aliasName ->
    CWAssetAliases(
      assetName_,
      aliasName
    )
  }

  /**
   * Despite its name, this filters on aliasName, not assetName, ignoring case, and returns both
   * columns of each matching row.
   */
  public fun <T : Any> findAssetNamesByLayerNames(layerName: String?, mapper: (assetName: String?, aliasName: String?) -> T):
      Query<T> = FindAssetNamesByLayerNamesQuery(layerName) { cursor ->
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
   * The argument is named layerName but is compared to assetName, and each result holds only the
   * aliasName column.
   */
  public fun <T : Any> findAliasNamesByAssetName(layerName: String?, mapper: (aliasName: String?) -> T):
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

  public fun insert(CWAssetAliases: CWAssetAliases) {
    // The value 2 is the number of placeholders, bound below at zero-based indexes 0 and 1.
    driver.execute(-1307427275, """
        |INSERT INTO CWAssetAliases(assetName, aliasName)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, CWAssetAliases.assetName)
          bindString(1, CWAssetAliases.aliasName)
        }
    // Runs after the insert so that every query listening on CWAssetAliases is told to reload with
    // the new row.
    notifyQueries(-1307427275) { emit ->
      emit("CWAssetAliases")
    }
  }

  private inner class SelectByAssetNameQuery<out T : Any>(
    public val assetName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any notification for CWAssetAliases reaches this query
     * whatever its assetName.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWAssetAliases", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWAssetAliases", listener = listener)
    }

    /**
     * No statement identifier is passed, since the SQL text differs between IS and = depending on
     * whether the argument is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT *
        |FROM CWAssetAliases
        |WHERE assetName ${ if (assetName == null) "IS" else "=" } ?
        """.trimMargin(), mapper, 1) {
          bindString(0, assetName)
        }

    override fun toString(): String = "CWAssetAliases.sq:selectByAssetName"
  }

  private inner class FindAssetNamesByLayerNamesQuery<out T : Any>(
    public val layerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWAssetAliases", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWAssetAliases", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
        |SELECT * FROM CWAssetAliases
        |WHERE aliasName ${ if (layerName == null) "IS" else "=" } ? COLLATE NOCASE
        """.trimMargin(), mapper, 1) {
          bindString(0, layerName)
        }

    override fun toString(): String = "CWAssetAliases.sq:findAssetNamesByLayerNames"
  }

  private inner class FindAliasNamesByAssetNameQuery<out T : Any>(
    public val layerName: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CWAssetAliases", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CWAssetAliases", listener = listener)
    }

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
}
