/*
 * Defines three fixed attribute keys whose name() matches their lowercase spelling.
 */
package com.welvavex.data.sync.cityworkssync

enum class CommonAttributes {
    lastSyncedTime,
    status,
    cwAttachments
}
