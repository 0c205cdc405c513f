/*
 * Reads and inserts rows of the CodedDomainValue table through a SqlDriver. selectAll returns a
 * Query whose listeners are tied to the CodedDomainValue table, and insertInto notifies that same
 * table after writing, so an observed selectAll is told to re-run after each insert.
 */
package tables.map

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class CodedDomainValueQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    featurelayerurl: String,
    fieldname: String,
    key: String,
    `value`: String?,
    keytype: Long?,
  ) -> T): Query<T> = Query(688602714, arrayOf("CodedDomainValue"), driver, "CodedDomainValue.sq",
      "selectAll",
      """SELECT CodedDomainValue.featurelayerurl, CodedDomainValue.fieldname, CodedDomainValue.key, CodedDomainValue.value, CodedDomainValue.keytype
  |FROM CodedDomainValue""".trimMargin()) {
      // Columns are read by position in SELECT order; the first three use !!, so a row with a NULL
      // featurelayerurl, fieldname or key throws NullPointerException when mapped.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)
    )
  }

  public fun selectAll(): Query<CodedDomainValue> = selectAll { featurelayerurl, fieldname, key,
      value_, keytype ->
    CodedDomainValue(
      featurelayerurl,
      fieldname,
      key,
      value_,
      keytype
    )
  }

  public fun insertInto(CodedDomainValue: CodedDomainValue): QueryResult<Long> {
    val result = driver.execute(-1800757244,
        """INSERT  INTO CodedDomainValue (featurelayerurl, fieldname, key, value, keytype)
    |VALUES (?, ?, ?, ?, ?)""".trimMargin(), 5) {
      bindString(0, CodedDomainValue.featurelayerurl)
      bindString(1, CodedDomainValue.fieldname)
      bindString(2, CodedDomainValue.key)
      bindString(3, CodedDomainValue.value_)
      bindLong(4, CodedDomainValue.keytype)
    }
    // Without this notification, Query objects listening on CodedDomainValue would not learn of
    // the new row.
    notifyQueries(-1800757244, { emit -> emit("CodedDomainValue") })
    return result
  }
}
