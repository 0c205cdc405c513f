/*
 * Holds one row as the database layer reads it, and each field is nullable exactly where its
 * column allows null. values_json arrives already decoded into ValuesJson, while every other
 * column keeps its stored primitive type. As a data class, two rows are equal only when every
 * column matches, including version and sync_status.
 */
package tables

import app.cash.sqldelight.ColumnAdapter
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * One DomainItem row of the work database, in the column order of its table.
 */
public data class DomainItem(
  public val user_id: String?,
  public val internalid: Long,
  public val version: Long,
  public val geometry: String?,
  public val externalid: String?,
  public val domainitemtype_id: String,
  public val domainitemstatus_id: String,
  public val domainitempriority_id: String?,
  public val domainitemreason_id: String?,
  public val organisationalunit_id: String?,
  public val address_id: Long?,
  public val notes: String?,
  public val creationdate: Long?,
  public val createdbyuser_id: String?,
  public val lastupdated: Long?,
  public val lastupdatedbyuser_id: String?,
  public val assignedtouser_id: String?,
  public val extras: String?,
  public val projectedstartdate: Long?,
  public val projectedenddate: Long?,
  public val extensions: String?,
  public val server_id: String?,
  public val is_new: Boolean,
  public val values_json: ValuesJson?,
  public val displaytype: String?,
  public val displayname: String?,
  public val externaldomainitemurl: String?,
  public val externaldomainitemid: String?,
  public val status: String,
  public val relateditemtype: String?,
  public val relateditemid1: String?,
  public val relateditemid2: String?,
  public val subtenant: String?,
  public val guid: String?,
  public val sync_status: String,
  public val requires_user_action: Boolean?,
) {
  /**
   * Supplies the converter between ValuesJson and the String stored in values_json. That is the
   * only column here whose Kotlin type is not a plain primitive, so it is the adapter's only
   * member.
   */
  public class Adapter(
    public val values_jsonAdapter: ColumnAdapter<ValuesJson, String>,
  )
}
