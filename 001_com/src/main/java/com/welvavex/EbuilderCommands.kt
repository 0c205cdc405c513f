/*
 * Defines the commands for the ebuilder server: login through the directory, agreements and
 * verification codes, logout, sync, projects, workflow actions, and the open project's documents.
 * The credentials getter resolves CredentialsServiceInterface on every access, and it carries
 * session values between commands. The login leaves the user and account ids that eb-accept,
 * eb-sync and eb-projects read. eb-open writes the project id and root folder that eb-documents
 * reads, so the usual order is eb-login, then eb-open, then the document commands.
 */
package com.welvavex

import com.welvavex.data.repository.appchooser.AppChooserRepositoryInterface
import com.welvavex.data.repository.application.ApplicationRepositoryInterface
import com.welvavex.data.repository.documents.DocumentsRepositoryInterface
import com.welvavex.data.sync.common.SyncInterface
import com.welvavex.data.sync.common.SyncState
import com.welvavex.data.sync.common.SyncStatus
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.data.sync.ebuildersync.EbuilderDataRepositoryInterface
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.presenter.login.EbLoginManagerInterface
import com.welvavex.presenter.login.OrganisationManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import java.io.File

/** The signed-in ebuilder user's session values, as the login stored them. */
private val credentials get() = koinGet<CredentialsServiceInterface>()

/** The ebuilder server and its sync (part 6): one typed command for each job. */
val ebuilderCommands: Map<String, Command> = mapOf(
    "eb-login" to Command("ORG USER PASSWORD: finds the ebuilder organisation through the directory and logs in to its account") {
        (org, user, password) ->
        // As the login window does: the organisation found becomes the one the program signs in to.
        val (organisation, found) = OrganisationManager().retrieveOrganisation(org)
        // A missing organisation ends the command with the lookup's message, or with the fallback
        // text.
        organisation ?: error(found.message ?: "organisation $org not found")
        // getOrThrow rethrows a failed login's exception, and runCommands reports it as an error
        // line. A null organisation id is passed as an empty string.
        koinGet<EbLoginManagerInterface>().login(user, password, organisation.organizationId.orEmpty(), org).getOrThrow()
    },
    "eb-agreements" to Command(": the login agreements the user has still to accept") {
        koinGet<EbLoginManagerInterface>().getLoginAgreements()
    },
    "eb-accept" to Command("AGREEMENT: accepts a login agreement") { (agreement) ->
        koinGet<EbLoginManagerInterface>().acceptAgreement(credentials.userId.orEmpty(), credentials.accountId.orEmpty(), agreement)
    },
    "eb-mfa" to Command("CODE: checks the verification code that the account asks for") { (code) ->
        koinGet<EbLoginManagerInterface>().validateMFACode(code)
    },
    "eb-logout" to Command(": logs out of the ebuilder server") { koinGet<EbLoginManagerInterface>().logout(false) },
    "eb-sync" to Command(": syncs the config, projects, project statuses and workflows in the user's court; the sync's end state") {
        // The sync state is taken before the sync starts, so the wait below watches the same state
        // object that the sync updates.
        val state = koinGet<SyncState>()
        // The task set comes from the login manager. The !! makes a missing task set end the
        // command with an error instead of syncing.
        koinGet<SyncInterface>().performSync(credentials.userId.orEmpty(), false, koinGet<EbLoginManagerInterface>().getSyncTaskList().syncTaskSet!!)
        // Waits for the first terminal status, at most SYNC_TIMEOUT_MS (300000 ms, i.e. 5
        // minutes). Past that, withTimeout throws and the command prints an error line instead of
        // a status.
        withTimeout(SYNC_TIMEOUT_MS) { state.syncStatus.first { it == SyncStatus.COMPLETE || it == SyncStatus.FAILED || it == SyncStatus.CANCELLED } }
    },
    "eb-projects" to Command(": the user's projects") {
        // Projects are read as child applications of the signed-in user id.
        koinGet<AppChooserRepositoryInterface>().getChildApplications(credentials.userId.orEmpty(), "EB")
    },
    "eb-open" to Command("PROJECT: opens a project: loads its workflows to start and the details of its workflow instances (with their cost commitments)") { (id) ->
        val project = koinGet<ApplicationRepositoryInterface>().getApplication(id) ?: error("no project $id")
        // The project id and its document root are stored in the credentials before the details
        // load, and later commands find the open project through them.
        credentials[CredentialsServiceInterface.PROJECT_ID] = project.id
        credentials[CredentialsServiceInterface.PROJECT_ROOT_FOLDER_ID] = project.documentRootId
        // Loads the workflows and instance details of the typed id. The printed description comes
        // from the project read above.
        koinGet<ApplicationRepositoryInterface>().loadInstanceDetailsForApplication(id)
        "opened ${project.description}"
    },
    "eb-action" to Command("ITEM ACTION: takes an action on a workflow instance (its internal id) and uploads it, with its cost line items") { (item, action) ->
        koinGet<EBuilderWorkflowRepositoryInterface>().processWorkflowInstance(item.toLong(), action)
    },
    "eb-documents" to Command("[TEXT]: the open project's folders and documents (those whose name holds TEXT), fetched from the server") {
        // args holds the optional search words, joined with spaces below.
        args ->
        koinGet<EbuilderDataRepositoryInterface>().fetchAndStoreFoldersAndFiles()
        // The server's folders and files are fetched and stored first, then the search runs over
        // the stored documents of the open project. Without eb-open having run, the command ends
        // with "no project open".
        koinGet<DocumentsRepositoryInterface>().searchDocuments(credentials.projectId ?: error("no project open"), args.joinToString(" "))
    },
    "eb-download" to Command("DOCUMENT: downloads a document of the open project") { (objectId) ->
        koinGet<EbuilderDataRepositoryInterface>().downloadFile(objectId)
    },
    "eb-upload" to Command("PATH FOLDER [DESCRIPTION]: uploads a file into a folder of the open project") { args ->
        koinGet<EbuilderDataRepositoryInterface>().uploadFile(args[0], args[1], File(args[0]).name, args.drop(2).joinToString(" ").ifEmpty { null })
    },
)

/** How long eb-sync waits for the sync to end. */
private const val SYNC_TIMEOUT_MS = 300_000L
