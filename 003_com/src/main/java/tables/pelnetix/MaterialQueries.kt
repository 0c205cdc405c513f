/*
 * Reads and writes the Material table through a SqlDriver. findByMaterialSid returns a Query whose
 * SQL runs only when executed, and it passes columns 0 to 3 to the caller's mapper. insertInto
 * runs a parameterised INSERT and then notifies the "Material" table, so listeners on queries
 * built here learn that their results changed.
 */
package tables.pelnetix

import androidx.compose.runtime.internal.StabilityInferred

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
class MaterialQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * The order of columns in the SELECT sets the order of the mapper's arguments; a null
     * materialSid matches rows whose key is null.
     */
    public fun <T : Any> findByMaterialSid(materialSid: Long?, mapper: (
            materialSid: Long?,
            materialUid: String?,
            description: String?,
            splittable: Boolean?
    ) -> T): Query<T> = FindByMaterialSidQuery(materialSid) { cursor ->
        mapper(
            cursor.getLong(0),
            cursor.getString(1),
            cursor.getString(2),
            cursor.getBoolean(3)
        )
    }

    /**
     * Maps each row straight into a Material, keeping the columns in the same order.
     */
    public fun findByMaterialSid(materialSid: Long?): Query<Material> = findByMaterialSid(materialSid) { materialSid_, materialUid, description, splittable ->
        Material(
            materialSid_,
            materialUid,
            description,
            splittable
      )
    }

    /**
     * Binds all four fields by position; a failing execute throws before notifyQueries runs, so no
     * listener is told.
     */
    public fun insertInto(Material: Material): QueryResult<Long> {
      val result = driver.execute(-1958293702, """
          |INSERT INTO Material( materialSid ,  materialUid, description, splittable)
          |VALUES (?, ?, ?, ?)
          """.trimMargin(), 4) {
            bindLong(0, Material.materialSid)
            bindString(1, Material.materialUid)
            bindString(2, Material.description)
            bindBoolean(3, Material.splittable)
          }
      // Emitting "Material" reaches every listener that FindByMaterialSidQuery.addListener
      // registered.
      notifyQueries(-1958293702) { emit ->
        emit("Material")
      }
      return result
    }

    /**
     * Keeps the key so that each run can choose between IS and =; the SQL text depends on that
     * choice, so the query passes a null identifier.
     */
    private inner class FindByMaterialSidQuery<out T : Any>(
        public val materialSid: Long?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listeners are registered by table name, so any change to Material reaches them, not only
         * changes to this key.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("Material", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("Material", listener = listener)
        }

        // A null key has to be compared with IS, since "= NULL" never matches
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(null, """SELECT Material.materialSid, Material.materialUid, Material.description, Material.splittable FROM Material WHERE materialSid ${ if (materialSid == null) "IS" else "="
          } ?""", mapper, 1) {
            bindLong(0, materialSid)
        }

        override fun toString(): String = "Material.sq:findByMaterialSid"
    }
}
