/*
 * Seven asset identifier constants; name returns each exactly as it is spelled.
 */
package com.welvavex.data.sync.cityworkssync

enum class AssetAttributes {
    caObjectId,
    entitySid,
    entityType,
    entityUid,
    featureId,
    featureType,
    featureUid,
}
