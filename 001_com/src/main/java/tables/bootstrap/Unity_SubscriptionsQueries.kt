/*
 * Reads all Unity_Subscriptions rows through the driver, handing each row's six columns to a
 * mapper; the parameterless overload maps them into Unity_Subscriptions objects.
 */
package tables.bootstrap

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class Unity_SubscriptionsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0–5 follow the column order; id at index 2 is the only column asserted with !!,
   * so a null id throws.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long?,
    description: String?,
    id: String,
    internalName: String?,
    orgLevel: Long?,
    version: Long?,
  ) -> T): Query<T> = Query(-1_371_875_616, arrayOf("Unity_Subscriptions"), driver,
      "Unity_Subscriptions.sq", "selectAll", "SELECT *\nFROM Unity_Subscriptions") { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5)
    )
  }

  public fun selectAll(): Query<Unity_Subscriptions> = selectAll { active, description, id,
      internalName, orgLevel, version ->
    Unity_Subscriptions(
      active,
      description,
      id,
      internalName,
      orgLevel,
      version
    )
  }
}
