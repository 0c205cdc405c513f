/*
 * Defines the commands for the pelnetix server: login with map portal sign-in and login sync,
 * licence checks, field validation and config download, pulling activities, comments, costs,
 * attachments, upload and logout. pelnetixData and pelnetix are getters that resolve from Koin on
 * every use. cw-login chains its steps in a fixed order: fetch the organisation, set a user-only
 * payload and the ARCGIS login type, log in, sign in with the map config, check the token payload,
 * then run the work sync and wait through syncEnd. The first step that fails decides the result,
 * and any outcome other than a completed sync logs the user out.
 */
package com.welvavex

import com.welvavex.data.cache.ClearableCache
import com.welvavex.data.repository.GlobalDataRepositoryInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.sync.common.AttachmentSyncInterface
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.data.sync.common.SyncStatus
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.oauth.OAuthType
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.kmp.oauth.authorizationgrant.AuthenticationStatus
import com.welvavex.kmp.oauth.loginAuthConfig
import com.welvavex.kmp.oauth.mapAuthConfig
import com.welvavex.presenter.login.CwLoginManagerInterface
import com.welvavex.presenter.login.OneMobileLoginManager
import com.welvavex.unity.api.util.LoginPayload
import kotlinx.coroutines.flow.first
import unnamed.OAuthFlowFactory
import java.io.File

/**
 * Each access asks Koin again, so no instance is kept between commands.
 */
private val pelnetixData get() = koinGet<PelnetixDataRepositoryInterface>()
private val pelnetix get() = koinGet<PelnetixServiceInterface>()

