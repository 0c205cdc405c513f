/*
 * Lists every pairing in DomainItemType_DefaultAction, either through a caller's mapper or as data
 * class rows. The query is keyed to that table, so listeners re-run it when the table changes.
 */
package tables.workflow

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class DomainItemType_DefaultActionQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    action_id: String,
    domainitemtype_id: String
  ) -> T): Query<T> = Query(-1_502_204_676, arrayOf("DomainItemType_DefaultAction"), driver,
      "DomainItemType_DefaultAction.sq", "selectAll", """
  |SELECT *
  |FROM DomainItemType_DefaultAction
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Passes the data class constructor as the mapper, so cursor columns 0 and 1 fill action_id and
   * domainitemtype_id.
   */
  public fun selectAll(): Query<DomainItemType_DefaultAction> = selectAll(
      ::DomainItemType_DefaultAction)
}
