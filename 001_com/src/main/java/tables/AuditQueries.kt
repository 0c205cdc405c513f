/*
 * Reads and deletes rows of the Audit table through a SqlDriver. The generic selectAll passes each
 * row's columns to a caller mapper, and the plain selectAll uses it to build Audit objects.
 * deleteByReferenceInternalId notifies Audit listeners so that these queries fetch again.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 1)
public class AuditQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so the mapper's argument order must match the table's column
   * order. active, auditType and internalId use !!, so they throw if the stored value is NULL.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    auditDate: Long?,
    auditMessage: String?,
    auditType: String,
    description: String?,
    id: Long?,
    internalId: Long,
    referenceClass: String?,
    referenceInternalId: Long?,
    source: String?,
    userAccount: String?,
    version: Long?,
  ) -> T): Query<T> = Query(995364721, arrayOf("Audit"), driver, "Audit.sq", "selectAll", """
  |SELECT *
  |FROM Audit
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)
    )
  }

  public fun selectAll(): Query<Audit> = selectAll { active, auditDate, auditMessage, auditType,
      description, id, internalId, referenceClass, referenceInternalId, source, userAccount, version ->
    Audit(
      active,
      auditDate,
      auditMessage,
      auditType,
      description,
      id,
      internalId,
      referenceClass,
      referenceInternalId,
      source,
      userAccount,
      version
    )
  }

  public fun deleteByReferenceInternalId(referenceInternalId: Long?) {
    // A null id switches the operator to IS, because = NULL matches no row in SQL. The SQL text
    // therefore varies between calls, so no statement identifier is passed.
    driver.execute(null, """
    |DELETE FROM Audit
    |WHERE referenceInternalId ${ if (referenceInternalId == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindLong(0, referenceInternalId)
    }
    notifyQueries(179300621) { emit ->
      emit("Audit")
    }
  }
}
