/*
 * Answers calls from a script engine by reading domain items from the local work database and
 * returning them as JSON strings, or by running HTTP requests for the script. Relationship lookups
 * group child rows by the attribute definition that links them, then use the config cache to turn
 * each definition id into a column name. The REST and token methods block the calling thread with
 * runBlocking until the suspending work completes. Many callbacks are stubs that return null, Unit
 * or 0L.
 */
package com.welvavex.script

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemData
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
import io.ktor.client.call.body
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import unnamed.platformHttpClient

class ScriptCallback(val tokenHelper: TokenHelperInterface, val configCache: ConfigCacheInterface) : ScriptCallbackInterface, DbClient {
    val LOG_PREFIX: String = "ScriptCallback:"
    /**
     * Every database-backed method reads through this delegated property.
     */
    val workDatabase: WorkDatabase by injectDB()

    override fun getNamespace() = "UnityClient"

    override fun log(message: String) = info("Javascript: $message")

    override fun getChildren(
        domainItemId: Long, includeUnsaved: Boolean, summary: Boolean, attributeDefinitionId: Long?
    ): String? = null

    /**
     * DatabaseUtil is brought into scope so that safeExecuteAsOneOrNull can be called on the
     * query. An unknown id gives null rather than a JSON string.
     */
    override fun getDomainItem(domainItemId: Long): String? {
        info(LOG_PREFIX, "getDomainItem-$domainItemId")
        return with(DatabaseUtil) {
            workDatabase.domainItemQueries
                .findByInternalId(domainItemId)
                .safeExecuteAsOneOrNull()
        }
            ?.toDomainItemData()
            ?.let { domainItemData -> json.encodeToString(DomainItemData.serializer(), domainItemData) }
    }

    /**
     * Runs two queries: the first gets the parent ids, the second loads those rows. The summary
     * flag is not read. When no parents are found, the result is null rather than an empty JSON
     * array.
     */
    override fun getParentDomainItems(domainItemId: Long, summary: Boolean): String? {
        info(LOG_PREFIX, "getParentDomainItems-$domainItemId")
        val parentDomainItemIds = workDatabase.domainItemRelationshipQueries
            .findParentDomainItemByChild(domainItemId)
            .executeAsList()

        val domainItemData = workDatabase.domainItemQueries
            .findByInternalIds(parentDomainItemIds)
            .executeAsList()
            .map { it.toDomainItemData() }

        return if (domainItemData.isNotEmpty()) {
            json.encodeToString(ListSerializer(DomainItemData.serializer()), domainItemData)
        } else {
            null
        }
    }

    override fun getFormData(formType: String, formId: String): String? = null


    /**
     * Each call builds its own HTTP client and closes it in finally. The return inside runBlocking
     * leaves the function, but finally still runs.
     */
    override fun executeRestRequest(url: String, headers: String, body: String, method: String): String? {
        info("API Call - URL: $url, Method: $method, Body: $body")
        val httpClient = platformHttpClient { }

        return try {
            // Headers arrive as a JSON object of string pairs, so {"Accept":"text/plain"} becomes
            // a one-entry map. Malformed JSON throws inside the try and comes back as the -1
            // response.
            val headerMap: Map<String, String> = if (headers.isEmpty()) {
                emptyMap()
            } else {
                Json.decodeFromString<Map<String, String>>(headers)
            }

            return runBlocking {
                val request = httpClient.request {
                    url(url)
                    // The method string is used exactly as given, for example "POST", and is not
                    // normalised.
                    this.method = HttpMethod(method)
                    headers {
                        headerMap.forEach { (key, value) -> append(key, value) }
                    }
                    // A blank body is never attached, so a GET called with "" sends no payload.
                    if (body.isNotBlank()) {
                        setBody(body)
                    }
                }
                // A 404 whose body is "missing" is encoded as a ScriptRestResponse with status 404
                // and the body text "missing".
                Json.encodeToString(ScriptRestResponse(request.status.value, request.body<String>()))
            }
        } catch (e: Exception) {
            errorLog("ScriptCallbackImpl: REST request failed", e)
            // Any exception becomes status -1 with the message, so the script always receives JSON
            // and never an exception.
            Json.encodeToString(ScriptRestResponse(-1, "error: ${e.message}"))
        } finally {
            httpClient.close()
        }
    }

    /**
     * The script thread blocks until the suspending token lookup returns.
     */
    override fun getToken(): String? = runBlocking {
        tokenHelper.getMaintainToken()
    }

