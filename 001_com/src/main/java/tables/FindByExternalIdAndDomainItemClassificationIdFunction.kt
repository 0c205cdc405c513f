/*
 * Assembles a DomainItem from 36 untyped values by fixed position, casting each to its parameter's
 * type. Nothing is cached or shared between calls. Whichever code produces the values has to
 * supply them in exactly the order the slots are read here.
 */
package tables

import com.welvavex.data.repository.domainitem.ValuesJson
import kotlin.jvm.functions.FunctionN

/** Builds a [DomainItem] from the 36 column values of a query row. */
internal object FindByExternalIdAndDomainItemClassificationIdFunction : FunctionN<DomainItem> {
  /**
   * Equals the required argument count enforced in invoke and the number of slots read, indexes 0
   * through 35.
   */
  override val arity: Int
    get() = 36

  override operator fun invoke(vararg args: Any?): DomainItem {
    // A mismatched length is reported as IllegalArgumentException rather than as an
    // ArrayIndexOutOfBoundsException from a later slot.
    if (args.size != 36) throw IllegalArgumentException("Expected 36 arguments")
    // A slot whose value has the wrong type throws ClassCastException, for example an Int at slot
    // 10, which expects Long?. Slots 1 and 2 instead accept any Number and call toLong on it.
    return DomainItem(
      user_id = args[0] as String?,
      internalid = (args[1] as Number).toLong(),
      version = (args[2] as Number).toLong(),
      geometry = args[3] as String?,
      externalid = args[4] as String?,
      domainitemtype_id = args[5] as String,
      domainitemstatus_id = args[6] as String,
      domainitempriority_id = args[7] as String?,
      domainitemreason_id = args[8] as String?,
      organisationalunit_id = args[9] as String?,
      address_id = args[10] as Long?,
      notes = args[11] as String?,
      creationdate = args[12] as Long?,
      createdbyuser_id = args[13] as String?,
      lastupdated = args[14] as Long?,
      lastupdatedbyuser_id = args[15] as String?,
      assignedtouser_id = args[16] as String?,
      extras = args[17] as String?,
      projectedstartdate = args[18] as Long?,
      projectedenddate = args[19] as Long?,
      extensions = args[20] as String?,
      server_id = args[21] as String?,
      is_new = args[22] as Boolean,
      values_json = args[23] as ValuesJson?,
      displaytype = args[24] as String?,
      displayname = args[25] as String?,
      externaldomainitemurl = args[26] as String?,
      externaldomainitemid = args[27] as String?,
      status = args[28] as String,
      relateditemtype = args[29] as String?,
      relateditemid1 = args[30] as String?,
      relateditemid2 = args[31] as String?,
      subtenant = args[32] as String?,
      guid = args[33] as String?,
      sync_status = args[34] as String,
      requires_user_action = args[35] as Boolean?
    )
  }
}
