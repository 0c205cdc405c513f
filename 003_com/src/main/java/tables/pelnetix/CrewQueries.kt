/*
 * Reads and writes rows of the Crew table through a SqlDriver: selectAll builds a Query that maps
 * each row's three columns through a caller mapper, and insertInto binds a Crew's fields into an
 * INSERT, then notifies the Crew table name so Queries registered on it, such as selectAll's, are
 * told the data changed.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class CrewQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    crewId: Long?,
    crewName: String?,
    defaultStoreRoom: String?,
  ) -> T): Query<T> = Query(-2070129558, arrayOf("Crew"), driver, "Crew.sq", "selectAll",
      "SELECT Crew.crewId, Crew.crewName, Crew.defaultStoreRoom\nFROM Crew") { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public fun selectAll(): Query<Crew> = selectAll { crewId, crewName, defaultStoreRoom ->
    Crew(
      crewId,
      crewName,
      defaultStoreRoom
    )
  }

  public fun insertInto(Crew: Crew): QueryResult<Long> {
    val result = driver.execute(-1422111756, """
        |INSERT INTO Crew( crewId ,  crewName, defaultStoreRoom)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
      bindLong(0, Crew.crewId)
      bindString(1, Crew.crewName)
      bindString(2, Crew.defaultStoreRoom)
    }
    // Notification comes after execute has returned, so listeners that re-read see the inserted
    // row.
    notifyQueries(-1422111756) { emit ->
      emit("Crew")
    }
    return result
  }
}
