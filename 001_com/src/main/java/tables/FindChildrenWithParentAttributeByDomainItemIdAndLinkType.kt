/*
 * Holds one flat record of a domain item's fields together with two extra nullable fields,
 * parentAttributeDefinition and linkType, in an immutable Kotlin data class with no logic of its
 * own. Most fields are plain strings, numbers and booleans. values_json is the only field typed
 * with a project class, ValuesJson. Whatever builds an instance must supply every constructor
 * argument, since none has a default value.
 */
package tables

import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Equality, hashCode, toString, copy and the component functions all cover all 38 constructor
 * properties, so two records differing only in linkType are unequal. Seven properties are
 * non-null: internalid, version, domainitemtype_id, domainitemstatus_id, is_new, status and
 * sync_status. Passing null for any of them from Java or reflection fails at construction, while
 * the other 31 accept null. requires_user_action is a nullable Boolean, so it can be true, false
 * or unknown.
 */
data class FindChildrenWithParentAttributeByDomainItemIdAndLinkType(val user_id: String?,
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
