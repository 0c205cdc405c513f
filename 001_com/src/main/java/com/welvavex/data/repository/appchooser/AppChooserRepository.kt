/*
 * Builds app chooser display items from the session's config database, either as a one-shot list
 * or as a Flow that re-runs when SQLDelight notifies that the underlying query changed. Each
 * top-level row is joined with an item count from the injected counts source, its web map config,
 * and whether it has children. Child lists skip the web map and children lookups and mark every
 * item enabled.
 */
package com.welvavex.data.repository.appchooser

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.di.Computed
import com.welvavex.di.DbClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import tables.apps.Application_WebMapConfig

class AppChooserRepository(
    private val applicationCounts: ApplicationCountsInterface,
) : AppChooserRepositoryInterface, DbClient {

    // The config database is resolved lazily from the session scope
    private val configDatabase: ConfigDatabase by Computed {
        // Koin looks up the scope by the name "SESSION_SCOPE" and resolves ConfigDatabase from it,
        // so that scope must exist before the first query runs.
        getKoin().getScope("SESSION_SCOPE").get()
    }

    /**
     * Runs the user's application query once. Per row, it looks up the count (0 when the id is
     * missing from the map), the web map config and the child flag, and the count is passed on as
     * a string.
     */
    override suspend fun getApplicationsList(userId: String): List<AppListDisplayItem> {
        return configDatabase.applicationQueries
            .getApplicationsByUserId(userId)
            .executeAsList().map { application ->
                val appID = application.id
                val counts = getApplicationCountsMap()
                val count = counts[appID] ?: 0
                val webMapConfig = findApplicationWebMapConfigForApplicationId(appID)

                // An enabled web map makes the app enabled regardless of its own flag
                val isAppEnabled: Boolean =
                    if (webMapConfig?.webmapid != null && webMapConfig.webmapenabled?.toInt() == 1) {
                        true
                    } else {
                        application.enabled.toInt() == 1
                    }

                // executeAsOne expects exactly one result row and throws otherwise, so the query
                // must always return a single value.
                val hasChildren = configDatabase.applicationQueries
                    .hasChildApplications(application.id).executeAsOne()

                application.toApplicationDisplayItem(
                    domainItemsCount = count.toString(),
                    isEnabled = isAppEnabled,
                    hasChildren = hasChildren,
                )
            }
    }

    /**
     * The SQL runs on Dispatchers.Default, but the per-row lookups inside map run in the
     * collector's context. Only notifications for the applications query trigger a new emission; a
     * changed count alone does not.
     */
    override fun getApplicationsListFLow(userId: String): Flow<List<AppListDisplayItem>> {
        return configDatabase.applicationQueries
            .getApplicationsByUserId(userId).asFlow()
            .mapToList(Dispatchers.Default)
            .map { applications ->
                applications.map { application ->
                    val appID = application.id
                    val counts = getApplicationCountsMap()
                    val count = counts[appID] ?: 0
                    val webMapConfig = findApplicationWebMapConfigForApplicationId(appID)

                    // An enabled web map makes the app enabled regardless of its own flag
                    val isAppEnabled: Boolean = if (webMapConfig?.webmapid != null && webMapConfig.webmapenabled?.toInt() == 1) {
                        true
                    } else {
                        application.enabled.toInt() == 1
                    }

                    val hasChildren = configDatabase.applicationQueries
                        .hasChildApplications(application.id).executeAsOne()

                    application.toApplicationDisplayItem(
                        domainItemsCount = count.toString(),
                        isEnabled = isAppEnabled,
                        hasChildren = hasChildren,
                    )
                }
            }
    }

    override fun getApplicationCountsMap(): Map<String, Int> {
        return applicationCounts.getApplicationCountsMap()
    }

    /**
     * with(DatabaseUtil) brings safeExecuteAsOneOrNull into scope. A null result means the caller
     * falls back to the application's own enabled flag.
     */
    override fun findApplicationWebMapConfigForApplicationId(id: String): Application_WebMapConfig? {
        return with(DatabaseUtil) {
            configDatabase.application_WebMapConfigQueries
                .findApplicationWebMapConfigForApplicationId(id)
                .safeExecuteAsOneOrNull()
        }
    }

    /**
     * Counts are fetched once for the whole list. hasChildren is not passed, so the mapper's
     * default applies.
     */
    override fun getChildApplications(userId: String, shortCode: String): List<AppListDisplayItem> {
        val counts = getApplicationCountsMap()
        return configDatabase.applicationQueries
            .getChildApplications(userId, shortCode)
            .executeAsList()
            .map { application ->
                application.toApplicationDisplayItem(
                    domainItemsCount = (counts[application.id] ?: 0).toString(),
                    isEnabled = true,
                )
            }
    }

    override suspend fun getChildApplicationsFlow(
        userId: String,
        shortCode: String,
        imageDir: String?,
    ): Flow<List<AppListDisplayItem>> {
        // This counts snapshot is captured when the flow is built and reused for every later
        // emission.
        val counts = getApplicationCountsMap()
        return configDatabase.applicationQueries
            .getChildApplications(userId, shortCode)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { applications ->
                applications.map { application ->
                    application.toApplicationDisplayItem(
                        domainItemsCount = (counts[application.id] ?: 0).toString(),
                        isEnabled = true,
                        imageDir = imageDir,
                    )
                }
            }
    }
}
