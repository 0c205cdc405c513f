package tables

import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * One row of findChildrenWithParentAttributeByDomainItemId: the child's DomainItem columns followed
 * by the linking relationship's parentAttributeDefinition and linkType.
 */
data class FindChildrenWithParentAttributeByDomainItemId(val user_id: String?,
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
                                                val parentAttributeDefinition: String?,
                                                val linkType: Long?
)
