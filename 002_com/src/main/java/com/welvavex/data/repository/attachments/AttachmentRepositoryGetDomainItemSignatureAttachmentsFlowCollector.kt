/*
 * Relays each emitted batch of attachment rows downstream as domain models, keeping only rows
 * whose name starts with "sig_".
 */
package com.welvavex.data.repository.attachments

import kotlinx.coroutines.flow.FlowCollector
import tables.AttachmentsByRelatedInternalId

internal class AttachmentRepositoryGetDomainItemSignatureAttachmentsFlowCollector<T>(
	private val downstream: FlowCollector<*>,
	private val repository: AttachmentRepository
) : FlowCollector<List<AttachmentsByRelatedInternalId>> {
	override suspend fun emit(value: List<AttachmentsByRelatedInternalId>) {
		(downstream as FlowCollector<Any?>).emit(value.asSequence().filter { attachment ->
			attachment.name.startsWith("sig_")
		}.map { attachment ->
			with(repository) { attachment.transformToDomainModel() }
		}.toList())
	}
}
