/*
 * Builds a DomainItem from 36 column values, either through a typed call or through a FunctionN
 * call that takes an untyped argument array. The vararg invoke checks the array length and casts
 * each slot by index to the type the typed invoke expects. It then forwards to the typed invoke,
 * which passes every value by position to the DomainItem constructor. The object holds no state,
 * so calls need no particular order.
 */
package tables

import com.welvavex.data.repository.domainitem.ValuesJson

import kotlin.jvm.functions.FunctionN

public object FindChildrenByDomainItemIdAndAttributeDefinitionIdFactory : FunctionN<DomainItem> {
  /**
   * Must match both the size checked in the vararg invoke and the number of typed parameters. All
   * three are 36 here, and changing one alone breaks the array path.
   */
  override val arity: Int
    get() = 36

  /**
   * Passes its arguments straight through in declaration order, so this list must stay aligned
   * with DomainItem's constructor by position, not by name. No checks are made beyond the
   * nullability of each parameter type.
   */
  public operator fun invoke(
    user_id: String?,
    internalid: Long,
    version: Long,
    geometry: String?,
    externalid: String?,
    domainitemtype_id: String,
    domainitemstatus_id: String,
    domainitempriority_id: String?,
    domainitemreason_id: String?,
    organisationalunit_id: String?,
    address_id: Long?,
    notes: String?,
    creationdate: Long?,
    createdbyuser_id: String?,
    lastupdated: Long?,
    lastupdatedbyuser_id: String?,
    assignedtouser_id: String?,
    extras: String?,
    projectedstartdate: Long?,
    projectedenddate: Long?,
    extensions: String?,
    server_id: String?,
    is_new: Boolean,
    values_json: ValuesJson?,
    displaytype: String?,
    displayname: String?,
    externaldomainitemurl: String?,
    externaldomainitemid: String?,
    status: String,
    relateditemtype: String?,
    relateditemid1: String?,
    relateditemid2: String?,
    subtenant: String?,
    guid: String?,
    sync_status: String,
    requires_user_action: Boolean?,
  ): DomainItem = DomainItem(
    user_id,
    internalid,
    version,
    geometry,
    externalid,
    domainitemtype_id,
    domainitemstatus_id,
    domainitempriority_id,
    domainitemreason_id,
    organisationalunit_id,
    address_id,
    notes,
    creationdate,
    createdbyuser_id,
    lastupdated,
    lastupdatedbyuser_id,
    assignedtouser_id,
    extras,
    projectedstartdate,
    projectedenddate,
    extensions,
    server_id,
    is_new,
    values_json,
    displaytype,
    displayname,
    externaldomainitemurl,
    externaldomainitemid,
    status,
    relateditemtype,
    relateditemid1,
    relateditemid2,
    subtenant,
    guid,
    sync_status,
    requires_user_action
  )

  public override operator fun invoke(vararg args: Any?): DomainItem {
    // A wrong count fails here with IllegalArgumentException before any cast runs. For example, 35
    // values give the message "Expected 36 arguments".
    require(args.size == 36) { "Expected 36 arguments" }
    // Slots 1 and 2 are widened through Number, so an Int 7 becomes 7L. The other Long slots (10,
    // 12, 14, 18, 19) are cast directly, and an Int there throws ClassCastException. A null in a
    // non-null slot (5, 6, 22, 28, 34) also makes its cast fail.
    return invoke(
      args[0] as String?,
      (args[1] as Number).toLong(),
      (args[2] as Number).toLong(),
      args[3] as String?,
      args[4] as String?,
      args[5] as String,
      args[6] as String,
      args[7] as String?,
      args[8] as String?,
      args[9] as String?,
      args[10] as Long?,
      args[11] as String?,
      args[12] as Long?,
      args[13] as String?,
      args[14] as Long?,
      args[15] as String?,
      args[16] as String?,
      args[17] as String?,
      args[18] as Long?,
      args[19] as Long?,
      args[20] as String?,
      args[21] as String?,
      args[22] as Boolean,
      args[23] as ValuesJson?,
      args[24] as String?,
      args[25] as String?,
      args[26] as String?,
      args[27] as String?,
      args[28] as String,
      args[29] as String?,
      args[30] as String?,
      args[31] as String?,
      args[32] as String?,
      args[33] as String?,
      args[34] as String,
      args[35] as Boolean?
    )
  }
}
