/*
 * Applies the same read and write pattern to the four-column ArtifactType table. selectAll returns
 * a Query that watches "ArtifactType", and insertInto writes one row and then notifies that table
 * so watching queries re-run.
 */
package tables.artifacts

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
class ArtifactTypeQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    fun selectAll(): Query<ArtifactType> = selectAll { active, id, description, version ->
        ArtifactType(
            active,
            id,
            description,
            version,
        )
    }

    /**
     * active and id are read with !!, so a NULL in either one throws during mapping; description
     * and version may be null.
     */
    fun <T : Any> selectAll(mapper: (
        active: Long,
        id: Long,
        description: String?,
        version: Long?,
    ) -> T): Query<T> = Query(1197744873, arrayOf("ArtifactType"), driver, "ArtifactType.sq", "selectAll", """
    |SELECT ArtifactType.active, ArtifactType.id, ArtifactType.description, ArtifactType.version
    |FROM ArtifactType
    """.trimMargin()) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getString(2),
        cursor.getLong(3)
      )
    }

    /**
     * Bindings 0 to 3 match the column list and the parameter count of 4, so the order of fields
     * here must follow the INSERT text.
     */
    fun insertInto(ArtifactType: ArtifactType): QueryResult<Long> {
        val result = driver.execute(1097747797, """
        |INSERT INTO ArtifactType(active, id, description, version)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
            bindLong(0, ArtifactType.active)
            bindLong(1, ArtifactType.id)
            bindString(2, ArtifactType.description)
            bindLong(3, ArtifactType.version)
        }
        notifyQueries(1097747797) { emit ->
      emit("ArtifactType")
    }
        return result
    }
}
