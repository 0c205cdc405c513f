package com.welvavex.ebuilder

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import standin.StandInServer

/** The sample ebuilder project, its daily report in the user's court, and the report's type. */
const val PROJECT = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
const val REPORT = "3f333df6-90a4-4fda-8dd3-9485d27cee36"
const val REPORT_TYPE = "a3bb189e-8bf9-3888-9912-ace4e6543002"

/**
 * The sample report with the two things the program reads from an instance that the sample data
 * leaves out: its internal name ("<project>---<process>", the process key is its last part), and
 * the step it is at, named in the values of its first main section.
 */
fun StandInServer.reportWithStepAndInternalName() {
    val eb = store("ebuilder")
    val internalName = "internalName" to JsonPrimitive("$PROJECT---$REPORT_TYPE")
    eb.put("workflows", JsonObject(eb.find("workflows", REPORT)!! + internalName))
    val details = eb.find("workflowdetails", REPORT, "workflowInstanceId")!!
    val sections = details["mainSections"] as JsonArray
    val main = sections.first() as JsonObject
    val step = JsonObject(mapOf("fieldId" to JsonPrimitive("CurrentStep"), "value" to JsonPrimitive("Review")))
    val changed = JsonObject(main + ("values" to JsonArray(main["values"] as JsonArray + step)))
    eb.put("workflowdetails", JsonObject(details + internalName + ("mainSections" to JsonArray(listOf(changed) + sections.drop(1)))), "workflowInstanceId")
}
