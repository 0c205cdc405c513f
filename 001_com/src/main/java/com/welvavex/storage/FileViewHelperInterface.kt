package com.welvavex.storage

/**
 * An interface for managing file viewing operations.
 * This interface allows opening various file types (e.g., images, documents) based on their MIME type.
 */
interface FileViewHelperInterface {

    /**
     * Opens an attachment based on its media path and content type.
     * The implementation of this method will handle opening the file in the appropriate viewer based on its MIME type.
     * @param mediaPath The file path of the media (image, document, etc.) to be opened.
     * @param contentType The MIME type of the file to determine how it should be opened (e.g., "image/jpeg", "application/pdf").
     * @return Returns true if the file was opened successfully, otherwise false.
     */
    fun viewAttachment(mediaPath: String?, contentType: String): Boolean
}
