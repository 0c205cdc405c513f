/*
 * Checks the preference commands end to end. After the field user's login, it stores, reads,
 * watches, replaces and deletes a preference through run. It compares the printed output with the
 * rows that the session's ConfigDatabase holds for each module. The steps build on one another,
 * and module 11's row shows that edits to module 10 stay within that module.
 */
package com.welvavex.workitems

import com.welvavex.ProgramTest
import com.welvavex.config.ConfigDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext

/** A preference of the signed-in user, kept in the user's config database. */
class UserPreferenceTest : ProgramTest() {

    /**
     * Gets the database straight from Koin's SESSION_SCOPE, so it works only after login. It gives
     * name and value pairs in query order, and an empty list when the module has no preference.
     */
    private fun stored(module: String) = GlobalContext.get().getScope("SESSION_SCOPE").get<ConfigDatabase>()
        .user_PreferenceQueries.selectByModuleId(module).executeAsList().map { it.preference_name to it.preference_value }

    @Test
    fun `a preference is stored, read, watched, changed and deleted`() {
        val login = run("login demo field.user Field#2024").single()
        // Any login output that starts with error or reads null counts as a failed login.
        assertTrue(!login.startsWith("error") && login != "null", login)

        assertEquals(listOf("stored", "stored"), run("pref-set 10 PREF_BASEMAP streets", "pref-set 11 PREF_BASEMAP imagery"))
        assertEquals(listOf("PREF_BASEMAP" to "streets"), stored("10"))
        assertTrue(run("pref-get 10 PREF_BASEMAP").single().contains("streets"))

        // Storing it again replaces the value: one row a module and name.
        run("pref-set 10 PREF_BASEMAP topo")
        assertEquals(listOf("PREF_BASEMAP" to "topo"), stored("10"))
        val watched = run("pref-watch 10").single()
        assertTrue(watched.contains("topo") && !watched.contains("imagery"), watched)

        assertEquals(listOf("deleted"), run("pref-del 10 PREF_BASEMAP"))
        assertEquals(emptyList<Pair<String, String?>>(), stored("10"))
        assertEquals(listOf("PREF_BASEMAP" to "imagery"), stored("11"))
        assertEquals("[]", run("pref-get 10 PREF_BASEMAP").single())
    }
}
