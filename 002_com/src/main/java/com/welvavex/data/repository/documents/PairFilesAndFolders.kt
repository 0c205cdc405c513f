/*
 * Joins the current file and subfolder lists into a pair, the first combine step of
 * loadFolderFlow.
 */
package com.welvavex.data.repository.documents

import tables.File
import tables.Folder

internal fun pairFilesAndFolders(
    files: List<File>,
    folders: List<Folder>,
) = files to folders
