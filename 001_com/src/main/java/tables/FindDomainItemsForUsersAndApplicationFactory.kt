package tables

import com.welvavex.data.repository.domainitem.ValuesJson

import kotlin.jvm.functions.FunctionN

/**
 * Turns 52 values into a FindDomainItemsForUsersAndApplication, which has the same parameter list
 * and types as the application-only variant. The typed invoke forwards every argument in order to
 * the result type's constructor. The FunctionN vararg invoke first requires exactly 52 entries. It
 * then casts each array slot to its declared type and calls the typed invoke. Nothing is cached or
 * shared, so either entry point can be used at any time.
 */
public object FindDomainItemsForUsersAndApplicationFactory :
    FunctionN<FindDomainItemsForUsersAndApplication> {
  /**
   * The argument count FunctionN callers see. It must equal both the 52 checked in the vararg
   * invoke and the number of typed parameters.
   */
  override val arity: Int
    get() = 52

  /**
   * Positions 0 to 35 carry the DomainItem-style columns, and 36 to 51 carry the counts and
   * address fields. addressText at 38 is the only non-null String among the extras. Order here
   * must match the constructor call below.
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
    relatedItemCounts: String?,
    assetCount: Long?,
    addressText: String,
    id: Long?,
    address1: String?,
    address2: String?,
    address3: String?,
    address4: String?,
    address5: String?,
    address6: String?,
    city: String?,
    county: String?,
    state: String?,
    postcode: String?,
    server_id_: String?,
    status_: String?,
  ): FindDomainItemsForUsersAndApplication = FindDomainItemsForUsersAndApplication(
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
    requires_user_action,
    relatedItemCounts,
    assetCount,
    addressText,
    id,
    address1,
    address2,
    address3,
    address4,
    address5,
    address6,
    city,
    county,
    state,
    postcode,
    server_id_,
    status_
  )

  public override operator fun invoke(vararg args: Any?): FindDomainItemsForUsersAndApplication {
    // Stops with IllegalArgumentException when the length differs from 52. For example, 51 entries
    // give "Expected 52 arguments" before any slot is read.
    require(args.size == 52) { "Expected 52 arguments" }
    // Slots 1 and 2 accept any Number, so a Short 4 becomes 4L. Slots 10, 12, 14, 18, 19, 37 and
    // 39 are cast directly to Long?, and an Int there throws ClassCastException. Nulls are
    // rejected in slots 5, 6, 22, 28, 34 and 38, which are non-null types.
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
      args[35] as Boolean?,
      args[36] as String?,
      args[37] as Long?,
      args[38] as String,
      args[39] as Long?,
      args[40] as String?,
      args[41] as String?,
      args[42] as String?,
      args[43] as String?,
      args[44] as String?,
      args[45] as String?,
      args[46] as String?,
      args[47] as String?,
      args[48] as String?,
      args[49] as String?,
      args[50] as String?,
      args[51] as String?
    )
  }
}
