/*
 * Attachment content categories, with FILE as the generic kind.
 */
package com.welvavex.data.repository.attachments

enum class AttachmentType {
    PHOTO,
    VIDEO,
    AUDIO,
    DOCUMENT,
    SPREADSHEET,
    PRESENTATION,
    PDF,
    ARCHIVE,
    FILE,
}
