package com.welvavex.wachs.models

/**
 * Map values cannot be null; equality compares attachments and initialValues by content.
 */
data class FormExtras(val attachments:List<WachsAttachmentInfo>, val initialValues: Map<String,Any>)
