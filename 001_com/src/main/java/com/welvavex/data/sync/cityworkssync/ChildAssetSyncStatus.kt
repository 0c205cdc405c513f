/*
 * Five sync states; ADDED and ADDED_UNSYNCED are distinct constants.
 */
package com.welvavex.data.sync.cityworkssync

enum class ChildAssetSyncStatus(){
    SYNCED,
    UNSYNCED,
    DELETED,
    ADDED,
    ADDED_UNSYNCED
}
