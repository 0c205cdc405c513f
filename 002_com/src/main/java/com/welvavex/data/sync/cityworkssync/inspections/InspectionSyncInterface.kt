package com.welvavex.data.sync.cityworkssync.inspections

import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import tables.DomainItem

/**
 * Contract for syncing inspections from Pelnetix into the local database. Kotlin overrides cannot
 * redeclare default values, so temp defaults to false for every implementation. The list sync
 * returns may hold null elements.
 */
interface InspectionSyncInterface {

    /**
     * Fetches inspection details from the Pelnetix server and performs a database sync.
     *
     * @param pelnetixService The Pelnetix service used to interact with the backend.
     * @param userId The ID of the current user.
     * @param employeeSid The SID of the employee for whom inspections are fetched.
     * @param temp Indicates whether this is a temporary or scheduled sync, defaulting to `false`.
     */
    suspend fun sync(pelnetixService: PelnetixServiceInterface, userId: String, employeeSid: Int, temp: Boolean = false): List<DomainItem?>

    /**
     * Takes only a query ID, unlike the members that receive the service and employee SID, so an
     * implementation must already hold those itself.
     */
    suspend fun syncInspectionForQueryIdAsync(queryId: Int): Int

    /**
     * Fetches inspection ids from the Pelnetix server for a given query ID.
     *
     * @param pelnetixService The Pelnetix service instance.
     * @param employeeSid The SID of the employee.
     * @param queryId The unique identifier for the query being used to fetch inspections.
     */
    suspend fun fetchInspectionIdsForQueryId(
        pelnetixService: PelnetixServiceInterface,
        employeeSid: Int,
        queryId: Int,
        unSyncedInspectionDomainItemIds: List<Int>
    ): List<Int>?

    /**
     * Fetches inspection image & attachment from the Pelnetix server for inspections which are synced
     *
     * @param allInspectionDomainItems: A list of master table collection of selectable items represented uniformly for screen presentation
     */
    suspend fun persistInspectionAttachments(allInspectionDomainItems : List<DomainItem>)
}
