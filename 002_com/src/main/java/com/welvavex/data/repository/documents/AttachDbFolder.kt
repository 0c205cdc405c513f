/*
 * Bundles a files-and-subfolders pair with the folder row into one triple.
 */
package com.welvavex.data.repository.documents

import tables.File
import tables.Folder

internal fun attachDbFolder(
    pair: Pair<List<File>, List<Folder>>,
    dbFolder: Folder?
) = Triple(pair.first, pair.second, dbFolder)
