/*
 * Wraps typed SQLDelight queries for DomainItemClassification_Action. selectAll reads every link
 * row through a caller-supplied mapper, and insertInto writes one row and then notifies that
 * table's listeners.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class DomainItemClassification_ActionQueries(
   driver: SqlDriver,
) : TransacterImpl(driver) {
   /**
    * Columns are read by position, so the table's column order must match the mapper's argument
    * order; !! throws if either column is null.
    */
   public fun <T : Any> selectAll(mapper: (action_id: String, classification_id: String) -> T):
      Query<T> = Query(
      -26132980,
      arrayOf("DomainItemClassification_Action"),
      driver, "DomainItemClassification_Action.sq",
      "selectAll", """
  |SELECT *
  |FROM DomainItemClassification_Action
  """.trimMargin()
  ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

   public fun selectAll(): Query<DomainItemClassification_Action> = selectAll { action_id,
      classification_id ->
    DomainItemClassification_Action(
      action_id,
      classification_id
    )
  }

   public fun insertInto(DomainItemClassification_Action: DomainItemClassification_Action) {
    driver.execute(1812240018, """
        |INSERT INTO DomainItemClassification_Action(action_id, classification_id)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, DomainItemClassification_Action.action_id)
          bindString(1, DomainItemClassification_Action.classification_id)
        }
    // Without this notification, active selectAll queries on this table would not re-run after an
    // insert.
    notifyQueries(1812240018) { emit ->
      emit("DomainItemClassification_Action")
    }
  }
}
