/*
 * Declares the sync helper contract, covering several kinds of work. It looks up entity types and
 * map layers, and follows activity links. It rebuilds domain item relationships and clears work
 * for a query. It also fetches and persists inspections, service requests, cases, case tasks, work
 * orders and case violations by id. Every fetch method receives the service as an argument rather
 * than holding one, takes the same userId, employeeSid and optional queryId, and returns a list of
 * DomainItem.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import tables.DomainItem
import tables.DomainItemRelationship
import tables.map.MapLayer

interface AllActivitySyncHelperInterface {
    fun getAllEntityTypes(): List<String>
    /**
     * A null result means no layer matched, and callers must handle it.
     */
    fun findEntityLayersByEntityType(entityType: String): MapLayer?
    fun findEntityLayersByLayerName(layerName: String): MapLayer?
    suspend fun fetchActivityLinksRecursively(
        activityIds: ActivityIds,
        activityLinkModel: ActivityIdLinkModel,
        pelnetixService: PelnetixServiceInterface,
        allDomainItems: List<DomainItem>
    ): ActivityIdLinkModel

    /**
     * This call is not suspend, unlike the fetch methods, so it can be called outside a coroutine.
     */
    fun createDomainItemRelationships(
        activityLinks: List<ActivityLink>,
        allDomainItems: List<DomainItem>
    ): List<DomainItemRelationship>

    fun removeExistingRelationshipForActivities(activityIds: List<String>)
    suspend fun fetchAndPersistInspections(
        pelnetixService: PelnetixServiceInterface,
        inspectionIds: List<Int>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>

    /**
     * isNewInspection defaults to false, so callers must pass true explicitly for new inspections.
     */
    fun persistInspectionAnswers(inspectionAnswers: List<InspectionAnswer>, isNewInspection: Boolean = false)
    fun persistInspectionQuestions(inspectionQuestions: List<InspQuestion>)
    suspend fun fetchAndPersistServiceRequests(
        pelnetixService: PelnetixServiceInterface,
        filteredServiceRequestIds: List<Int>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>

    /**
     * Case, case task and violation ids are Long, while inspection and service request ids are
     * Int.
     */
    suspend fun fetchAndPersistCases(
        pelnetixService: PelnetixServiceInterface,
        caObjectIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>

    suspend fun fetchAndPersistCaseTasks(
        pelnetixService: PelnetixServiceInterface,
        caTaskIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>

    /**
     * Work order ids are Strings, and tempDb defaults to false unless the caller sets it.
     */
    suspend fun fetchAndPersistWorkorders(
        pelnetixService: PelnetixServiceInterface,
        workOrderIds: List<String>,
        userId: String,
        employeeSid: Int,
        queryId: Int?,
        tempDb: Boolean = false
    ): List<DomainItem>

    suspend fun fetchAndPersistCaseViolations(
        pelnetixService: PelnetixServiceInterface,
        caViolationIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>

    /**
     * Takes a non-null queryId, unlike the fetch methods, where it is optional.
     */
    suspend fun clearWorkActivityForQueryId(queryId: Int)
}
