package com.welvavex.data.sync.cityworkssync

/**
 * Every operation is suspend and receives the Pelnetix service as an argument rather than holding
 * one, so the caller decides which connection each run uses. Downloads, push and remove are
 * separate calls, and the interface imposes no order between them.
 */
interface AllActivitySyncInterface {

    /**
     * Syncs the saved queries from a Pelnetix server.
     */
    suspend fun syncSavedQueries(pelnetixService: PelnetixServiceInterface)

    /**
     * Syncs the Pelnetix Work order activities from a Pelnetix server.
     */
    suspend fun syncWorkorders(pelnetixService: PelnetixServiceInterface)

    /**
     * Syncs the Pelnetix Service request activities from a Pelnetix server.
     */
    suspend fun syncServiceRequests(pelnetixService: PelnetixServiceInterface)

    /**
     * Syncs the Pelnetix Case activities from a Pelnetix server.
     */
    suspend fun syncCases(pelnetixService: PelnetixServiceInterface)

    /**
     * Syncs the Pelnetix Inspection activities from a Pelnetix server.
     */
    suspend fun syncInspections(pelnetixService: PelnetixServiceInterface)

    /**
     * Syncs the activities related to parent asset.
     */
    suspend fun syncRelatedActivities(pelnetixService: PelnetixServiceInterface)

    /**
     * Pushes all the modified activities in the local database to the Pelnetix server.
     */
    suspend fun push(pelnetixAPI: PelnetixServiceInterface)

    /**
     * Sends removed activities to the Pelnetix server.
     */
    suspend fun remove(pelnetixAPI: PelnetixServiceInterface)
}
