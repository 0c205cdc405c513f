/*
 * Reads and inserts rows of the Artifact table through a SqlDriver. Both selectAll overloads share
 * one Query whose mapper reads the 13 columns by position; the no-argument one builds Artifact
 * objects. insertInto binds all 13 fields to a prepared insert, then notifies listeners on the
 * Artifact table.
 */
package tables.artifacts

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class ArtifactQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Positions 0–12 assume SELECT * returns columns in the table's declared order, matching these
   * parameters; only active, external_ and id use !!, so a NULL in one of them throws.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    description: String?,
    external_: Long,
    id: Long,
    mobile: String?,
    name: String?,
    releaseVersion: String?,
    size: Long?,
    status: String?,
    type: Long?,
    url: String?,
    version: Long?,
    wifi: String?,
  ) -> T): Query<T>  = Query(-967_755_261, arrayOf("Artifact"), driver, "Artifact.sq",
                             "selectAll", "SELECT *\nFROM Artifact") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getString(12)
    )
  }

  /**
   * Arguments pass straight through to the Artifact constructor in the same order.
   */
  public fun selectAll(): Query<Artifact> = selectAll { active, description, external_, id, mobile,
      name, releaseVersion, size, status, type, url, version, wifi ->
    Artifact(
      active,
      description,
      external_,
      id,
      mobile,
      name,
      releaseVersion,
      size,
      status,
      type,
      url,
      version,
      wifi
    )
  }

  public fun insertInto(Artifact: Artifact) {
    // The SQL column is named external; the property external_ supplies its value at index 2.
    driver.execute(-1_608_246_917,
        """INSERT INTO Artifact (active, description, external, id, mobile, name, releaseVersion, size, status, type, url, version, wifi)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 13) {
      // Bind indexes are zero-based, one per placeholder; nullable fields such as size or wifi
      // bind SQL NULL when null.
      bindLong(0, Artifact.active)
      bindString(1, Artifact.description)
      bindLong(2, Artifact.external_)
      bindLong(3, Artifact.id)
      bindString(4, Artifact.mobile)
      bindString(5, Artifact.name)
      bindString(6, Artifact.releaseVersion)
      bindLong(7, Artifact.size)
      bindString(8, Artifact.status)
      bindLong(9, Artifact.type)
      bindString(10, Artifact.url)
      bindLong(11, Artifact.version)
      bindString(12, Artifact.wifi)
    }
    // Uses the execute key; emitting Artifact tells listeners of queries on that table, like
    // selectAll, to re-run.
    notifyQueries(-1_608_246_917) { emit ->
      emit("Artifact")
    }
  }
}
