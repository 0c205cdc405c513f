/*
 * Reads and inserts Crew rows through a SQLDelight driver. selectAll listens on the table name
 * "Crew" and insertInto notifies that same name, so a live selectAll re-runs after each insert.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class CrewQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * The default mapper builds a Crew from the three columns in table order.
   */
  public fun selectAll(): Query<Crew> = selectAll { crewId, crewName, defaultStoreRoom ->
    Crew(
      crewId,
      crewName,
      defaultStoreRoom
    )
  }

  /**
   * Sql query for get all entity in Crew
   */
  public fun <T : Any> selectAll(mapper: (crewId: Long?, crewName: String?, defaultStoreRoom: String?) -> T): Query<T> = Query(-2070129558,
      arrayOf("Crew"), driver, "Crew.sq", "selectAll", "SELECT *\nFROM Crew") { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public fun insertInto(crew: Crew) {
    driver.execute(-1422111756, """INSERT INTO Crew( crewId ,  crewName, defaultStoreRoom)
    |VALUES (?, ?, ?)
  """.trimMargin(), 3) {
          // Bind indexes are zero-based and follow the placeholder order, and a null field binds
          // SQL NULL.
          bindLong(0, crew.crewId)
          bindString(1, crew.crewName)
          bindString(2, crew.defaultStoreRoom)
        }
    notifyQueries(-1422111756) { emit ->
      emit("Crew")
    }
  }
}
