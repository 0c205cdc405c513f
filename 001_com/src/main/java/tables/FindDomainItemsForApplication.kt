/*
 * Holds one flat, immutable row that places an item's own columns, a parsed ValuesJson value,
 * counts and address columns side by side. As a data class, it compares, hashes and copies by
 * every listed field, so two rows are equal only when all columns match.
 */
package tables

import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Only internalid, version, the type and status ids, is_new, status, sync_status and addressText
 * are non-null and must be supplied. server_id_ and status_ need their trailing underscores
 * because server_id and status are already declared above.
 */
data class FindDomainItemsForApplication(
    val user_id: String?,
    val internalid: Long,
    val version: Long,
    val geometry: String?,
    val externalid: String?,
    val domainitemtype_id: String,
    val domainitemstatus_id: String,
    val domainitempriority_id: String?,
    val domainitemreason_id: String?,
    val organisationalunit_id: String?,
    val address_id: Long?,
    val notes: String?,
    val creationdate: Long?,
    val createdbyuser_id: String?,
    val lastupdated: Long?,
    val lastupdatedbyuser_id: String?,
    val assignedtouser_id: String?,
    val extras: String?,
    val projectedstartdate: Long?,
    val projectedenddate: Long?,
    val extensions: String?,
    val server_id: String?,
    val is_new: Boolean,
    val values_json: ValuesJson?,
    val displaytype: String?,
    val displayname: String?,
    val externaldomainitemurl: String?,
    val externaldomainitemid: String?,
    val status: String,
    val relateditemtype: String?,
    val relateditemid1: String?,
    val relateditemid2: String?,
    val subtenant: String?,
    val guid: String?,
    val sync_status: String,
    val requires_user_action: Boolean?,
    val relatedItemCounts: String?,
    val assetCount: Long?,
    val addressText: String,
    val id: Long?,
    val address1: String?,
    val address2: String?,
    val address3: String?,
    val address4: String?,
    val address5: String?,
    val address6: String?,
    val city: String?,
    val county: String?,
    val state: String?,
    val postcode: String?,
    val server_id_: String?,
    val status_: String?
)
