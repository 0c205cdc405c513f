/*
 * Appends a possibly null folder row to the files-and-folders Pair, giving the Triple that
 * FolderEmitter reads.
 */
package com.welvavex.data.repository.documents

import tables.File
import tables.Folder

class FolderWithContentsCombiner {
    operator fun invoke(pair: Pair<List<File>, List<Folder>>, dbFolder: Folder?) = Triple(pair.first, pair.second, dbFolder)
}