/** The pelnetix server and its sync (part 5): one typed command for each job. */
val pelnetixCommands: Map<String, Command> = mapOf(
    "cw-login" to Command("ORG USER: finds the pelnetix organisation through the directory, signs in to its map portal, logs in and runs the login sync (the licence checks first); the login stands only when that sync completes") {
        (org, user) ->
        // As the login window does: the organisation's pelnetix server and the map portal sign-in are selected.
        koinGet<GlobalDataRepositoryInterface>().fetchAndStoreOrganisation(org)
        // The payload names only the user; no password or tenant is given.
        UnityApiConfiguration.loginPayload = LoginPayload(user, "", "")
        // The authentication type is set before the login call below, which is made with it in
        // place.
        loginAuthConfig.authType = OAuthType.ARCGIS
        // The login wipes the earlier credentials, so the map portal sign-in follows it.
        val login = koinGet<CwLoginManagerInterface>()
        // A login that gives no account returns null from the command, which prints "null", and no
        // sign-in or sync follows.
        val account = login.login(user, org) ?: return@Command null
        // The sign-in uses mapAuthConfig, and its progress callback ignores what it is given.
        val signIn = OAuthFlowFactory.getOAuthFlowInterface(mapAuthConfig).authenticate { _, _ -> }
        // Then the pelnetix session's token payload names the user's employee (the login window's token payload task),
        // and the login sync that the login manager gives runs (the whole sync, licence checks first, until a config sync is done).
        val taskSet = login.getSyncTaskSet(account._id).syncTaskSet!!
        // ended holds the first failure: the sign-in result, "no token payload", or "<task set>
        // <end status>". Success is a string comparison, so when the sync ends FAILED, ended is
        // "<task set> FAILED" and the command logs out and prints it with ": logged out".
        val ended = when {
            signIn.status != AuthenticationStatus.SUCCESS -> signIn
            !pelnetixData.getTokenPayload() -> "no token payload"
            else -> koinGet<OneMobileLoginManager>().performWorkSync(account._id, taskSet).let { "$taskSet ${syncEnd()}" }
        }
        // A login whose sync did not complete does not stand.
        if (ended == "$taskSet ${SyncStatus.COMPLETE}") "$account $ended" else "$ended: logged out".also { login.logout() }
    },
    "cw-licence" to Command(": the licence checks of the pelnetix server (the login goes on only when they pass)") {
        // The user details are downloaded first, and the result of the licence check is what gets
        // printed.
        pelnetixData.downloadPelnetixUserDetails()
        pelnetixData.checkPelnetixLicenses()
    },
    "cw-field-validation" to Command(": runs the field validation sync (the server's field validations of the templates stored as the activity types' pre-save scripts) and waits for its end") {
        // Only the presence of a user id is checked; the value is discarded.
        koinGet<CredentialsServiceInterface>().getUserId() ?: error("not logged in")
        // The status of an earlier sync is reset, so that the end of this one is waited for.
        koinGet<SyncInterface>().run { resetSync(); fieldValidationSyncForMaintain() }
        // syncEnd has no timeout, so the command waits as long as the sync runs.
        syncEnd()
    },
    "cw-config" to Command(": stores the classifications of the pelnetix activities and downloads the code lists (statuses, priorities, contractors, callers...) into the config database") {
        // As the config pull tasks do (the map config pull's classifications, then the config pull's code lists).
        pelnetixData.insertInspectionDomainItemClassification()
        pelnetixData.insertClassificationAndRelatedConfigs()
        pelnetixData.insertServiceRequestDomainItemClassification()
        // The code lists are downloaded after the three classification inserts, in the order the
        // config pull tasks use.
        pelnetixData.downloadPelnetixConfig()
        // The caches read during the download are cleared, as the sync does at its end.
        ClearableCache.clearCaches(); "downloaded config"
    },
    "cw-pull" to Command("workorders|inspections|requests|cases: downloads the user's activities of a kind into the work database") { (kind) ->
        when (kind) {
            "workorders" -> pelnetixData.fetchAndPersistWorkorders()
            "inspections" -> pelnetixData.fetchAndPersistInspections()
            "requests" -> pelnetixData.fetchAndPersistServiceRequests()
            "cases" -> pelnetixData.fetchAndPersistCases()
            else -> error("unknown kind $kind")
        }
        "pulled $kind"
    },
    "cw-comments" to Command("WorkOrder|Inspection|Request ID: the comments of an activity") { (type, id) ->
        koinGet<PelnetixServiceInterface>().fetchCommentsByIds(listOf(id), CommentActivityType.valueOf(type))
    },
    "cw-comment" to Command("WorkOrder|Inspection|Request ID TEXT: adds a comment to an activity") { args ->
        koinGet<PelnetixServiceInterface>().addComments(args[1], args[1].toIntOrNull(), CommentActivityType.valueOf(args[0]), args.drop(2).joinToString(" "))
    },
    "cw-costs" to Command("labor|equipment|material WORKORDER: a work order's costs of a kind") { (kind, id) ->
        when (kind) {
            "labor" -> pelnetix.fetchWorkOrderLaborCosts(listOf(id))
            "equipment" -> pelnetix.fetchWorkOrderEquipmentCost(listOf(id))
            "material" -> pelnetix.fetchWorkOrderMaterialCost(listOf(id))
            else -> error("unknown kind $kind")
        }
    },
    "cw-cost-add" to Command("WORKORDER EMPLOYEE HOURS: adds the labor cost of an employee's hours to a work order") { (id, employee, hours) ->
        pelnetix.addWorkOrderLaborCosts(AddWorkOrderLaborCost(id).apply { employeeSids = listOf(employee.toInt()); this.hours = hours.toDouble() })
    },
    "cw-attachments" to Command("WORKORDER: a work order's attachments") { (id) -> pelnetix.fetchWorkOrderAttachments(listOf(id)) },
    "cw-attach" to Command("WORKORDER FILE CONTENT_TYPE: uploads a file as an attachment of a work order") { (id, path, contentType) ->
        File(path).let { pelnetix.addWorkOrderAttachment(id.toLong(), it.readBytes(), contentType, it.name) }
    },
    "cw-attachment-download" to Command("ITEM ATTACHMENT: downloads the file of a pulled activity's attachment (local ids) into local storage") { (item, id) ->
        // As the activity's attachments window does: the attachment it shows, downloaded, then shown again from the database.
        val attachments = koinGet<AttachmentRepositoryInterface>()
        // A local function, so each call reads the attachment afresh; the second call sees the row
        // after the download. single fails when no attachment, or more than one, has that id.
        suspend fun attachment() = attachments.getDomainItemAttachments(item.toLong(), null).first().single { it.attachmentId == id.toLong() }
        // The download takes the server id (empty when null), the local id, the file name from the
        // stored path, and the domain item type of the related item. checkNotNull ends the command
        // when there is no related item.
        attachment().let { koinGet<AttachmentSyncInterface>().downloadAttachment(it.serverId.orEmpty(), it.attachmentId, File(it.filePath.orEmpty()).name, checkNotNull(attachments.getAttachmentRelatedItem(item.toLong())).domainitemtype_id) }
        // Prints the stored path, size and downloaded flag as they stand after the download.
        attachment().let { "${it.filePath} ${it.size} ${it.downloaded}" }
    },
    "cw-upload" to Command(": uploads the activities changed in the work database") { pelnetixData.uploadPelnetixActivities(); "uploaded" },
    "cw-logout" to Command(": logs out of the pelnetix server") { koinGet<CwLoginManagerInterface>().logout(); "logged out" },
)
