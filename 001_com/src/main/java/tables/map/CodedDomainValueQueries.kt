/*
 * Reads and writes rows of the CodedDomainValue table through a SqlDriver. selectAll builds a
 * Query that maps each row by column position, either into a type the caller supplies or into
 * CodedDomainValue. insertInto writes one row and then notifies listeners registered on that
 * table, so live selectAll queries re-run.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class CodedDomainValueQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 2 are asserted non-null, so a stored NULL in any of them throws, while the last
   * two columns pass nulls through.
   */
  public fun <T : Any> selectAll(mapper: (
    featurelayerurl: String,
    fieldname: String,
    key: String,
    value_: String?,
    keytype: Long?,
  ) -> T): Query<T> = Query(688602714, arrayOf("CodedDomainValue"), driver, "CodedDomainValue.sq",
      "selectAll", """
  |SELECT *
  |FROM CodedDomainValue
  """.trimMargin()) { cursor ->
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

  public fun insertInto(CodedDomainValue: CodedDomainValue) {
    driver.execute(-1800757244, """
        |INSERT  INTO CodedDomainValue (featurelayerurl, fieldname, key, value, keytype)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
      bindString(0, CodedDomainValue.featurelayerurl)
      bindString(1, CodedDomainValue.fieldname)
      bindString(2, CodedDomainValue.key)
      // The value_ property feeds the SQL column named value.
      bindString(3, CodedDomainValue.value_)
      bindLong(4, CodedDomainValue.keytype)
    }
    notifyQueries(-1800757244) { emit ->
      emit("CodedDomainValue")
    }
  }
}
