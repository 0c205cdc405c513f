/*
 * Pulls all user accounts from the unity service and rewrites the local user tables with them, in
 * either the main or the temporary config database. One transaction reads the existing accounts,
 * wipes the user, domain-item-type, organisational-unit, application and group link tables, and
 * refills them from the response. Fields that exist only locally are carried over from the old
 * rows. The caller receives the stored row for the given username, if any.
 */
package com.welvavex.data.sync.unitysync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.getHash
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.unity.api.UnityServiceInterface
import org.koin.core.component.KoinComponent
import tables.user.UserAccount
import tables.user.UserAccount_Application
import tables.user.UserAccount_OrganisationalUnit
import tables.user.UserAccount_UserGroup
import tables.user.User_DomainItemType

/**
 * Stores UserAccount info
 */
class UserAccountSync(private val unityService: UnityServiceInterface) : KoinComponent, DbClient {

    /**
     * Main and "temp" databases are injected separately; tempDb chooses which one a call reads and
     * writes.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val configTempDatabase: ConfigDatabase by injectDB("temp")

    suspend fun fetchAndStoreUsers(
        tempDb: Boolean,
        username: String?,
        password: String?,
    ): UserAccount? {
        try {
            val result = unityService.getUserAccounts()
            val database = if (tempDb) configTempDatabase else configDatabase
            var loggedInUserData: UserAccount? = null
            database.transaction {
                // Snapshot taken before the deletes below, so local-only fields (password hash,
                // full username, supervisor flag) can be copied onto the fresh rows.
                val userAccounts =
                    database.userAccountQueries.selectAll().executeAsList().associateBy { it._id }

                // These five tables are wiped and refilled from the server response on every
                // sync.
                database.userAccountQueries.delete()
                database.userAccount_OrganisationalUnitQueries.delete()
                database.user_DomainItemTypeQueries.delete()
                database.userAccount_ApplicationQueries.delete()
                database.userAccount_UserGroupQueries.delete()
                // Any missing relation section is null and simply skips its inserts.
                val organisationalUnitMap = result.linked?.organisationalUnits?.relations
                val applicationsMap = result.linked?.applications?.relations
                val groups = result.linked?.groups?.relations
                result.data?.forEach { item ->
                    val user = result.linked?.persons?.models?.get(item.person.toString())
                    val validatedUserAccount = userAccounts[item.id.toString()]
                    // An existing row's hash always wins. Otherwise a hash is made only for the
                    // named user with a non-null password. For example, server "Alice", login
                    // "alice", no old row: the password is hashed. The trailing positional values
                    // reset the remaining columns to false or 0 on every row.
                    val userData = UserAccount(
                        _id = item.id.toString(),
                        username = item.userName,
                        displayname = user?.displayName ?: "",
                        passwordexpiry = item.passwordExpiry.toEpochMilliseconds(),
                        local_password_hash = if (validatedUserAccount != null) validatedUserAccount.local_password_hash
                        else if (item.userName.equals(username, true) && password != null
                        ) getHash(password) else null,
                        local_full_username = validatedUserAccount?.local_full_username,
                        active = item.active == 1,
                        is_supervisor = validatedUserAccount?.is_supervisor ?: false,
                        is_technician = item.isTechnician,
                        is_rtu_manager = item.isRTUManager,
                        false,
                        false,
                        0L,
                        false,
                        false,
                    )
                    // Matching ignores case; if several accounts match, the last one processed is
                    // returned.
                    if (item.userName.equals(username, true)) {
                        loggedInUserData = userData
                    }

                    database.userAccountQueries.insertInto(userData)
                    // One link row per allowed domain item type, keyed by the account id.
                    item.allowedDomainItemTypes?.forEach {
                        database.user_DomainItemTypeQueries.insertInto(
                            User_DomainItemType(
                                it.toString(),
                                item.id.toString()
                            )
                        )
                    }
                }
                // Here each listed value is the first argument and the map key the second, the
                // reverse of the application and group inserts below.
                organisationalUnitMap?.forEach { (k, v) ->
                    v.forEach { it1 ->
                        database.userAccount_OrganisationalUnitQueries.insertInto(
                            UserAccount_OrganisationalUnit(
                                it1,
                                k
                            )
                        )
                    }
                }
                applicationsMap?.forEach { (k, v) ->
                    v.forEach { it1 ->
                        database.userAccount_ApplicationQueries.insertInto(
                            UserAccount_Application(
                                k,
                                it1
                            )
                        )
                    }
                }
                groups?.forEach { (k, l) ->
                    l.forEach { it1 ->
                        database.userAccount_UserGroupQueries.insertInto(
                            UserAccount_UserGroup(
                                k,
                                it1
                            )
                        )
                    }
                }
            }
            // Assigned inside the transaction lambda; null when no account matches or the response
            // has no data.
            return loggedInUserData
        } catch (e: Exception) {
            // Rethrown after logging so the caller sees the failure; under SQLDelight an exception
            // inside the transaction rolls back the deletes.
            errorLog("exception in fetching user account " + e.message)
            throw e
        }
    }
}
