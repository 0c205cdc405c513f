/*
 * Runs SQL on the CWModule table through a SqlDriver. Each select has two overloads: a generic one
 * that takes a row mapper, and a no-argument one that builds a row class. The insert writes one
 * row and then notifies listeners on "CWModule", so both selects re-run.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class CWModuleQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so the mapper gets whatever order SELECT * returns from
   * CWModule.
   */
  public fun <T : Any> selectAll(mapper: (
    cwModule: String?,
    cwModuleName: String?,
  ) -> T): Query<T> = Query(-1_634_952_629, arrayOf("CWModule"), driver, "CWModule.sq", "selectAll",
      "SELECT *\nFROM CWModule") { cursor: SqlCursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1)
    )
  }

  public fun selectAll(): Query<CWModule> = selectAll { cwModule, cwModuleName ->
    CWModule(
      cwModule,
      cwModuleName
    )
  }

  /**
   * The LEFT JOIN keeps modules without entities, and COUNT skips null codes, so such a module
   * gets childCounts 0, which makes getLong(2)!! non-null; three matching entities give 3.
   */
  public fun <T : Any> findAllWithCWEnityCount(mapper: (
    cwModule: String?,
    cwModuleName: String?,
    childCounts: Long,
  ) -> T): Query<T> = Query(1_759_607_314, arrayOf("CWModule", "CWEntity"), driver, "CWModule.sq", "findAllWithCWEnityCount", """
      |SELECT
      |    cm.*,
      |    COALESCE(COUNT(ce.code), 0) AS childCounts
      |FROM
      |    CWModule cm
      |LEFT JOIN CWEntity ce ON
      |    cm.cwModule = ce.module
      |GROUP BY
      |    cm.cwModule
      |ORDER BY
      |	cm.cwModuleName
      """.trimMargin()) { cursor: SqlCursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getLong(2)!!
    )
  }

  public fun findAllWithCWEnityCount(): Query<FindAllWithCWEnityCount> =
      findAllWithCWEnityCount { cwModule, cwModuleName, childCounts ->
    FindAllWithCWEnityCount(
      cwModule,
      cwModuleName,
      childCounts
    )
  }

  /**
   * Both values are bound in column order.
   */
  public fun insert(CWModule: CWModule) {
    driver.execute(1_760_016_691, "INSERT INTO CWModule (cwModule, cwModuleName) VALUES (?, ?)", 2) {
          bindString(0, CWModule.cwModule)
          bindString(1, CWModule.cwModuleName)
        }
    notifyQueries(1_760_016_691) { emit ->
      emit("CWModule")
    }
  }
}
