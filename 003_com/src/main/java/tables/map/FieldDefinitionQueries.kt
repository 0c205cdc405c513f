/*
 * Reads and inserts FieldDefinition rows through a SqlDriver. selectAll builds a Query that runs a
 * fixed SELECT and hands each row to a caller mapper, column by column in SELECT order. The
 * no-argument overload uses the FieldDefinition constructor as that mapper. insertInto binds one
 * object's eight properties and then notifies listeners on the FieldDefinition table, so live
 * selectAll queries are told to re-run.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class FieldDefinitionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 7 follow the SELECT column order. featurelayerurl, name, fieldtype,
   * nullable and editable are read with !!, so a NULL in any of them throws during mapping. alias,
   * length and sortorder reach the mapper as null.
   */
  public fun <T : Any> selectAll(mapper: (
    featurelayerurl: String,
    name: String,
    alias: String?,
    fieldtype: String,
    length: Long?,
    nullable: Long,
    editable: Long,
    sortorder: Long?,
  ) -> T): Query<T> = Query(-454_325_455, arrayOf("FieldDefinition"), driver, "FieldDefinition.sq",
      "selectAll", """
  |SELECT FieldDefinition.featurelayerurl, FieldDefinition.name, FieldDefinition.alias, FieldDefinition.fieldtype, FieldDefinition.length, FieldDefinition.nullable, FieldDefinition.editable, FieldDefinition.sortorder
  |FROM FieldDefinition
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)
    )
  }

  public fun selectAll(): Query<FieldDefinition> = selectAll { featurelayerurl, name, alias,
      fieldtype, length, nullable, editable, sortorder ->
    FieldDefinition(
      featurelayerurl,
      name,
      alias,
      fieldtype,
      length,
      nullable,
      editable,
      sortorder
    )
  }

  public fun insertInto(FieldDefinition: FieldDefinition): QueryResult<Long> {
    val result = driver.execute(1_423_175_181, """
        |INSERT INTO FieldDefinition(featurelayerurl, name, alias, fieldtype, length, nullable, editable, sortorder)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          // Parameter indexes are zero-based and follow the INSERT column list, so reordering
          // either side silently swaps values between columns.
          bindString(0, FieldDefinition.featurelayerurl)
          bindString(1, FieldDefinition.name)
          bindString(2, FieldDefinition.alias)
          bindString(3, FieldDefinition.fieldtype)
          bindLong(4, FieldDefinition.length)
          bindLong(5, FieldDefinition.nullable)
          bindLong(6, FieldDefinition.editable)
          bindLong(7, FieldDefinition.sortorder)
        }
    // Runs only after execute returns, so listeners re-query a table that already holds the new
    // row; it passes the same identifier as the execute call above.
    notifyQueries(1_423_175_181) { emit ->
      emit("FieldDefinition")
    }
    return result
  }
}
