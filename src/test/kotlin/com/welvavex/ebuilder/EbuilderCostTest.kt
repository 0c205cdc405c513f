package com.welvavex.ebuilder

import com.welvavex.ProgramTest
import com.welvavex.config.ConfigDatabase
import com.welvavex.work.WorkDatabase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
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
 * commitments and the instance's line items), and its line items uploaded with an action taken.
 */
class EbuilderCostTest : ProgramTest() {
    private val eb get() = standIn.store("ebuilder")
    private val session get() = GlobalContext.get().getScope("SESSION_SCOPE")

    /** A change order of the sample project, in the user's court, with a cost section on the sample commitment. */
    @BeforeAll
    fun addChangeOrder() {
        standIn.reportWithStepAndInternalName()
        val type = Json.parseToJsonElement(
            """{"id":"$TYPE","projectId":"$PROJECT","name":"Change Order","prefix":"CO","canCreateNew":true,"isGisEnabled":false,
               "isCostWorkflow":true,"costIntegrationType":"DynamicCommitmentLineItems","workflowModuleType":"PROCESS"}"""
        ).jsonObject
        eb.put("workflowtypes", type)
        eb.put("workflows", Json.parseToJsonElement(
            """{"id":"$ORDER","name":"Change Order","subject":"Extra concrete","projectId":"$PROJECT","projectName":"Riverside Library","internalName":"$PROJECT---$TYPE",
               "workflowTypeId":"$TYPE","workflowType":$type,"stepName":"Approve","workflowStatus":"ACTIVE","status":{"id":"2","name":"Active"},
               "dateCreated":"2026-11-21T09:00:00","createdBy":"u-100","inCourtOf":["u-100"]}"""
        ).jsonObject)
        eb.put("workflowdetails", Json.parseToJsonElement(
            """{"id":"$ORDER","workflowInstanceId":"$ORDER","workflowTypeId":"$TYPE","internalName":"$PROJECT---$TYPE","moduleType":"PROCESS","instanceStatus":"ACTIVE",
               "mainSections":[{"sectionId":"cost","headerText":"Cost",
                 "fields":[{"fieldId":"Commitment","inputType":"COST_LINE_ITEMS","label":"Commitment","isEditable":true}],
                 "values":[{"fieldId":"CurrentStep","value":"Approve"},{"fieldId":"Commitment","value":"PO-0001","hiddenValue":"$COMMITMENT","isEditable":true}],
                 "costColumns":[{"fieldId":"DynamicCommitmentItemNumber","inputType":"STRING","label":"Item","isEditable":true},
                                {"fieldId":"DynamicCommitmentQuantity","inputType":"DECIMAL","label":"Quantity","isEditable":true},
                                {"fieldId":"DynamicCommitmentAmount","inputType":"CURRENCY","label":"Amount","isEditable":true}]}],
               "actions":[{"actionId":"approve","actionName":"Approve"}]}"""
        ).jsonObject, "workflowInstanceId")
        eb.write("commitmentitems", Json.parseToJsonElement(
            """[{"id":"cli-1","instanceId":"$ORDER","commitmentId":"$COMMITMENT","commitmentItemId":"ci-1","dynamicLineItemId":"dli-1",
                "itemNumber":"1","description":"C30 concrete, m3","quantity":10.0,"amount":1450.0,"unitCost":145.0,"units":"m3"}]"""
        ))
        run("eb-login demo-ebuilder eb.user Build#2024", "eb-sync")
        assertEquals(listOf("opened Riverside Library"), run("eb-open $PROJECT"))
    }

    private fun order() = session.get<WorkDatabase>().domainItemQueries.findByExternalId(ORDER).executeAsList()
        .first { it.domainitemstatus_id != "Comment" }

    @Test
    fun `the instance's details bring the project's commitments and the instance's line items`() {
        val commitment = order().values_json!!.valuesMap!!["Commitment"]!!.jsonPrimitive.content
        val value = Json.parseToJsonElement(commitment).jsonObject
        assertEquals(JsonPrimitive(COMMITMENT), value["commitmentId"], commitment)
        val item = value["lineItems"]!!.jsonArray.single().jsonObject
        assertEquals(JsonPrimitive("ci-1"), item["DynamicCommitmentLineItem"], commitment)
        assertEquals(JsonPrimitive("dli-1"), item["DynamicLineItemID"], commitment)

        val choices = session.get<ConfigDatabase>().domainValueQueries.selectAll().executeAsList()
        assertTrue(choices.any { it.id == COMMITMENT && it.description == "Concrete supply" }, "the commitment is a choice")
        assertTrue(choices.any { it.domainname == COMMITMENT && it.id == "ci-1" }, "its line item is a choice under it")
    }

    @Test
    fun `an action taken uploads the instance's line items to its commitment`() {
        val taken = run("eb-action ${order().internalid} approve").single()
        assertTrue(taken.startsWith("DomainItem("), taken)
        val items = eb.list("commitmentitems").filter { it["instanceId"] == JsonPrimitive(ORDER) }
        val item = items.single()
        assertEquals(JsonPrimitive(COMMITMENT), item["commitmentId"], items.toString())
        assertEquals(JsonPrimitive("dli-1"), item["lineItemID"], items.toString())
        assertEquals(JsonPrimitive("ci-1"), item["type"], items.toString())
        assertEquals(10.0, item["quantity"]!!.jsonPrimitive.content.toDouble(), items.toString())
    }

    private companion object {
        const val TYPE = "b7e3c1a2-4d5f-4a6b-9c8d-0e1f2a3b4c5d"
        const val ORDER = "c2d4e6f8-1a3b-4c5d-8e7f-9a0b1c2d3e4f"
        const val COMMITMENT = "6fa459ea-ee8a-3ca4-894e-db77e160355e"
    }
}
