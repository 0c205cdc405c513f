package com.welvavex.storage

/**
 * This interface provides the file storage and file viewing dependencies.
 */
interface FileDependenciesHelperInterface {
    /**
     * Read-only; each implementation decides which storage and viewer it supplies.
     */
    val fileStorage: FileStorage
    val fileViewHelper: FileViewHelperInterface
}
