/*
 * Reads and writes the link table that joins a module, stored as application_id, to domain item
 * classifications, with a sortOrder on each link. Reads return lazy Query objects. They give full
 * rows, either through a mapper or as Module_DomainItemClassification, or, for one module, just
 * the classification ids in sort order. Each of the three writes runs one statement and then
 * notifies "Module_DomainItemClassification". Every query here listens on that same name, so any
 * write tells the observers of any read to re-run.
 */
package tables.apps

import androidx.compose.runtime.internal.StabilityInferred

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 1)
public class Module_DomainItemClassificationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are mapped by position from SELECT *: index 0 is application_id, 1 is the
   * classification id and 2 is sortOrder. A NULL in any of them throws at the !!.
   */
  public fun <T : Any> selectAll(mapper: (
    application_id: String,
    domainitemclassification_id: String,
    sortOrder: Long,
  ) -> T): Query<T> = Query(1_503_474_342, arrayOf("Module_DomainItemClassification"), driver,
      "Module_DomainItemClassification.sq", "selectAll", """
  |SELECT *
  |FROM Module_DomainItemClassification
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectAll(): Query<Module_DomainItemClassification> = selectAll { application_id,
      domainitemclassification_id, sortOrder ->
    Module_DomainItemClassification(
      application_id,
      domainitemclassification_id,
      sortOrder
    )
  }

  /**
   * Filters only on the classification id. A classification linked to several modules yields one
   * row per module, and an unknown id yields an empty result.
   */
  public fun <T : Any> findModuleDomainItemClassificationById(classificationId: String,
      mapper: (
    application_id: String,
    domainitemclassification_id: String,
    sortOrder: Long,
  ) -> T): Query<T> = FindModuleDomainItemClassificationByIdQuery(classificationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun findModuleDomainItemClassificationById(classificationId: String):
      Query<Module_DomainItemClassification> = findModuleDomainItemClassificationById(classificationId) { application_id, domainitemclassification_id, sortOrder ->
    Module_DomainItemClassification(
      application_id,
      domainitemclassification_id,
      sortOrder
    )
  }

  /**
   * Returns only the ids. Rows with sortOrder 2 for "b" and 0 for "a" come back as ["a", "b"], and
   * rows with equal sortOrder values have no set order.
   */
  public fun findModuleClassificationsByModuleId(moduleId: String): Query<String> =
      FindModuleClassificationsByModuleIdQuery(moduleId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * If the row breaks a table constraint, the statement fails and the notification below is never
   * reached.
   */
  public fun insertInto(Module_DomainItemClassification: Module_DomainItemClassification) {
    driver.execute(1_985_426_744, """
        |INSERT INTO Module_DomainItemClassification (application_id, domainitemclassification_id, sortOrder)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, Module_DomainItemClassification.application_id)
          bindString(1, Module_DomainItemClassification.domainitemclassification_id)
          bindLong(2, Module_DomainItemClassification.sortOrder)
        }
    notifyQueries(1_985_426_744) { emit ->
      emit("Module_DomainItemClassification")
    }
  }

  /**
   * Unlike insertInto, a row that conflicts on a unique or primary key constraint, if the table
   * has one, replaces the existing row instead of failing.
   */
  public fun insertOrReplace(Module_DomainItemClassification: Module_DomainItemClassification) {
    driver.execute(-1_068_949_639, """
        |INSERT OR REPLACE INTO Module_DomainItemClassification (application_id, domainitemclassification_id, sortOrder)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, Module_DomainItemClassification.application_id)
          bindString(1, Module_DomainItemClassification.domainitemclassification_id)
          bindLong(2, Module_DomainItemClassification.sortOrder)
        }
    notifyQueries(-1_068_949_639) { emit ->
      emit("Module_DomainItemClassification")
    }
  }

  /**
   * Removes the classification's links to every module at once. If no row matches, nothing is
   * deleted, but listeners are still notified.
   */
  public fun deleteByClassificationId(classificationId: String) {
    driver.execute(-103_531_166, """
        |DELETE FROM Module_DomainItemClassification
        |WHERE domainitemclassification_id = ?
        """.trimMargin(), 1) {
          bindString(0, classificationId)
        }
    notifyQueries(-103_531_166) { emit ->
      emit("Module_DomainItemClassification")
    }
  }

  /**
   * Keeps the bound classificationId for each execution and watches the whole table, not only the
   * matching rows.
   */
  private inner class FindModuleDomainItemClassificationByIdQuery<out T : Any>(
    public val classificationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Module_DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Module_DomainItemClassification", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_639_910_227, """
    |SELECT * FROM Module_DomainItemClassification
    |WHERE domainitemclassification_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, classificationId)
    }

    override fun toString(): String =
        "Module_DomainItemClassification.sq:findModuleDomainItemClassificationById"
  }

  /**
   * Listens table-wide in the same way and binds moduleId to the application_id placeholder.
   */
  private inner class FindModuleClassificationsByModuleIdQuery<out T : Any>(
    public val moduleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Module_DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Module_DomainItemClassification", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-685_388_377, """
    |SELECT domainitemclassification_id FROM Module_DomainItemClassification
    |WHERE application_id = ? ORDER BY sortOrder
    """.trimMargin(), mapper, 1) {
      bindString(0, moduleId)
    }

    override fun toString(): String =
        "Module_DomainItemClassification.sq:findModuleClassificationsByModuleId"
  }
}
