/*
 * Logs in and opens one project in @BeforeAll, and every test of the class shares that session.
 * The change order is read back from the session's WorkDatabase, where its Commitment value is
 * JSON text naming the commitment and its line items. The session's ConfigDatabase offers
 * commitments and their items as choices. eb-action is then judged by what the server's ebuilder
 * store received.
 */
package com.welvavex.ebuilder

import com.welvavex.ProgramTest
import com.welvavex.config.ConfigDatabase
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext

/**
 * Cost commitments of a cost workflow instance: loaded with the instance's details (the project's
 * commitments and the instance's line items); an action taken sends the commitment's id and uploads
 * its line items.
 */
class EbuilderCostTest : ProgramTest() {
    private val eb get() = standIn.store("ebuilder")
    private val session get() = GlobalContext.get().getScope("SESSION_SCOPE")

    /** The sample's change order, in the user's court, with a cost section on the sample commitment. */
    @BeforeAll
    fun openProject() {
        run("eb-login demo-ebuilder eb.user Build#2024", "eb-sync")
        assertEquals(listOf("opened Riverside Library"), run("eb-open $PROJECT"))
    }

    /**
     * Items with this external id include ones whose status is Comment; the first of the others is
     * the change order itself.
     */
    private fun order() = session.get<WorkDatabase>().domainItemQueries.findByExternalId(ORDER).executeAsList()
        .first { it.domainitemstatus_id != "Comment" }

    @Test
    fun `the instance's details bring the project's commitments and the instance's line items`() {
        // The Commitment value is itself JSON text, so it is parsed a second time.
        val commitment = order().values_json!!.valuesMap!!["Commitment"]!!.jsonPrimitive.content
        val value = Json.parseToJsonElement(commitment).jsonObject
        assertEquals(JsonPrimitive(COMMITMENT), value["commitmentId"], commitment)
        val item = value["lineItems"]!!.jsonArray.single().jsonObject
        assertEquals(JsonPrimitive("ci-1"), item["DynamicCommitmentLineItem"], commitment)
        assertEquals(JsonPrimitive("dli-1"), item["DynamicLineItemID"], commitment)

        val choices = session.get<ConfigDatabase>().domainValueQueries.selectAll().executeAsList()
        assertTrue(choices.any { it.id == COMMITMENT && it.description == "Concrete supply" }, "the commitment is a choice")
        // A line item is a choice whose domain name is the commitment's id, which ties it to that
        // commitment.
        assertTrue(choices.any { it.domainname == COMMITMENT && it.id == "ci-1" }, "its line item is a choice under it")
    }

    @Test
    fun `an action taken sends the commitment's id and uploads the instance's line items to its commitment`() {
        val taken = run("eb-action ${order().internalid} approve").single()
        assertTrue(taken.startsWith("DomainItem("), taken)
        // The submission under ORDER holds sections of values. Exactly one value must have the
        // reference Commitment, and its columnName carries the commitment's id.
        val sent = eb.find("submissions", ORDER)!!["sections"]!!.jsonArray.flatMap { it.jsonObject["values"]!!.jsonArray }
            .map { it.jsonObject }.single { it["reference"] == JsonPrimitive("Commitment") }
        assertEquals(JsonPrimitive(COMMITMENT), sent["columnName"], sent.toString())
        val items = eb.list("commitmentitems").filter { it["instanceId"] == JsonPrimitive(ORDER) }
        val item = items.single()
        assertEquals(JsonPrimitive(COMMITMENT), item["commitmentId"], items.toString())
        assertEquals(JsonPrimitive("dli-1"), item["dynamicLineItemId"], items.toString())
        assertEquals(JsonPrimitive("ci-1"), item["commitmentItemId"], items.toString())
        // The quantity is compared as a number, so 10 and 10.0 both pass.
        assertEquals(10.0, item["quantity"]!!.jsonPrimitive.content.toDouble(), items.toString())
    }

    private companion object {
        const val ORDER = "c2d4e6f8-1a3b-4c5d-8e7f-9a0b1c2d3e4f"
        const val COMMITMENT = "6fa459ea-ee8a-3ca4-894e-db77e160355e"
    }
}
