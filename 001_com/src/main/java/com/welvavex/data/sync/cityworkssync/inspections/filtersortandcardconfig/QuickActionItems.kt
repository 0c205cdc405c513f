/*
 * Lists the quick actions an item screen can offer, each tied to a localized label and a
 * per-action argument map. Each constant is a single shared instance, so quickActionData acts as
 * app-wide mutable state: whatever one caller puts into MAP's map is seen by every later reader of
 * MAP, until it is replaced or cleared.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

import com.welvavex.presenter.domainitem.ExtraArgKey
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Every displayName is computed once, when the enum class is first initialized, because it is a
 * constructor argument of its constant.
 */
enum class QuickActionItems(
    var quickActionData: MutableMap<ExtraArgKey, Any> = mutableMapOf(),
    val displayName: String
) {
    MAP(displayName = text(SharedRes.strings.map)),
    DIRECTIONS(displayName = text(SharedRes.strings.directions)),
    ATTACH(displayName = text(SharedRes.strings.attach)),
    MORE(displayName = text(SharedRes.strings.more)),
    ZOOM(displayName = text(SharedRes.strings.zoom)),
    ZOOM_TO_LOCATION(displayName = text(SharedRes.strings.zoom_to_location)),
    LOCATE(displayName = text(SharedRes.strings.locate)),
    CREATE_RELATED_ACTIVITY(displayName = text(SharedRes.strings.create_related_activity)),
    CREATE_ACTIVITY(displayName = text(SharedRes.strings.create_activity)),
    OPEN_IN_WEB_APP(displayName = text(SharedRes.strings.open_in_web_app)),
    MANUAL_SYNC(displayName = text(SharedRes.strings.sync)),
    DUPLICATE(displayName = text(SharedRes.strings.duplicate)),
    VIEW_ASSET_DETAILS(displayName = text(SharedRes.strings.view_asset_details)),
    VIEW_ACTIVITIES_DETAILS(displayName = text(SharedRes.strings.view_activity_details)),
    DISCARD_DRAFT(displayName = text(SharedRes.strings.discard_local_draft)),
    EDIT(displayName = text(SharedRes.strings.edit)),
    DELETE(displayName = text(SharedRes.strings.delete)),
    DOCUMENTS(displayName = text(SharedRes.strings.documents)),
    MODEL_3D(displayName = text(SharedRes.strings.three_d_model)),
    OPEN_BCF_TOPIC_IN_WEB_APP(displayName = text(SharedRes.strings.open_bcf_topic_in_web)),
    /**
     * Uses the same string resource as DELETE, so displayName alone cannot tell these two
     * constants apart.
     */
    ATTACHMENT_DELETE(displayName = text(SharedRes.strings.delete)),
    ATTACHMENT_DESCRIPTION(displayName = text(SharedRes.strings.description)),
    ATTACHMENT_MARKUP(displayName = text(SharedRes.strings.markup)),
    ATTACHMENT_RENAME(displayName = text(SharedRes.strings.rename_or_notes)),
    ATTACHMENT_VIEW(displayName = text(SharedRes.strings.view_attachment)),
}
