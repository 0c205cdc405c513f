package com.welvavex.storage

/**
 * FileDependenciesHelper is a model class that holds injectable dependencies required for file-related operations.
 * This class is used to provide platform-specific implementations of file storage and file viewing functionalities.
 *
 * - [fileStorage]:  is an instance of the FileStorage interface, which encapsulates all file operations such as read, write, delete, etc.
 * - [fileViewer]: is an instance of the FileViewHelperInterface, which manages actions for opening attachments in external apps like images, documents, etc.
 *
 * @constructor Creates an instance of FileDependenciesHelper with the given FileStorage and FileViewHelperInterface.
 */

class FileDependenciesHelper(
    override val fileStorage: FileStorage,
    private val fileViewer: FileViewHelperInterface
) : FileDependenciesHelperInterface {
    /**
     * Exposes the constructor's viewer through the interface property. Every call returns that
     * same instance, so no new viewer is created.
     */
    override val fileViewHelper: FileViewHelperInterface
        get() = fileViewer
}
