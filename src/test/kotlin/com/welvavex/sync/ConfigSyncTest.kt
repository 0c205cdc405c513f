package com.welvavex.sync

import com.welvavex.ProgramTest
import com.welvavex.config.ConfigDatabase
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext

/** The configuration sync after login, into the user's config database, and clearing that data. */
class ConfigSyncTest : ProgramTest() {

    /** The config database of the user logged in. */
    private val configDb: ConfigDatabase get() = GlobalContext.get().getScope("SESSION_SCOPE").get()

    /**
     * Runs once before all tests, patching only the secured flag of the feature service.
     */
    @BeforeAll
    fun serverData() {
        // The map layer of the forms is public here: the sign-in to a secured map service is the map's own job
        standIn.store("map").patch("services", "arcgis/rest/services/Assets/FeatureServer/0", JsonObject(mapOf("secured" to JsonPrimitive(false))))
    }

    @AfterEach
    fun logOut() {
        run("logout")
    }

    @Test
    fun `the sync after the first login brings the organisation's configuration into the config database`() {
        run("login demo field.user Field#2024")

        assertEquals(listOf("FULL COMPLETE"), run("config-sync"))

        val db = configDb
        // Samples each part of the org config: the map zoom parameter, two accounts, two groups,
        // one unit, applications 10 and 11, classifications that include 1000 and 1001, and form
        // definitions 10 and 11.
        assertEquals("12", db.globalParameterQueries.findById("DEFAULT_MAP_ZOOM").executeAsOne().val_)
        assertEquals(setOf("1", "2"), db.userAccountQueries.selectAll().executeAsList().map { it._id }.toSet())
        assertEquals(setOf("1", "2"), db.userGroupQueries.selectAll().executeAsList().map { it.id }.toSet())
        assertEquals(listOf("1"), db.organisationalUnitQueries.selectAll().executeAsList().map { it.id })
        assertEquals(setOf("10", "11"), db.applicationQueries.selectAll().executeAsList().map { it.id }.toSet())
        assertTrue(db.domainItemClassificationQueries.selectAll().executeAsList().map { it.id }.containsAll(listOf("1000", "1001")))
        assertEquals(setOf("10", "11"), db.formDefinitionQueries.selectAll().executeAsList().map { it._id }.toSet())
    }

    @Test
    fun `clearing a user's config data empties the user's config database`() {
        // Logs in and syncs in one run call, so there is data to clear.
        run("login demo field.user Field#2024", "config-sync")

        assertEquals(listOf("cleared"), run("clear-config demo field.user"))

        assertTrue(configDb.globalParameterQueries.selectAll().executeAsList().isEmpty())
        assertTrue(configDb.applicationQueries.selectAll().executeAsList().isEmpty())
    }

    @Test
    fun `a sync that the server refuses fails and stores nothing`() {
        // Clears the config first, so any data found afterwards could only come from this sync.
        run("login demo field.user Field#2024", "clear-config demo field.user")
        // The server stops taking the user's password after the login
        password("Changed#2025")
        try {
            assertEquals(listOf("FULL FAILED"), run("config-sync"))
        } finally {
            password("Field#2024")
        }

        assertTrue(configDb.globalParameterQueries.selectAll().executeAsList().isEmpty())
    }

    @Test
    fun `a group link that the server drops is gone after the next sync`() {
        run("login demo field.user Field#2024")
        // Empties account 1's groupIds on the server before the sync.
        standIn.store("org").patch("useraccounts", "1", buildJsonObject { put("groupIds", JsonArray(emptyList())) })
        try {
            assertEquals(listOf("FULL COMPLETE"), run("config-sync"))
        } finally {
            // Restores account 1's link to group 1.
            standIn.store("org").patch("useraccounts", "1", buildJsonObject { put("groupIds", JsonArray(listOf(JsonPrimitive(1)))) })
        }

        // No account-group link for account 1 may remain after the sync.
        assertTrue(configDb.userAccount_UserGroupQueries.selectAll().executeAsList().none { it.useraccount_id == "1" })
    }

    /** The password that the organisation's server holds for field.user. */
    private fun password(password: String) {
        standIn.store("org").patch("useraccounts", "1", buildJsonObject { put("password", JsonPrimitive(password)) })
    }
}
