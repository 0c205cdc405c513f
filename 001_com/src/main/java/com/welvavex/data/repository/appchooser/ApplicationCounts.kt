/*
 * Builds a map from application id to a count of the current user's active domain items. The work
 * database gives one count per domain item type, and the config database maps each application to
 * its domain item types. Each type's count is added to its application and also to that
 * application's parent, if it has one.
 */
package com.welvavex.data.repository.appchooser

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.work.WorkDatabase

class ApplicationCounts (
    private val credentials: CredentialsServiceInterface,
) : ApplicationCountsInterface, DbClient {

    // Databases are resolved lazily from the session scope
    private val configDatabase: ConfigDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get() }
    private val workDatabase: WorkDatabase by Computed { getKoin().getScope("SESSION_SCOPE").get() }

    override fun getApplicationCountsMap(): Map<String, Int> {
        val domainItemTypeCountsMap = mutableMapOf<String, DomainItemCountsData?>()
        val applicationCountsMap = mutableMapOf<String, Int>()
        // Throws IllegalStateException when no user id is available, before any query runs.
        val currentUserId = checkNotNull(credentials.getUserId())
        // These group status ids are passed to the count query as a filter.
        val groupDomainItemTypes = configDatabase.domainItemStatus_GroupQueries.getGroupDomainItemTypesByFieldReleventId().executeAsList()
            .map { it.domainitemstatus_id }

        workDatabase.domainItemQueries.getActiveDomainItemCountsForUser(currentUserId, groupDomainItemTypes)
            .executeAsList().forEach {
                // A repeated type id overwrites the earlier entry. Only typeCount is read later.
                domainItemTypeCountsMap[it.domainitemtype_id] = DomainItemCountsData(it.domainitemtype_id, it.typeCount, it.newCount)
            }


        configDatabase.applicationQueries.getApplicationsDomainItemTypes().executeAsList().forEach {
            // A type with no count row, or with a null typeCount, adds nothing. Applications with
            // no counted types are left out of the map rather than set to 0.
            domainItemTypeCountsMap[it.domainitemtype_id]?.typeCount?.let { typeCount ->
                applicationCountsMap[it.id] = (applicationCountsMap[it.id] ?: 0) + typeCount.toInt()

                // The parent gets each child's counts one level up. For example, child A has types
                // with 3 and 2 items and parent P has its own type with 1 item: A is 5 and P is 6.
                if(it.parentAppId != null) {
                    applicationCountsMap[it.parentAppId!!] = (applicationCountsMap[it.parentAppId!!] ?: 0) + typeCount.toInt()
                }
            }
        }

        return applicationCountsMap
    }
}
