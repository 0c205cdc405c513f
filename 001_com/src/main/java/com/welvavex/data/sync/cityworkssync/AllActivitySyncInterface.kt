/*
 * Declares the sync entry points: one suspend call each for saved queries, cases, inspections,
 * work orders, service requests and related activities, plus push. Each is given the pelnetix
 * service.
 */
package com.welvavex.data.sync.cityworkssync

interface AllActivitySyncInterface {
    suspend fun syncSavedQueries(
        pelnetixService: PelnetixServiceInterface
    )

    suspend fun syncCases(
        pelnetixService: PelnetixServiceInterface
    )

    suspend fun syncInspections(
        pelnetixService: PelnetixServiceInterface
    )

    suspend fun syncWorkorders(
        pelnetixService: PelnetixServiceInterface
    )

    suspend fun syncServiceRequests(
        pelnetixService: PelnetixServiceInterface
    )

    suspend fun syncRelatedActivities(
        pelnetixService: PelnetixServiceInterface
    )

    suspend fun push(pelnetixAPI: PelnetixServiceInterface)
}
