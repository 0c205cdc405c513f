/*
 * Reads and deletes rows of the Audit table. selectAll maps each row either through a caller's
 * lambda or into Audit. The two delete methods remove the audit rows that point at one
 * referenceInternalId or at several of them. Each delete runs on the driver and then notifies the
 * "Audit" table, so queries listening on it, such as selectAll, run again.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class AuditQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * active, auditType and internalId are read with !!, so a NULL in any of them throws; the other
   * nine columns pass through as nullable.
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
    version: Long?
  ) -> T): Query<T> = Query(995364721, arrayOf("Audit"), driver, "Audit.sq", "selectAll",
      """
  |SELECT Audit.active, Audit.auditDate, Audit.auditMessage, Audit.auditType, Audit.description, Audit.id, Audit.internalId, Audit.referenceClass, Audit.referenceInternalId, Audit.source, Audit.userAccount, Audit.version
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
      description, id, internalId, referenceClass, referenceInternalId, source, userAccount,
      version ->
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

  public fun deleteByReferenceInternalId(referenceInternalId: Long?): QueryResult<Long> {
    // A null argument switches the operator to IS, because "= NULL" matches no row in SQL while
    // "IS ?" bound to null matches rows whose referenceInternalId is NULL; a null identifier means
    // no cached statement is reused, which fits SQL text that differs between the two forms.
    val result = driver.execute(null, """
    |DELETE FROM Audit
    |WHERE referenceInternalId ${ if (referenceInternalId == null) "IS" else "=" } ?
    """.trimMargin(), 1) {
      bindLong(0, referenceInternalId)
    }
    notifyQueries(179300621) { emit ->
      emit("Audit")
    }
    return result
  }

  public fun deleteByReferenceInternalIds(referenceInternalIds: Collection<Long>): QueryResult<Long> {
	// createArguments gives one placeholder per element inside parentheses, so three ids produce
	// an IN list of three question marks, and the same size is passed as the parameter count.
	val referenceInternalIdsIndexes = createArguments(count = referenceInternalIds.size)
    val result = driver.execute(null, """
    |DELETE FROM Audit
    |WHERE referenceInternalId IN $referenceInternalIdsIndexes
    """.trimMargin(), referenceInternalIds.size) {
		// Values are bound in the collection's iteration order, so the first element fills
		// placeholder 0.
		referenceInternalIds.forEachIndexed { index, referenceInternalIds_ -> bindLong(index, referenceInternalIds_) } 
	}
    notifyQueries(1263352070) { emit ->
      emit("Audit")
    }
    return result
  }
}
