/*
 * Reads and writes the OrganisationalUnit table through a SqlDriver. selectAll builds a lazy Query
 * whose cursor mapper turns each row into a caller-chosen type. insertInto runs a parameterised
 * insert, then notifies listeners so live queries on that table re-run.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class OrganisationalUnitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Positions 0–4 assume SELECT * returns active, description, id, shortCode, version in that
   * order; the !! on the first four throws if a NULL comes back.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    description: String,
    id: String,
    shortCode: String,
    version: Long?,
  ) -> T): Query<T>  = Query(1_727_336_911, arrayOf("OrganisationalUnit"), driver,
                             "OrganisationalUnit.sq", "selectAll", "SELECT *\nFROM OrganisationalUnit"
                             ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)
    )
  }

  public fun selectAll(): Query<OrganisationalUnit> = selectAll { active, description, id,
      shortCode, version ->
    OrganisationalUnit(
      active,
      description,
      id,
      shortCode,
      version
    )
  }

  public fun insertInto(OrganisationalUnit: OrganisationalUnit) {
    driver.execute(335_231_791,
        """INSERT INTO OrganisationalUnit (active, description, id, shortCode, version)
      |VALUES (?, ?, ?, ?, ?)""".trimMargin(), 5) {
      // Bind indexes are zero-based, one per placeholder; a null version binds SQL NULL.
      bindLong(0, OrganisationalUnit.active)
      bindString(1, OrganisationalUnit.description)
      bindString(2, OrganisationalUnit.id)
      bindString(3, OrganisationalUnit.shortCode)
      bindLong(4, OrganisationalUnit.version)
    }
    // Uses the execute key; emitting the table name makes queries over OrganisationalUnit, such as
    // selectAll, re-run.
    notifyQueries(335_231_791) { emit ->
      emit("OrganisationalUnit")
    }
  }
}
