/*
 * Reads and inserts rows of the OrganisationalUnit table through an SqlDriver. selectAll returns a
 * Query that maps each row by column index, either through a caller's mapper or into
 * OrganisationalUnit. insertInto binds all five columns and then notifies listeners on the table,
 * so open selectAll queries re-run.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class OrganisationalUnitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * version is the only column read without !!, so it may be null, while a NULL in any other
   * column throws during mapping.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    description: String,
    id: String,
    shortCode: String,
    version: Long?,
  ) -> T): Query<T> = Query(1_727_336_911, arrayOf("OrganisationalUnit"), driver,
      "OrganisationalUnit.sq", "selectAll", """
  |SELECT OrganisationalUnit.active, OrganisationalUnit.description, OrganisationalUnit.id, OrganisationalUnit.shortCode, OrganisationalUnit.version
  |FROM OrganisationalUnit
  """.trimMargin()) { cursor ->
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

  public fun insertInto(OrganisationalUnit: OrganisationalUnit): QueryResult<Long> {
    val result = driver.execute(335_231_791, """
        |INSERT INTO OrganisationalUnit (active, description, id, shortCode, version)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          // Bind indexes 0 to 4 must follow the column list active, description, id, shortCode,
          // version. A null version is bound as SQL NULL.
          bindLong(0, OrganisationalUnit.active)
          bindString(1, OrganisationalUnit.description)
          bindString(2, OrganisationalUnit.id)
          bindString(3, OrganisationalUnit.shortCode)
          bindLong(4, OrganisationalUnit.version)
        }
    notifyQueries(335_231_791) { emit ->
      emit("OrganisationalUnit")
    }
    return result
  }
}
