/*
 * Generic upload failure exception; each read of its message fetches the shared string resource
 * anew.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

internal class DocumentUploadFailedException : Exception() {
    override val message: String
        get() = text(SharedRes.strings.document_upload_failure)
}
