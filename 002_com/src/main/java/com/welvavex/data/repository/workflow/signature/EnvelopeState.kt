/*
 * Lists signing envelope states and turns integer codes into them by declaration position.
 */
package com.welvavex.data.repository.workflow.signature

enum class EnvelopeState {
    Undefined, SignatureRequired, EnvelopeSigned, UserNotInEnvelope, FilesMissing, FilesInvalidFormat, TimedOut, Closed,
    CancelledOrViewingCompleted, Saved, Sent, Discarded, ExternalSignersCorrected;

    companion object {
        fun fromInt(value: Int): EnvelopeState {
            // Code 2 gives EnvelopeSigned, while -1 or 13 gives Undefined, so reordering entries
            // changes every mapping.
            return entries.getOrNull(value) ?: Undefined
        }
    }
}
