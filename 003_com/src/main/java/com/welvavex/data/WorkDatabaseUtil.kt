package com.welvavex.data

import pelnetix.PelnetixInspectionAnswers
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.kmp.util.assertIds
import com.welvavex.work.WorkDatabase
import tables.PelnetixTemplateQuestions
import tables.DomainItem
import tables.DomainItemRelationship

/** Extension functions that pass-thru or call-thru any database queries or transactions to the database added to this object */
object WorkDatabaseUtil {

    fun WorkDatabase.getPelnetixTemplateQuestions(): List<PelnetixTemplateQuestions> =
        pelnetixTemplateQuestionsQueries.selectAll().executeAsList()

    fun WorkDatabase.insertDomainItemRelationShip(domainItemRelationships: Collection<DomainItemRelationship>) {
        // The whole collection goes in one transaction, so if any insert fails, none of the batch
        // is kept. The other insert helpers do the same.
        domainItemRelationshipQueries.transaction {
            domainItemRelationships.forEach { domainItemRelationship ->
                domainItemRelationshipQueries.insertFullObject(domainItemRelationship)
            }
        }
    }

    fun WorkDatabase.insertPelnetixInspectionAnswers(pelnetixAnswers: Collection<PelnetixInspectionAnswers>) {
        pelnetixInspectionAnswersQueries.transaction {
            pelnetixAnswers.forEach { pelnetixAnswer ->
                pelnetixInspectionAnswersQueries.insert(pelnetixAnswer)
            }
        }
    }

    fun WorkDatabase.insertDomainItems(domainItems: Collection<DomainItem>) {
        domainItemQueries.transaction {
            domainItems.forEach { domainItem ->
                domainItemQueries.insert(domainItem)
            }
        }
    }

    fun WorkDatabase.deleteDomainItemTree(
        ids: List<Long>,
        status: Status
    ) {
        // An empty list returns before any transaction or query runs.
        if (ids.isEmpty()) return

        transaction {
            // If assertIds throws, the transaction rolls back before any row is deleted.
            ids.forEach { assertIds(it) }
            // Delete attachments related to the domain items
            attachmentQueries.deleteByRelatedItemInternalIdsAndStatus(ids, status.name)
            // Audits are only deleted for completed items
            if (status == Status.COMPLETE) {
                auditQueries.deleteByReferenceInternalIds(ids)
            }

            // now the cross reference table
            domainItemRelationshipQueries.deleteByParentDomainItems(ids)
            // Links go in both directions, so no relationship row still points at a deleted item.
            // Children whose ids are not listed keep their domainItem rows.
            domainItemRelationshipQueries.deleteByChildDomainItems(ids)
            // Finally delete the actual domain items
            domainItemQueries.deleteByIdsAndStatus(ids, status.name)
        }
    }

    fun WorkDatabase.deleteAsset(
        id: Long
    ) {
        /*
         * Delete the asset and every relationship it takes part in, as parent or child
         */
        transaction {
            // The item and its links are removed together or not at all.
            domainItemQueries.deleteById(id)

            domainItemRelationshipQueries.deleteByChildDomainItemOrParentDomainItem(id, id)
        }
    }
}
