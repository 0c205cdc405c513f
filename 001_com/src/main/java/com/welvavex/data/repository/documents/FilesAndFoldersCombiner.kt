/*
 * Packs the files and folders lists into a Pair as they are, with files first.
 */
package com.welvavex.data.repository.documents

import tables.File
import tables.Folder

class FilesAndFoldersCombiner {
    operator fun invoke(files: List<File>, folders: List<Folder>) = Pair(first = files, second = folders)
}
