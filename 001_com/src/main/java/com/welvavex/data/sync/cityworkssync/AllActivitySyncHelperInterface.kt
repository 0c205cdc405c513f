/*
 * Declares the operations the activity sync relies on: map layer lookups by entity type or by
 * layer name, one fetch-and-persist call per activity kind, clearing work activity for a saved
 * query, building activity links and their DomainItemRelationships, and storing inspection answers
 * and questions. The fetch methods share one shape: they take ids plus the user id, the employee
 * sid and an optional query id, and return a nullable DomainItem list. Their id types differ,
 * though: String for work orders, Long for case objects, violations and tasks, and Int for
 * inspections and service requests.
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
     * Both layer lookups return a nullable MapLayer, so a caller must handle the case where no
     * layer is found.
     */
    fun findEntityLayersByEntityType(entityType: String): MapLayer?
    fun findEntityLayersByLayerName(layerName: String): MapLayer?

    suspend fun fetchAndPersistWorkorders(
        pelnetixService: PelnetixServiceInterface,
        workOrderIds: List<String>,
        userId: String,
        employeeSid: Int,
        queryId: Int?,
        tempDb: Boolean = false
    ): List<DomainItem>?


    suspend fun fetchAndPersistCases(
        pelnetixService: PelnetixServiceInterface,
        caObjectIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>?

    suspend fun fetchAndPersistCaseViolations(
        pelnetixService: PelnetixServiceInterface,
        caViolationIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>?

    suspend fun fetchAndPersistCaseTasks(
        pelnetixService: PelnetixServiceInterface,
        caTaskIds: List<Long>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>?

    suspend fun fetchAndPersistInspections(
        pelnetixService: PelnetixServiceInterface,
        inspectionIds: List<Int>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>?

    suspend fun fetchAndPersistServiceRequests(
        pelnetixService: PelnetixServiceInterface,
        filteredServiceRequestIds: List<Int>,
        userId: String,
        employeeSid: Int,
        queryId: Int?
    ): List<DomainItem>?

    suspend fun clearWorkActivityForQueryId(queryId: Int)
    fun removeExistingRelationshipForActivities(activityIds: List<String>)

    /**
     * This method takes an ActivityIdLinkModel and returns a nullable one, and the caller must
     * pass in the DomainItems it has already fetched.
     */
    suspend fun fetchActivityLinksRecursively(
        activityIds: ActivityIds,
        activityLinkModel: ActivityIdLinkModel,
        pelnetixService: PelnetixServiceInterface,
        allDomainItems: List<DomainItem>
    ): ActivityIdLinkModel?

    fun createDomainItemRelationships(
        activityLinks: List<ActivityLink>,
        allDomainItems: List<DomainItem>
    ): List<DomainItemRelationship>

    /**
     * The false default here, like tempDb on fetchAndPersistWorkorders, comes from this interface.
     * Kotlin forbids overrides from redeclaring a default, so a call that omits the argument
     * always gets false.
     */
    fun persistInspectionAnswers(inspectionAnswers: List<InspectionAnswer>, isNewInspection: Boolean = false)
    fun persistInspectionQuestions(inspectionQuestions: List<InspQuestion>)
}
