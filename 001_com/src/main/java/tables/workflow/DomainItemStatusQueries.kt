/*
 * Reads and inserts DomainItemStatus rows through SQLDelight. The no-argument selectAll wraps the
 * mapper form to build DomainItemStatus objects. insertInto writes one row and then notifies the
 * table's listeners, so queries from selectAll that are being watched re-run.
 */
package tables.workflow

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class DomainItemStatusQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position; a null in any column throws at the !! check.
   */
  public fun <T : Any> selectAll(mapper: (_id: String, description: String,
      enableRequiredValidation: Boolean) -> T): Query<T> =
      Query(710_936_316, arrayOf("DomainItemStatus"), driver, "DomainItemStatus.sq", "selectAll",
      "SELECT *\nFROM DomainItemStatus") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!
    )
  }

  public fun selectAll(): Query<DomainItemStatus> = selectAll { _id, description,
      enableRequiredValidation ->
    DomainItemStatus(
      _id,
      description,
      enableRequiredValidation
    )
  }

  public fun insertInto(DomainItemStatus: DomainItemStatus) {
    // Values bind by zero-based index in the order of the column list, and 3 is the placeholder
    // count.
    driver.execute(-1_108_415_582,
        """INSERT INTO DomainItemStatus(_id, description, enableRequiredValidation)
      |VALUES (?, ?, ?)""".trimMargin(), 3) {
          bindString(0, DomainItemStatus._id)
          bindString(1, DomainItemStatus.description)
          bindBoolean(2, DomainItemStatus.enableRequiredValidation)
        }
    // Emitting the table name marks queries on DomainItemStatus as changed.
    notifyQueries(-1_108_415_582) { emit ->
      emit("DomainItemStatus")
    }
  }
}
