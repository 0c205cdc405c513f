/*
 * Wraps an SqlDriver to read and write rows of the Module_DomainItemClassification table, where
 * each row pairs an application_id with a domainitemclassification_id and a sortOrder. Reads
 * return Query objects: selectAll uses the library's generic Query, while the two filtered lookups
 * use private inner Query subclasses that bind their argument each time they run and listen on the
 * table name. Each write runs its statement through the driver and then calls notifyQueries with
 * the table name, so every Query listening on that table is told to re-run. The generic overloads
 * take a mapper lambda, and the plain overloads build Module_DomainItemClassification.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class Module_DomainItemClassificationQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index in SELECT order, and the !! asserts that each one is non-null, so a
   * NULL in any of the three columns throws when the row is mapped.
   */
  public fun <T : Any> selectAll(mapper: (
    application_id: String,
    domainitemclassification_id: String,
    sortOrder: Long,
  ) -> T): Query<T> = Query(1_503_474_342, arrayOf("Module_DomainItemClassification"), driver,
      "Module_DomainItemClassification.sq", "selectAll", """
  |SELECT Module_DomainItemClassification.application_id, Module_DomainItemClassification.domainitemclassification_id, Module_DomainItemClassification.sortOrder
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
   * The SQL and its binding live in FindModuleDomainItemClassificationByIdQuery. The filter
   * matches every row with that domainitemclassification_id, whatever its application_id, so
   * several rows can come back.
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
   * Returns only the classification id column, for rows whose application_id equals moduleId,
   * ordered by sortOrder. For example, rows (a,x,2), (a,y,1) and (b,z,0) with moduleId a give [y,
   * x].
   */
  public fun findModuleClassificationsByModuleId(moduleId: String): Query<String> =
      FindModuleClassificationsByModuleIdQuery(moduleId) { cursor ->
    cursor.getString(0)!!
  }

  public fun insertInto(Module_DomainItemClassification: Module_DomainItemClassification): QueryResult<Long> {
    val result = driver.execute(1_985_426_744,
        """
        |INSERT INTO Module_DomainItemClassification (application_id, domainitemclassification_id, sortOrder)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          // Bind indexes 0 to 2 follow the column order in the INSERT list, so reordering one
          // means reordering the other.
          bindString(0, Module_DomainItemClassification.application_id)
          bindString(1, Module_DomainItemClassification.domainitemclassification_id)
          bindLong(2, Module_DomainItemClassification.sortOrder)
        }
    // The same identifier as the statement is reused here, and emitting the table name wakes every
    // Query registered for Module_DomainItemClassification, including the inner query classes
    // below.
    notifyQueries(1_985_426_744) { emit ->
      emit("Module_DomainItemClassification")
    }
    return result
  }

  public fun insertOrReplace(Module_DomainItemClassification: Module_DomainItemClassification): QueryResult<Long> {
    // With OR REPLACE, SQLite deletes an existing row that conflicts on a unique or primary-key
    // constraint before inserting. Where the table's keys cause such a conflict, a repeat call
    // replaces the row instead of failing.
    val result = driver.execute(-1_068_949_639,
        """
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
    return result
  }

  /**
   * Only domainitemclassification_id is matched, so this removes the classification under every
   * application_id at once.
   */
  public fun deleteByClassificationId(classificationId: String): QueryResult<Long> {
    val result = driver.execute(-103_531_166, """
        |DELETE FROM Module_DomainItemClassification
        |WHERE domainitemclassification_id = ?
        """.trimMargin(), 1) {
          bindString(0, classificationId)
        }
    notifyQueries(-103_531_166) { emit ->
      emit("Module_DomainItemClassification")
    }
    return result
  }

  private inner class FindModuleDomainItemClassificationByIdQuery<out T : Any>(
    public val classificationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners attach by table name, so any write that notifies this table re-runs the lookup,
     * even when it did not touch classificationId.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Module_DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Module_DomainItemClassification", listener = listener)
    }

    /**
     * Each run binds the stored classificationId to the single placeholder, so re-executing after
     * a notification reuses the same argument.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_639_910_227,
        """SELECT Module_DomainItemClassification.application_id, Module_DomainItemClassification.domainitemclassification_id, Module_DomainItemClassification.sortOrder FROM Module_DomainItemClassification
    |WHERE domainitemclassification_id = ?""".trimMargin(), mapper, 1) {
          bindString(0, classificationId)
        }

    override fun toString(): String = "Module_DomainItemClassification.sq:findModuleDomainItemClassificationById"
  }

  private inner class FindModuleClassificationsByModuleIdQuery<out T : Any>(
    public val moduleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Module_DomainItemClassification", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Module_DomainItemClassification", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-685_388_377,
        """SELECT domainitemclassification_id FROM Module_DomainItemClassification
    |WHERE application_id = ? ORDER BY sortOrder""".trimMargin(), mapper, 1) {
          // moduleId is bound against the application_id column.
          bindString(0, moduleId)
        }

    override fun toString(): String = "Module_DomainItemClassification.sq:findModuleClassificationsByModuleId"
  }
}
