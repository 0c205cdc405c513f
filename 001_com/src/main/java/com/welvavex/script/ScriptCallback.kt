/*
 * Lets a script engine call back into the app, with every answer returned as a JSON string or
 * null. Domain item lookups read the local work database through `workDatabase`, turn rows into
 * domain item data and encode them with `json` or `Json`. `executeRestRequest` and `getToken` wrap
 * suspend calls in `runBlocking`, so the calling thread waits until they finish. Linked and child
 * lookups share one shape: query by link type, group by parent attribute, rename each group to its
 * attribute column name, and drop GeoServices and form links.
 */
package com.welvavex.script

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.data.repository.domainitem.toDomainItemData
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.FORMS_RELATED_ITEM_TYPE
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.TokenHelperInterface
import com.welvavex.kmp.scripting.ScriptCallbackInterface
import com.welvavex.kmp.scripting.ScriptRestResponse
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.work.WorkDatabase
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import unnamed.platformHttpClient

class ScriptCallback (
    val tokenHelper:TokenHelperInterface,
    val configCache:ConfigCacheInterface
): ScriptCallbackInterface, DbClient {
    /**
     * Supplied by the `injectDB` delegate, and every database-backed method reads through it.
     */
    val workDatabase:WorkDatabase by injectDB()

    override val namespace:String
        get() = "UnityClient"

    override fun log(message:String)
    {
        info("Javascript: $message")
    }


    override fun getChildren(
        domainItemId:Long,
        includeUnsaved:Boolean,
        summary:Boolean,
        attributeDefinitionId:Long?
    ):String?
    {
        return null
    }

    val LOG_PREFIX: String = "ScriptCallback:"
    override fun getDomainItem(domainItemId:Long):String?
    {
        // A missing row makes `domainItem` null, so the method returns null rather than an empty
        // JSON object.
        info(LOG_PREFIX, "getDomainItem-$domainItemId")
        val dbDomainItem = DatabaseUtil.safeExecuteAsOneOrNull(workDatabase.domainItemQueries.findByInternalId(domainItemId))
        val domainItem = dbDomainItem?.toDomainItemData()

        if (domainItem != null) {
            return json.encodeToString(domainItem)
        }

        return null
    }

    override fun getParentDomainItems(domainItemId: Long, summary: Boolean): String? {
        info(LOG_PREFIX, "getParentDomainItems-$domainItemId")
        // This takes two steps: the relationship table gives the parent ids for the child, and
        // those ids are then loaded as full items.
        val parentDomainItems = workDatabase.domainItemRelationshipQueries
            .findParentDomainItemByChild(domainItemId).executeAsList()
        val dbDomainItems = workDatabase.domainItemQueries
            .findByInternalIds(parentDomainItems).executeAsList()
        val domainItems = dbDomainItems.map { it.toDomainItemData() }
        // No parents gives null, never an empty JSON array.
        if (domainItems.isNotEmpty()) {
            return json.encodeToString(domainItems)
        }
        return null
    }

    override fun getFormData(
        formType: String,
        formId: String
    ):String?
    {
        return null
    }

    override fun executeRestRequest(
        url: String,
        headers: String,
        body: String,
        method: String
    ): String? {
        // The request body is written to the info log as is.
        info("API Call - URL: $url, Method: $method, Body: $body")
        // Each call builds its own client, and the `finally` block closes it on both success and
        // failure.
        val client = platformHttpClient {}
        return try {
            // `headers` must be a JSON object of string values, for example
            // {"Accept":"application/json"}, and an empty string means no headers. Malformed JSON
            // throws here and ends in the catch block.
            val headerMap = if (headers.isEmpty()) emptyMap()
                            else Json.decodeFromString<Map<String, String>>(headers)
            // `runBlocking` holds the calling thread until the full body text has been read.
            val result = runBlocking {
                val httpMethod = HttpMethod.parse(method)
                val response = client.request(url) {
                    this.method = httpMethod
                    headerMap.forEach { (name, value) -> header(name, value) }
                    setBody(body)
                }
                // The status code and body text are passed back together, so a 404 still returns a
                // result and does not count as a failure.
                Json.encodeToString(ScriptRestResponse(response.status.value, response.bodyAsText()))
            }
            result
        } catch (e: Exception) {
            errorLog("ScriptCallbackImpl: REST request failed", e)
            // Any exception becomes status -1 with the message, so this method returns a JSON
            // response on both paths and never null.
            Json.encodeToString(ScriptRestResponse(-1, "error: ${e.message}"))
        } finally {
            client.close()
        }
    }

    override fun getToken():String?
    {
        // The suspend token call is waited out on the calling thread.
        val token = runBlocking { tokenHelper.getMaintainToken() }
        return token
    }

    override fun getGlobalParameter(key: String): String? {
        return null
    }

    /**
     * Builds a map from attribute column name to the internal ids of Related items under `key`,
     * then returns it as JSON.
     */
    override fun getLinkedDomainItemsForDomainItem(key: Long): String {
        val linkedDomainItems =  mutableMapOf<String, List<Long>>()
        val domainItem =  workDatabase.domainItemQueries
            .findChildrenWithParentAttributeByDomainItemIdAndLinkType(
                key,
                DomainItemRelationshipType.Related.ordinal.toLong()
        ).executeAsList().groupBy { it.parentAttributeDefinition }
            .mapKeys {
                // A null `parentAttributeDefinition` on any row throws here. An id missing from
                // the cache maps to "", and two such ids collapse into one "" key, with only the
                // last group kept.
                val attributeName = configCache.attributeDefinitionDataByIdCache.get(it.key!!)?.columnName
                attributeName ?: ""
            }

        // These three keys always appear in the output with empty lists. A group whose column name
        // matches one of them replaces its list through `putAll`.
        linkedDomainItems["cw_workorders"] = listOf()
        linkedDomainItems["cw_inspections"] = listOf()
        linkedDomainItems["cw_servicerequests"] = listOf()

        if (domainItem.isNotEmpty()){
            // For example, a group "cw_workorders" holding items 5 (GeoServices) and 7 (another
            // type) becomes "cw_workorders":[7]. A group whose items are all filtered out stays in
            // the map with an empty list.
            linkedDomainItems.putAll(domainItem.mapValues { group ->
                group.value.mapNotNull { attr ->
                    val item = attr.toDomainItemData()
                    // GeoServices and form links are left out
                    if (item.relateditemtype != "GeoServices" && item.relateditemtype != FORMS_RELATED_ITEM_TYPE) {
                        item.internalid
                    } else null
                }
            })
        }

        return Json.encodeToString(linkedDomainItems)
    }

    /**
     * Works the same way as `getLinkedDomainItemsForDomainItem`, but it selects the Child link
     * type instead of Related.
     */
    override fun getChildDomainItemsForDomainItem(key: Long): String {
        val linkedDomainItems =  mutableMapOf<String, List<Long>>()
        val domainItem =  workDatabase.domainItemQueries
            .findChildrenWithParentAttributeByDomainItemIdAndLinkType(
                key,
                DomainItemRelationshipType.Child.ordinal.toLong()
        ).executeAsList().groupBy { it.parentAttributeDefinition }
            .mapKeys {
                // The same rules apply as for linked items: a null attribute id throws, and
                // uncached ids merge under "".
                val attributeName = configCache.attributeDefinitionDataByIdCache.get(it.key!!)?.columnName
                attributeName ?: ""
            }

        linkedDomainItems["cw_workorders"] = listOf()
        linkedDomainItems["cw_inspections"] = listOf()
        linkedDomainItems["cw_servicerequests"] = listOf()

        if (domainItem.isNotEmpty()){
            linkedDomainItems.putAll(domainItem.mapValues { group ->
                group.value.mapNotNull { attr ->
                    val item = attr.toDomainItemData()
                    // GeoServices and form links are left out
                    if (item.relateditemtype != "GeoServices" && item.relateditemtype != FORMS_RELATED_ITEM_TYPE) {
                        item.internalid
                    } else null
                }
            })
        }
        // Produces a JSON object from column names to arrays of longs, for example
        // {"cw_workorders":[],"cw_inspections":[3],"cw_servicerequests":[]}.
        return Json.encodeToString(linkedDomainItems)
    }

    override fun project(geometry: String, outSRID: Int): String? { return null }
    override fun getFeatureDetail(featureUrl: String): String? { return null }
    override fun getReplicaItem(replicaItemUrl: String): String? { return null }
    override fun getUser(id: Long): String? { return null }
    override fun findReplicaItems(replicaItemQueryUrl: String, exact: Boolean): String? { return null }
    override fun cachePut(key: String, value: String) {}
    override fun cacheGet(key: String): String? { return null }
    override fun cacheRemove(key: String): String? { return null }
    override fun triggerSync(taskSetName: String, foreground: Boolean): String? { return null }
    override fun sleep(millis: Long) {}
    override fun getLastSyncDateMillis(): Long { return 0L }

}
