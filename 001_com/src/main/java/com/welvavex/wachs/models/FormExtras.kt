package com.welvavex.wachs.models

/**
 * Map values cannot be null; equality compares attachments and values by content.
 */
data class FormExtras(val attachments:List<WachsAttachmentInfo>, val values: Map<String,Any>)
