/*
 * Pairs an envelope's state with the URL used for signing it.
 */
package com.welvavex.data.repository.workflow.signature

data class DocumentSignatureInfo(val envelopeState: EnvelopeState, val signatureUrl: String)
