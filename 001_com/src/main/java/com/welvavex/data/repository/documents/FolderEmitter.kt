/*
 * Turns each Triple of file rows, sub-folder rows and a folder row into one data-model Folder and
 * sends it into the producer's channel. The Triple has the shape that FolderWithContentsCombiner
 * builds from FilesAndFoldersCombiner's Pair. Child rows are converted one by one through the
 * repository's toModelFolder and toModelFile, keeping list order.
 */
package com.welvavex.data.repository.documents

import com.welvavex.data.model.Folder as DataFolder

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

import tables.File
import tables.Folder

class FolderEmitter<T>(
    private val channelFlow: ProducerScope<DataFolder>,
    private val repository: DocumentsRepository
) : FlowCollector<Triple<List<File>, List<Folder>, Folder?>> {
    override suspend fun emit(value: Triple<List<File>, List<Folder>, Folder?>) {
        val files = value.first
        val folders = value.second
        val dbFolder = value.third
        // A null folder row sends nothing, so that triple yields no value downstream.
        dbFolder?.let {
            val id = it.id
            val name = it.name
            val parent = it.parentFolderId.orEmpty()
            // A missing upload flag counts as uploadable
            val canUpload = (it.canUpload == null) || (it.canUpload != 0L)
            // send suspends while the channel has no room, so emit waits for the consumer.
            DataFolder(
                id, name, parent, canUpload,
                folders.map { f -> repository.toModelFolder(f) },
                files.map { f -> repository.toModelFile(f) }
            ).also { s -> channelFlow.send(s) }
        }
    }
}
