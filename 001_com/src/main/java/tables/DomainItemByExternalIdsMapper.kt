/*
 * Assembles a DomainItem from 36 values, either passed by name to the typed invoke or passed as
 * one Any? array to the vararg invoke. The vararg form exists because Kotlin's FunctionN interface
 * is the only function type for arities above 22. It checks the element count, casts each element
 * by its index and forwards the results to the typed invoke, which copies each value into the
 * DomainItem constructor field of the same name. The arity value, the size check and the parameter
 * order must match exactly.
 */
package tables

import com.welvavex.data.repository.domainitem.ValuesJson

import kotlin.jvm.functions.FunctionN

/**
 * Has no mutable state, so this single object can serve every call.
 */
object DomainItemByExternalIdsMapper : FunctionN<DomainItem> {
  /**
   * Changing this parameter list shifts the indices the vararg invoke reads, so the two methods
   * must always be edited together.
   */
  operator fun invoke(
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
  ): DomainItem =
    DomainItem(
      user_id = user_id,
      internalid = internalid,
      version = version,
      geometry = geometry,
      externalid = externalid,
      domainitemtype_id = domainitemtype_id,
      domainitemstatus_id = domainitemstatus_id,
      domainitempriority_id = domainitempriority_id,
      domainitemreason_id = domainitemreason_id,
      organisationalunit_id = organisationalunit_id,
      address_id = address_id,
      notes = notes,
      creationdate = creationdate,
      createdbyuser_id = createdbyuser_id,
      lastupdated = lastupdated,
      lastupdatedbyuser_id = lastupdatedbyuser_id,
      assignedtouser_id = assignedtouser_id,
      extras = extras,
      projectedstartdate = projectedstartdate,
      projectedenddate = projectedenddate,
      extensions = extensions,
      server_id = server_id,
      is_new = is_new,
      values_json = values_json,
      displaytype = displaytype,
      displayname = displayname,
      externaldomainitemurl = externaldomainitemurl,
      externaldomainitemid = externaldomainitemid,
      status = status,
      relateditemtype = relateditemtype,
      relateditemid1 = relateditemid1,
      relateditemid2 = relateditemid2,
      subtenant = subtenant,
      guid = guid,
      sync_status = sync_status,
      requires_user_action = requires_user_action,
    )

  /**
   * Must equal the count required by the vararg invoke, currently 36.
   */
  override val arity: Int
    get() = 36

  /**
   * This is the FunctionN entry point, and it only succeeds when the array follows the typed
   * parameter order element for element.
   */
  override operator fun invoke(
    vararg args: Any?
  ): DomainItem {
    // The check runs before any cast, so an array of the wrong length, such as 38 elements, throws
    // IllegalArgumentException rather than being partly read.
    if(args.size != 36) throw IllegalArgumentException("Expected 36 arguments")
    // Indices 1 and 2 convert any Number through toLong, so Int 42 becomes 42L. Other Long? slots
    // like creationdate at 12 need a real Long or null. The non-nullable slots 5, 6, 22, 28 and 34
    // fail when they hold null.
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
    )
  }
}
