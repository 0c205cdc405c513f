/*
 * Reads and inserts rows of the DomainItemClassification_Action table, which pairs an action_id
 * with a classification_id. Both selectAll overloads run one query, and insertInto writes a row
 * and then notifies the table so that live selectAll queries re-run.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class DomainItemClassification_ActionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Both columns are read with !!, so a NULL in either column throws while the row is mapped and
   * never reaches the mapper.
   */
  public fun <T : Any> selectAll(mapper: (
    action_id: String,
    classification_id: String,
  ) -> T): Query<T> = Query(-26132980, arrayOf("DomainItemClassification_Action"), driver,
      "DomainItemClassification_Action.sq", "selectAll", """
  |SELECT DomainItemClassification_Action.action_id, DomainItemClassification_Action.classification_id
  |FROM DomainItemClassification_Action
  """.trimMargin()) { cursor ->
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

  public fun insertInto(DomainItemClassification_Action: DomainItemClassification_Action):
      QueryResult<Long> {
    val result = driver.execute(1812240018, """
    |INSERT INTO DomainItemClassification_Action(action_id, classification_id)
    |VALUES (?, ?)
    """.trimMargin(), 2) {
      bindString(0, DomainItemClassification_Action.action_id)
      bindString(1, DomainItemClassification_Action.classification_id)
    }
    // The emitted table name is the key that selectAll's listeners are registered under, so this
    // call is what makes them re-run after an insert.
    notifyQueries(1812240018) { emit ->
      emit("DomainItemClassification_Action")
    }
    return result
  }
}
