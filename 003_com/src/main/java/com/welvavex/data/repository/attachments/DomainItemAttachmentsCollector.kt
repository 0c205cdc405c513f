/*
 * Turns each list of attachment rows from an upstream flow into domain models, passing every
 * result on to the wrapped collector.
 */
package com.welvavex.data.repository.attachments

import kotlinx.coroutines.flow.FlowCollector
import tables.AttachmentsByRelatedInternalId

class DomainItemAttachmentsCollector<T>(
    private val collector: FlowCollector<List<AttachmentDomainModel>>,
    private val repository: AttachmentRepository,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val list = value as List<AttachmentsByRelatedInternalId>
        // Leave out attachments named with the "sig_" prefix, order the rest by name
        val sortedAttachments = list.filterNot { it.name.startsWith("sig_") }
            .sortedBy { it.name }
            .map { with(repository) { it.transformToDomainModel() } }

        // Exactly one list goes downstream per upstream emission, and it is empty when every row
        // has the "sig_" prefix.
        collector.emit(sortedAttachments)
    }
}
