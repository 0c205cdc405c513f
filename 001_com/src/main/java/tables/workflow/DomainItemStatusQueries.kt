package tables.workflow

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class DomainItemStatusQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position; a null in either column throws at the !! check.
   */
  public fun <T : Any> selectAll(mapper: (_id: String, description: String) -> T): Query<T> =
      Query(710_936_316, arrayOf("DomainItemStatus"), driver, "DomainItemStatus.sq", "selectAll",
      "SELECT *\nFROM DomainItemStatus") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<DomainItemStatus> = selectAll { _id, description ->
    DomainItemStatus(
      _id,
      description
    )
  }

  public fun insertInto(DomainItemStatus: DomainItemStatus) {
    driver.execute(-1_108_415_582,
        """INSERT INTO DomainItemStatus(_id, description)
      |VALUES (?, ?)""".trimMargin(), 2) {
          bindString(0, DomainItemStatus._id)
          bindString(1, DomainItemStatus.description)
        }
    // Re-runs live queries watching DomainItemStatus so they pick up the new row.
    notifyQueries(-1_108_415_582) { emit ->
      emit("DomainItemStatus")
    }
  }
}
