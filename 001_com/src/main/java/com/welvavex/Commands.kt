/*
 * Defines the typed commands for logging in to the organisation's server, logging in offline,
 * logging out, clearing config data, listing accounts and reading or changing settings, and a
 * second map for the user's preferences. Each entry maps a command name to a Command whose lambda
 * receives the words typed after the name. Every lambda resolves its collaborator from Koin
 * through koinGet when it runs, so Koin must already be started. The login command writes the
 * shared UnityApiConfiguration fields before it calls the login manager, because those fields
 * decide which server and which credentials the login uses. Commands whose call returns nothing
 * hand back a short confirmation string.
 */
package com.welvavex

import com.welvavex.data.repository.UserPreferenceRepositoryInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.presenter.accounts.AccountManagerInterface
import com.welvavex.presenter.login.OneMobileLoginManager
import com.welvavex.presenter.login.OrganisationManager
import com.welvavex.presenter.login.UnityLoginManagerInterface
import com.welvavex.presenter.settings.SettingsManagerInterface
import com.welvavex.unity.api.util.LoginPayload
import kotlinx.coroutines.flow.first
import org.koin.core.context.GlobalContext

/** The program's instance of T, as Koin creates it. */
inline fun <reified T : Any> koinGet(): T = GlobalContext.get().get()

/** Login to the organisation's server (local login first, then the server), logout, settings, accounts. */
val accountCommands: Map<String, Command> = mapOf(
    "login" to Command("ORG USER PASSWORD: finds the organisation's server through the directory and logs in with the password, with no sign-in provider") {
        (org, user, password) ->
        // As the login window does: the organisation's server becomes the one that the sync calls.
        val (organisation, found) = OrganisationManager().retrieveOrganisation(org)
        // error throws, so a failed lookup ends the command with an "error: ..." line from
        // runCommands. That line carries the lookup's message, or the fallback text when the
        // lookup gives none.
        organisation ?: error(found.message ?: "organisation $org not found")
        UnityApiConfiguration.baseURL = organisation.url.orEmpty().removeSuffix("/unity/").removeSuffix("/unity")
        // A null tenant becomes an empty tenant in the payload.
        UnityApiConfiguration.loginPayload = LoginPayload(user, password, organisation.tenant.orEmpty())
        // A password login selects no sign-in provider (one that a single sign-on selected before).
        UnityApiConfiguration.selectedIdpId = null
        // The login call is the lambda's last expression, so its result is what gets printed.
        // runCommands has already rejected lines with fewer than the three words that the
        // destructuring needs.
        koinGet<UnityLoginManagerInterface>().login(username = user, password = password, orgName = org)
    },
    "local-login" to Command("USER PASSWORD: logs in offline against the stored users of the organisation stored on this device, with no server call") {
        (user, password) ->
        val org = OrganisationManager().getOrganization() ?: error("no organisation stored on this device")
        // The organisation name passed is the stored organisation's description, not a typed name,
        // and offline = true keeps the login off the server.
        koinGet<UnityLoginManagerInterface>().login(username = user, password = password, orgName = org.description, offline = true)
    },
    "logout" to Command(": logs out") { koinGet<OneMobileLoginManager>().logout(isTimeOut = false); "logged out" },
    "clear-config" to Command("ORG USER: clears the user's config data") { (org, user) ->
        koinGet<UnityLoginManagerInterface>().clearConfigData(org, user); "cleared"
    },
    "accounts" to Command(": the accounts of the ebuilder user logged in") { koinGet<AccountManagerInterface>().getAccounts() },
    "setting" to Command("KEY [VALUE]: reads a setting, or changes it") { args ->
        val settings = koinGet<SettingsManagerInterface>()
        // Only with a value given is the setting written. All words after the key are joined with
        // single spaces, so "setting theme dark blue" stores "dark blue".
        if (args.size > 1) settings.setSettingValue(args[0], args.drop(1).joinToString(" "))
        // The setting is read back as the first value its flow emits, so the printed value is what
        // the flow gives after any write just made.
        settings.getSettingValueFlow(args[0]).first()
    },
)

/** The user's preferences, kept in the user's config database (after login). */
val preferenceCommands: Map<String, Command> = mapOf(
    "pref-set" to Command("MODULE NAME VALUE: stores a preference") { (module, name, value) ->
        koinGet<UserPreferenceRepositoryInterface>().insertOrUpdateUserPreference(module, name, value); "stored"
    },
    "pref-get" to Command("MODULE NAME: reads a preference") { (module, name) ->
        koinGet<UserPreferenceRepositoryInterface>().queryUserPreference(module, name)
    },
    "pref-watch" to Command("MODULE: the module's preferences as the watched flow gives them now") { (module) ->
        koinGet<UserPreferenceRepositoryInterface>().getUserPreferenceAsFlow(module).first()
    },
    "pref-del" to Command("MODULE NAME: deletes a preference") { (module, name) ->
        koinGet<UserPreferenceRepositoryInterface>().deleteUserPreference(module, name); "deleted"
    },
)
