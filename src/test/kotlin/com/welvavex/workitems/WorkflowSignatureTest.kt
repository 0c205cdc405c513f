/*
 * Checks item-signature for one workflow instance. It seeds a signature record, logs in with the
 * eb- commands, syncs, opens the project, then asks for the signature by the instance's internal
 * id. Once the record is gone, it expects null.
 */
package com.welvavex.workitems

import com.welvavex.ProgramTest
import com.welvavex.work.WorkDatabase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.GlobalContext

/** The signature of a workflow instance (an ebuilder work item): its envelope state and the link that signs it. */
class WorkflowSignatureTest : ProgramTest() {

    /**
     * The external id can match several rows. The first whose status is not Comment is taken, and
     * first throws when there is none.
     */
    private fun internalId(instance: String) = GlobalContext.get().getScope("SESSION_SCOPE").get<WorkDatabase>()
        .domainItemQueries.findByExternalId(instance).executeAsList().first { it.domainitemstatus_id != "Comment" }.internalid

    @Test
    fun `an item's signature gives its envelope state and a signing link through the organisation's server`() {
        putRecord("ebuilder", "signatures", REPORT, "envelopeState" to "SignatureRequired", "signatureUrl" to "\"https://sign.example/envelope?id=1&step=a+b\"")
        assertTrue(run("eb-login demo-ebuilder eb.user Build#2024").single().startsWith("UserAccount("))
        assertEquals(listOf("COMPLETE"), run("eb-sync"))
        assertEquals(listOf("opened Riverside Library"), run("eb-open $PROJECT"))

        val signature = run("item-signature ${internalId(REPORT)}").single()
        assertTrue(signature.startsWith("DocumentSignatureInfo(envelopeState=SignatureRequired, signatureUrl=${standIn.address}ebuilder/public/sso/MobileLanding.aspx?account="), signature)
        // The stored value is quoted JSON text. The link must carry it unquoted, with & encoded as
        // %26 and + as %20.
        assertTrue(signature.endsWith("&redirectUrl=https://sign.example/envelope?id=1%26step=a%20b)"), signature)

        // An instance the server holds no signature for has none.
        standIn.store("ebuilder").delete("signatures", REPORT)
        assertEquals(listOf("null"), run("item-signature ${internalId(REPORT)}"))
        run("eb-logout")
    }

    companion object {
        const val PROJECT = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
        const val REPORT = "3f333df6-90a4-4fda-8dd3-9485d27cee36"
    }
}
