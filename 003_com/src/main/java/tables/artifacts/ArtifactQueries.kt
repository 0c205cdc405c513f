/*
 * Reads and writes the Artifact table through a SQLDelight driver and maps each row onto the
 * thirteen-column Artifact type. selectAll returns a Query that watches the "Artifact" table.
 * insertInto writes one row and then notifies that table, so any selectAll query with a listener
 * attached is told to re-run. Column order is shared by the SELECT, the cursor indices, the mapper
 * parameters and the INSERT bindings, and all four must change together.
 */
package tables.artifacts

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
class ArtifactQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * This default overload passes the generic selectAll a mapper that builds an Artifact from the
     * columns in SELECT order.
     */
    fun selectAll(): Query<Artifact> =
        selectAll { active, description, external_, id, mobile, name, releaseVersion, size, status, type, url, version, wifi ->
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
                wifi,
            )
        }

    /**
     * Cursor index n reads the nth SELECT column. active, external and id are forced non-null with
     * !!, so a NULL in any of them throws while the row is mapped; the other columns pass through
     * as nullable values.
     */
    fun <T : Any> selectAll(mapper: (
        active: Long,
        description: String?,
        external: Long,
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
    ) -> T): Query<T> = Query(-967755261, arrayOf("Artifact"), driver, "Artifact.sq", "selectAll", """
    |SELECT Artifact.active, Artifact.description, Artifact.external, Artifact.id, Artifact.mobile, Artifact.name, Artifact.releaseVersion, Artifact.size, Artifact.status, Artifact.type, Artifact.url, Artifact.version, Artifact.wifi
    |FROM Artifact
    """.trimMargin()) { cursor ->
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
     * Bind indices 0 to 12 follow the column list and fill the 13 placeholders that the count
     * argument declares. The "Artifact" notification afterwards is what makes live Artifact
     * queries refresh.
     */
    fun insertInto(Artifact: Artifact): QueryResult<Long> {
        val result = driver.execute(-1608246917, """
        |INSERT INTO Artifact (active, description, external, id, mobile, name, releaseVersion, size, status, type, url, version, wifi)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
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
        notifyQueries(-1608246917) { emit ->
      emit("Artifact")
    }
        return result
    }
}
