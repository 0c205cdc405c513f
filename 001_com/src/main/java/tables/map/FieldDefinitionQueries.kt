/*
 * Reads and writes FieldDefinition table rows through a SQLDelight driver. The generic selectAll
 * hands each cursor row to a caller-supplied mapper, and the no-argument overload uses it to build
 * FieldDefinition objects. insertInto binds one object's eight values, then notifies listeners on
 * the FieldDefinition table so that selectAll queries run again.
 */
package tables.map

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class FieldDefinitionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position from SELECT *, so the table's column order must match indices 0
   * to 7. The columns marked with !! throw if the stored value is null.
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
  ) -> T): Query<T> = Query(-454325455, arrayOf("FieldDefinition"), driver, "FieldDefinition.sq",
      "selectAll", """
  |SELECT *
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

  public fun insertInto(FieldDefinition: FieldDefinition) {
    driver.execute(1423175181, """
        |INSERT INTO FieldDefinition(featurelayerurl, name, alias, fieldtype, length, nullable, editable, sortorder)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, FieldDefinition.featurelayerurl)
          bindString(1, FieldDefinition.name)
          bindString(2, FieldDefinition.alias)
          bindString(3, FieldDefinition.fieldtype)
          bindLong(4, FieldDefinition.length)
          bindLong(5, FieldDefinition.nullable)
          bindLong(6, FieldDefinition.editable)
          bindLong(7, FieldDefinition.sortorder)
        }
    // Without this notification, observers of selectAll would not see the new row until they query
    // again.
    notifyQueries(1423175181) { emit ->
      emit("FieldDefinition")
    }
  }

}
