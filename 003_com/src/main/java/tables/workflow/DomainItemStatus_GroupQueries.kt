/*
 * Reads and writes DomainItemStatus_Group, a table that pairs a DomainItemStatus id with a group
 * id, through the injected SqlDriver. Reads return Query objects registered on that table, either
 * through a caller mapper or as DomainItemStatus_Group objects. The insert and the delete call
 * notifyQueries afterwards so those queries are refreshed.
 */
package tables.workflow

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class DomainItemStatus_GroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (domainitemstatus_id: String, group_id: String) -> T):
      Query<T> = Query(-1625531940, arrayOf("DomainItemStatus_Group"), driver,
      "DomainItemStatus_Group.sq", "selectAll", """
  |SELECT DomainItemStatus_Group.domainitemstatus_id, DomainItemStatus_Group.group_id
  |FROM DomainItemStatus_Group
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<DomainItemStatus_Group> = selectAll { domainitemstatus_id, group_id
    ->
    DomainItemStatus_Group(
      domainitemstatus_id,
      group_id
    )
  }

  /**
   * Takes no argument because the filter is fixed in the SQL, so it returns only the rows whose
   * group_id equals 2; as in selectAll, a NULL column makes the !! throw.
   */
  public fun <T : Any> getGroupDomainItemTypesByFieldReleventId(mapper: (
    domainitemstatus_id: String,
    group_id: String,
  ) -> T): Query<T> = Query(-149427089, arrayOf("DomainItemStatus_Group"), driver,
      "DomainItemStatus_Group.sq", "getGroupDomainItemTypesByFieldReleventId", """
  |SELECT DomainItemStatus_Group.domainitemstatus_id, DomainItemStatus_Group.group_id
  |FROM DomainItemStatus_Group
  |WHERE group_id = 2
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getGroupDomainItemTypesByFieldReleventId(): Query<DomainItemStatus_Group> =
      getGroupDomainItemTypesByFieldReleventId { domainitemstatus_id, group_id ->
    DomainItemStatus_Group(
      domainitemstatus_id,
      group_id
    )
  }

  /**
   * Both columns are bound as strings in declaration order, and listeners on
   * DomainItemStatus_Group are notified before the driver's result is returned.
   */
  public fun insertInto(DomainItemStatus_Group: DomainItemStatus_Group): QueryResult<Long> {
    val result = driver.execute(-524487486,
        """INSERT INTO DomainItemStatus_Group (domainitemstatus_id, group_id)
        |VALUES (?, ?)""".trimMargin(), 2) {
          bindString(0, DomainItemStatus_Group.domainitemstatus_id)
          bindString(1, DomainItemStatus_Group.group_id)
        }
    notifyQueries(-524487486) { emit ->
      emit("DomainItemStatus_Group")
    }
    return result
  }

  /**
   * Removes every group link for one status id in a single statement; an id with no links deletes
   * nothing but still notifies listeners.
   */
  public fun deleteByDomainItemStatusId(domainitemstatus_id: String): QueryResult<Long> {
    val result = driver.execute(152061135, """
        |DELETE FROM DomainItemStatus_Group
        |WHERE domainitemstatus_id = ?
        """.trimMargin(), 1) {
          bindString(0, domainitemstatus_id)
        }
    notifyQueries(152061135) { emit ->
      emit("DomainItemStatus_Group")
    }
    return result
  }
}
