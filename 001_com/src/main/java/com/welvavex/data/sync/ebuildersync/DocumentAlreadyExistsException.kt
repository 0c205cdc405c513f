/*
 * Exception whose message is looked up from a shared string resource on every read, not stored at
 * construction.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

internal class DocumentAlreadyExistsException : Exception() {
    override val message: String
        get() = text(SharedRes.strings.document_upload_failure_versioning_not_allowed)
}