    override fun getGlobalParameter(key: String): String? = null

    /**
     * Selects links whose type equals the ordinal of Related. Rows are grouped by parent attribute
     * definition, and each group is re-keyed to that definition's column name. A null definition
     * id throws at the !!. An uncached definition gives the key "". If two definitions share a
     * column name, mapKeys keeps the later group.
     */
    override fun getLinkedDomainItemsForDomainItem(key: Long): String {
        val result = mutableMapOf<String, List<Long>>()
        val linkedDomainItems = workDatabase.domainItemQueries.findChildrenWithParentAttributeByDomainItemIdAndLinkType(key, DomainItemRelationshipType.Related.ordinal.toLong())
            .executeAsList()
            .groupBy { dbDomainItemWithParentAttribute ->
                dbDomainItemWithParentAttribute.parentAttributeDefinition
            }.mapKeys { (parentDomainItemAttributeId) ->
                configCache.attributeDefinitionDataByIdCache.get(parentDomainItemAttributeId!!)?.columnName.orEmpty()
            }

        // These keys are always present, even when nothing is linked
        result["cw_workorders"] = emptyList()
        result["cw_inspections"] = emptyList()
        result["cw_servicerequests"] = emptyList()

        // putAll replaces the empty defaults for any matching column name. A group whose items are
        // all filtered out still appears, with an empty list.
        if (linkedDomainItems.isNotEmpty()) {
            result.putAll(
                linkedDomainItems.mapValues { (_, domainItems) ->
                    domainItems.mapNotNull { dbDomainItemWithParentAttribute ->
                        with(dbDomainItemWithParentAttribute.toDomainItemData()) {
                            // GeoServices items and form items are left out, so only the internal
                            // ids of the remaining item types are returned.
                            if (relateditemtype != "GeoServices" && relateditemtype != FORMS_RELATED_ITEM_TYPE) {
                                this.internalid
                            } else {
                                null
                            }
                        }
                    }
                }
            )
        }

        return Json.encodeToString(result)
    }

    /**
     * Works the same way as the linked-items method, but selects links whose type equals the
     * ordinal of Child.
     */
    override fun getChildDomainItemsForDomainItem(key: Long): String {
        val result = mutableMapOf<String, List<Long>>()
        val domainItems = workDatabase.domainItemQueries.findChildrenWithParentAttributeByDomainItemIdAndLinkType(key, DomainItemRelationshipType.Child.ordinal.toLong())
            .executeAsList()
            .groupBy { dbDomainItemWithParentAttribute ->
                dbDomainItemWithParentAttribute.parentAttributeDefinition
            }.mapKeys { (parentDomainItemAttributeId) ->
                configCache.attributeDefinitionDataByIdCache.get(parentDomainItemAttributeId!!)?.columnName.orEmpty()
            }

        // These keys are always present, even when there are no children
        result["cw_workorders"] = emptyList()
        result["cw_inspections"] = emptyList()
        result["cw_servicerequests"] = emptyList()

        if (domainItems.isNotEmpty()) {
            result.putAll(
                domainItems.mapValues { (_, domainItems) ->
                    domainItems.mapNotNull { dbDomainItemWithParentAttribute ->
                        with(dbDomainItemWithParentAttribute.toDomainItemData()) {
                            // takeIf gives the same filter as the if/else in the linked-items
                            // method.
                            takeIf {
                                relateditemtype != "GeoServices" && relateditemtype != FORMS_RELATED_ITEM_TYPE
                            }?.internalid
                        }
                    }
                }
            )
        }

        return Json.encodeToString(result)
    }

    /**
     * This callback and the ones below do nothing: they return null, Unit or 0L without touching
     * the database.
     */
    override fun project(geometry: String, outSRID: Int): String? = null

    override fun getFeatureDetail(featureUrl: String): String? = null

    override fun getReplicaItem(replicaItemUrl: String): String? = null

    override fun getUser(id: Long): String? = null

    override fun findReplicaItems(replicaItemQueryUrl: String, exact: Boolean): String? = null

    override fun cachePut(key: String, value: String) = Unit

    override fun cacheGet(key: String): String? = null

    override fun cacheRemove(key: String): String? = null

    override fun triggerSync(taskSetName: String, foreground: Boolean): String? = null

    /**
     * A value of 0L reports the epoch, whatever sync has actually run.
     */
    override fun getLastSyncDateMillis(): Long = 0L

    /**
     * Returns at once, so the script is not paused.
     */
    override fun sleep(millis: Long) = Unit
}
