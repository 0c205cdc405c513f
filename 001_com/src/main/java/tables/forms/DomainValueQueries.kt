/*
 * Reads and writes rows of the DomainValue table through a SqlDriver, and uses the supplied
 * adapter to convert the values_json column. Each read returns a Query whose mapper takes cursor
 * columns by position and turns them into an object of the caller's choice. Overloads build
 * DomainValue instances directly. Each write runs its statement and then notifies listeners of the
 * DomainValue table, so live queries on that table re-run. TransacterImpl supplies transactions
 * and holds the driver that every method shares.
 */
package tables.forms

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Holds the adapter whose values_json converter is used on reads (decode) and in insertInto
 * (encode); insert never touches that column.
 */
@StabilityInferred(parameters = 1)
public class DomainValueQueries(
  driver: SqlDriver,
  private val DomainValueAdapter: DomainValue.Adapter,
) : TransacterImpl(driver) {
  /**
   * Column positions 0 to 9 follow the table's column order as returned by SELECT *, so reordering
   * the table's columns would shift every mapped field. The !! marks columns read as non-null,
   * nullable ones pass null through, and values_json is decoded only when the stored text is
   * non-null.
   */
  public fun <T : Any> selectAll(mapper: (
    domainname: String,
    id: String,
    description: String,
    categoryvalue: String?,
    score: Double?,
    sort_order: Long?,
    keytype: Long,
    active: Long,
    applicationId: String?,
    values_json: ValuesJson?,
  ) -> T): Query<T> = Query(-1_034_335_266, arrayOf("DomainValue"), driver, "DomainValue.sq",
      "selectAll", "SELECT *\nFROM DomainValue") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9)?.let { DomainValueAdapter.values_jsonAdapter.decode(it) }
    )
  }

  /**
   * Builds DomainValue from the ten columns in the same order as the generic mapper's parameters.
   */
  public fun selectAll(): Query<DomainValue> = selectAll { domainname, id, description, categoryvalue, score, sort_order, keytype, active, applicationId, values_json ->
    DomainValue(
      domainname,
      id,
      description,
      categoryvalue,
      score,
      sort_order,
      keytype,
      active,
      applicationId,
      values_json
    )
  }

  /**
   * Uses the same column mapping as selectAll, but the query is the inner class below, which binds
   * domainName into its WHERE clause.
   */
  public fun <T : Any> getDomainValuesByDomainName(domainName: String, mapper: (
    domainname: String,
    id: String,
    description: String,
    categoryvalue: String?,
    score: Double?,
    sort_order: Long?,
    keytype: Long,
    active: Long,
    applicationId: String?,
    values_json: ValuesJson?,
  ) -> T): Query<T> = GetDomainValuesByDomainNameQuery(domainName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getDouble(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9)?.let { DomainValueAdapter.values_jsonAdapter.decode(it) }
    )
  }

  public fun getDomainValuesByDomainName(domainName: String): Query<DomainValue> =
      getDomainValuesByDomainName(domainName) { domainname, id, description, categoryvalue, score,
      sort_order, keytype, active, applicationId, values_json ->
    DomainValue(
      domainname,
      id,
      description,
      categoryvalue,
      score,
      sort_order,
      keytype,
      active,
      applicationId,
      values_json
    )
  }

  /**
   * Writes only eight columns; applicationId and values_json are not named, so the new row gets
   * whatever the table supplies for them.
   */
  public fun insert(
    domainname: String,
    id: String,
    description: String,
    categoryvalue: String?,
    score: Double?,
    sort_order: Long?,
    keytype: Long,
    active: Long,
  ) {
    driver.execute(-1_744_590_720,
        """
    |INSERT INTO DomainValue(domainname, id, description, categoryvalue, score, sort_order, keytype, active)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 8) {
          bindString(0, domainname)
          bindString(1, id)
          bindString(2, description)
          bindString(3, categoryvalue)
          bindDouble(4, score)
          bindLong(5, sort_order)
          bindLong(6, keytype)
          bindLong(7, active)
        }
    // Notification follows the write, so queries that re-run see the new row.
    notifyQueries(-1_744_590_720) { emit ->
      emit("DomainValue")
    }
  }

  public fun insertInto(DomainValue: DomainValue) {
    // This uses a different statement id from insert, and its SQL also writes applicationId and
    // values_json, so the two are cached separately.
    driver.execute(622_740_224,
        """
    |INSERT INTO DomainValue(domainname, id, description, categoryvalue, score, sort_order, keytype, active, applicationId, values_json)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 10) {
          bindString(0, DomainValue.domainname)
          bindString(1, DomainValue.id)
          bindString(2, DomainValue.description)
          bindString(3, DomainValue.categoryvalue)
          bindDouble(4, DomainValue.score)
          bindLong(5, DomainValue.sort_order)
          bindLong(6, DomainValue.keytype)
          bindLong(7, DomainValue.active)
          bindString(8, DomainValue.applicationId)
          bindString(9, DomainValue.values_json?.let { DomainValueAdapter.values_jsonAdapter.encode(it) })
        }
    notifyQueries(622_740_224) { emit ->
      emit("DomainValue")
    }
  }

  /**
   * The SQL text depends on how many names are given, so its identifier is null, which keeps the
   * statement out of the driver's statement cache. For three names, createArguments yields a list
   * of three placeholders, and forEachIndexed binds the names at indexes 0, 1 and 2.
   */
  public fun deleteByDomainNames(domainValueNames: Collection<String>) {
    val domainValueNamesIndexes = createArguments(count = domainValueNames.size)
    driver.execute(null, """
        |DELETE FROM DomainValue
        |WHERE domainname IN $domainValueNamesIndexes
        """.trimMargin(), domainValueNames.size) {
          domainValueNames.forEachIndexed { index, domainValueName ->
              bindString(index, domainValueName)
      }
    }
    // Every DomainValue listener is told, whether or not any row matched.
    notifyQueries(521_677_243) { emit ->
      emit("DomainValue")
    }
  }

  /**
   * Keeps domainName so that each execute binds the same value. Listeners attach to the whole
   * DomainValue table, so any write to that table re-runs this query, not only writes for this
   * domain.
   */
  private inner class GetDomainValuesByDomainNameQuery<out T : Any>(
    public val domainName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainValue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainValue", listener = listener)
    }

    /**
     * Rows are sorted by sort_order, with description ordering ties; in SQLite, rows with a null
     * sort_order sort before all others.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_515_519_323,
        """
    |SELECT *
    |FROM DomainValue
    |WHERE domainname = ?
    |ORDER BY sort_order, description
    """.trimMargin(), mapper, 1) {
      bindString(0, domainName)
    }

    override fun toString(): String = "DomainValue.sq:getDomainValuesByDomainName"
  }
}
