// Stands in for the maker's scripting bridge contract (com.welvavex.kmp.scripting): the calls a
// form script makes into the program (ScriptCallbackInterface, which the program implements) and
// the JSON reply of a REST request made for a script.
package com.welvavex.kmp.scripting

import kotlinx.serialization.Serializable

@Serializable
data class ScriptRestResponse(val status: Int, val body: String)

interface ScriptCallbackInterface {
    fun getNamespace(): String
    fun log(message: String)
    fun getChildren(domainItemId: Long, includeUnsaved: Boolean, summary: Boolean, attributeDefinitionId: Long?): String?
    fun getDomainItem(domainItemId: Long): String?
    fun getParentDomainItems(domainItemId: Long, summary: Boolean): String?
    fun getFormData(formType: String, formId: String): String?
    fun executeRestRequest(url: String, headers: String, body: String, method: String): String?
    fun getToken(): String?
    fun getGlobalParameter(key: String): String?
    fun getLinkedDomainItemsForDomainItem(key: Long): String
    fun getChildDomainItemsForDomainItem(key: Long): String
    fun project(geometry: String, outSRID: Int): String?
    fun getFeatureDetail(featureUrl: String): String?
    fun getReplicaItem(replicaItemUrl: String): String?
    fun getUser(id: Long): String?
    fun findReplicaItems(replicaItemQueryUrl: String, exact: Boolean): String?
    fun cachePut(key: String, value: String)
    fun cacheGet(key: String): String?
    fun cacheRemove(key: String): String?
    fun triggerSync(taskSetName: String, foreground: Boolean): String?
    fun sleep(millis: Long)
    fun getLastSyncDateMillis(): Long
}
