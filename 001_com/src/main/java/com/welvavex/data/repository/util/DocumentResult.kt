/*
 * Carries the documents returned by a picker, with optional camera type, target and gallery mode.
 */
package com.welvavex.data.repository.util

data class DocumentResult(
    val documentsInfo: List<DocumentInfo>,
    val cameraDocumentType: CameraDocumentType?,
    val documentActionTarget: DocumentActionTarget?,
    val gallerySelectionMode: GallerySelectionMode = GallerySelectionMode.SINGLE
)
