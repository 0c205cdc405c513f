/*
 * Reads, inserts and deletes rows of the DomainItemStatus_Group link table through SQLDelight.
 * Each read comes in two forms: a generic one that takes a mapper over the two string columns, and
 * a no-argument one that builds DomainItemStatus_Group objects. Each write runs its statement
 * through the driver and then notifies listeners of the table, so live Query objects from the
 * reads can re-run.
 */
package tables.workflow

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class DomainItemStatus_GroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (domainitemstatus_id: String, group_id: String) -> T): Query<T> =
      Query(-1_625_531_940, arrayOf("DomainItemStatus_Group"), driver, "DomainItemStatus_Group.sq", "selectAll",
      "SELECT *\nFROM DomainItemStatus_Group") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<DomainItemStatus_Group> = selectAll { domainitemstatus_id, group_id ->
    DomainItemStatus_Group(
      domainitemstatus_id,
      group_id
    )
  }

  /**
   * The WHERE filter is written into the SQL text, so the method takes no argument and returns
   * only the rows that filter matches.
   */
  public fun <T : Any> getGroupDomainItemTypesByFieldReleventId(mapper: (domainitemstatus_id:
      String, group_id: String) -> T): Query<T> = Query(-149_427_089,
      arrayOf("DomainItemStatus_Group"), driver, "DomainItemStatus_Group.sq",
      "getGroupDomainItemTypesByFieldReleventId", "SELECT *\nFROM DomainItemStatus_Group\nWHERE group_id = 2"
      ) { cursor ->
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

  public fun insertInto(DomainItemStatus_Group: DomainItemStatus_Group) {
    driver.execute(-524_487_486,
        """INSERT INTO DomainItemStatus_Group (domainitemstatus_id, group_id)
      |VALUES (?, ?)""".trimMargin(), 2) {
          bindString(0, DomainItemStatus_Group.domainitemstatus_id)
          bindString(1, DomainItemStatus_Group.group_id)
        }
    notifyQueries(-524_487_486) { emit ->
      emit("DomainItemStatus_Group")
    }
  }

  /**
   * Removes every link row for the given status id. An id with no links deletes nothing and still
   * notifies listeners.
   */
  public fun deleteByDomainItemStatusId(domainitemstatus_id: String) {
    driver.execute(152_061_135,
        """DELETE FROM DomainItemStatus_Group
      |WHERE domainitemstatus_id = ?""".trimMargin(), 1) {
          bindString(0, domainitemstatus_id)
        }
    notifyQueries(152_061_135) { emit ->
      emit("DomainItemStatus_Group")
    }
  }
}
