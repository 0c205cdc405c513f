/*
 * Turns pelnetix field validations into pre-save JavaScript rules with validationToJs. It does
 * this both on hand-built configurations and through the cw-field-validation sync, which stores
 * the rules in the config database. validation builds a configuration with a single condition,
 * whose message holds double quotes so that escaping can be checked. js converts it with the work
 * order property names. clearConfig runs once after all the tests and clears the user's config, so
 * the next classes begin with a full config sync.
 */
package com.welvavex.pelnetix

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.PelnetixDataRepositoryInterface
import com.welvavex.data.sync.cityworkssync.fieldvalidation.validationToJs
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ActivityFieldValidationCondition
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ActivityFieldValidationConfiguration
import com.welvavex.unityfield.maintainfieldconditions.WorkOrderPropertyNameConverter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext

/** The field validations of the pelnetix server, turned into the program's pre-save rules (scripts). */
class PelnetixFieldValidationTest : PelnetixProgramTest() {
    /**
     * runType is 0 without a predicate and 1 with one. The events default to Update only.
     */
    private fun validation(condition: String, events: List<String> = listOf("Update"), predicate: String? = null) =
        ActivityFieldValidationConfiguration(
            groupName = "Priority", predicate = predicate, runType = if (predicate == null) 0 else 1, executionEvents = events,
            conditions = listOf(ActivityFieldValidationCondition(condition, 3, "Priority 5 is \"not\" allowed")),
        )

    private fun js(v: ActivityFieldValidationConfiguration) = validationToJs(v, WorkOrderPropertyNameConverter())

    /** The sync recorded the user's config sync as done: the user's config is cleared, so that the next test classes start as the others do. */
    @AfterAll
    fun clearConfig() {
        // Clears maint.user's config in the demo-pelnetix organisation.
        run("clear-config demo-pelnetix maint.user")
    }

    @Test
    fun `the field validation sync stores the server's validations as the work order types' scripts, an unsupported condition left out`() {
        // The work order templates, which the login sync pulls after the licence checks
        runBlocking { koin<PelnetixDataRepositoryInterface>().fetchAndPersistWorkorderTemplateBases() }
        assertEquals(listOf("COMPLETE"), run("cw-field-validation"))

        val config = GlobalContext.get().getScope("SESSION_SCOPE").get<ConfigDatabase>()
        // Goes from the template to its work order type id, then to that type's preSave script.
        // executeAsOne fails if either row is missing.
        fun script(template: Long) = config.cW_WOTemplateBaseQueries.findByTemplateId(template).executeAsOne().workOrderTypeId
            .let { config.domainItemTypeQueries.getById(it!!).executeAsOne().preSave }
        // Template 11's script holds the message in lower case and reads the priority field from
        // data.values.
        val script = script(11).orEmpty()
        assertTrue("priority 5 is not allowed" in script && "data.values[\"priority\"]" in script, script)
        // The condition on dateWOClosed is unsupported and is left out.
        assertTrue("dateWOClosed" !in script, script)
        // Template 12 gets no script.
        assertEquals(null, script(12))
    }

    @Test
    fun `an error condition marks its field and blocks the upload`() {
        val js = js(validation("WorkOrder.Priority != '5'"))
        assertTrue("data.values[\"priority\"]" in js, js)
        // The rule marks the priority attribute at the Error level and sets the overall status to
        // ERROR.
        assertTrue("result.attributes[\"priority\"]" in js && "level: \"Error\"" in js, js)
        assertTrue("result.status = 'ERROR';" in js, js)
        // The message's quotes arrive escaped inside the JavaScript string.
        assertTrue("Priority 5 is \\\"not\\\" allowed" in js, js)
    }

    @Test
    fun `a validation with a predicate runs its conditions only when the predicate holds`() {
        // The predicate wraps the conditions in an if. Status = 'OPEN' becomes a == test on
        // data.values["status"].
        val js = js(validation("WorkOrder.Priority != '5'", predicate = "WorkOrder.Status = 'OPEN'"))
        assertTrue(js.startsWith("if (") && "data.values[\"status\"] == \"OPEN\"" in js, js)
        assertTrue("data.values[\"priority\"]" in js, js)
    }

    @Test
    fun `validations that do not run on update, or check another entity's field, make no rule`() {
        // Only validations that run on Update and check WorkOrder fields produce code; anything
        // else converts to "".
        assertEquals("", js(validation("WorkOrder.Priority != '5'", events = listOf("Create"))))
        assertEquals("", js(validation("Inspection.Priority != '5'")))
    }
}
