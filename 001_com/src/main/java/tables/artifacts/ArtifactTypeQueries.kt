/*
 * Reads and inserts ArtifactType rows through a SqlDriver. Each read row goes to a caller-supplied
 * mapper or is built into ArtifactType. Inserts notify listeners on the ArtifactType table, so
 * live selectAll queries learn their results changed.
 */
package tables.artifacts

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class ArtifactTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    id: Long,
    description: String?,
    version: Long?,
  ) -> T): Query<T> = Query(1_197_744_873, arrayOf("ArtifactType"), driver, "ArtifactType.sq",
      "selectAll", """
  |SELECT *
  |FROM ArtifactType
  """.trimMargin()) {
      // Columns are read by position, so SELECT * must yield active, id, description, version in
      // that order. A NULL in active or id throws at !!.
      mapper(
    it.getLong(0)!!,
    it.getLong(1)!!,
    it.getString(2),
    it.getLong(3)
  )
  }

  public fun selectAll(): Query<ArtifactType> = selectAll { active, id, description, version ->
    ArtifactType(
      active,
      id,
      description,
      version
    )
  }

  public fun insertInto(ArtifactType: ArtifactType) {
    driver.execute(1_097_747_797, """
    |INSERT INTO ArtifactType(active, id, description, version)
    |VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
          bindLong(0, ArtifactType.active)
          bindLong(1, ArtifactType.id)
          bindString(2, ArtifactType.description)
          bindLong(3, ArtifactType.version)
        }
    // The emitted table name must match the one the selectAll query listens on, or its observers
    // are not told of the new row.
    notifyQueries(1_097_747_797) { emit ->
      emit("ArtifactType")
    }
  }
}
