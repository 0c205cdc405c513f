/*
 * Reads and writes the Material table through an SqlDriver. findByMaterialSid returns a Query that
 * runs only when executed, handing cursor columns 0–3 to a caller mapper, or to a Material by
 * default. insertInto binds a Material's fields in column order, then notifies listeners on
 * "Material" so that registered find queries can re-run.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class MaterialQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so this relies on SELECT * returning materialSid, materialUid,
   * description and splittable in that order.
   */
  public fun <T : Any> findByMaterialSid(materialSid: Long?, mapper: (
    materialSid: Long?,
    materialUid: String?,
    description: String?,
    splittable: Boolean?,
  ) -> T): Query<T> = FindByMaterialSidQuery(materialSid) { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getBoolean(3)
    )
  }

  public fun findByMaterialSid(materialSid: Long?): Query<Material> = findByMaterialSid(materialSid) { materialSid_, materialUid, description, splittable ->
    Material(
      materialSid_,
      materialUid,
      description,
      splittable
    )
  }

  public fun insertInto(Material: Material) {
    // The same identifier is passed to notifyQueries below.
    driver.execute(-1958293702, """
        |INSERT INTO Material( materialSid ,  materialUid, description, splittable)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(0, Material.materialSid)
          bindString(1, Material.materialUid)
          bindString(2, Material.description)
          bindBoolean(3, Material.splittable)
        }
    // Runs after the insert, so re-running listeners see the new row.
    notifyQueries(-1958293702) { emit ->
      emit("Material")
    }
  }

  private inner class FindByMaterialSidQuery<out T : Any>(
    public val materialSid: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, matching the "Material" that insertInto emits.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Material", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Material", listener = listener)
    }

    // A null id has to be matched with IS, since "= NULL" never matches in SQL
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """SELECT * FROM Material WHERE materialSid ${ if (materialSid == null) "IS" else "=" } ?""", mapper, 1) {
          bindLong(0, materialSid)
        }

    override fun toString(): String = "Material.sq:findByMaterialSid"
  }
}
