/*
 * Lists the update modes for preplanned maps, each with a readable description, and parses stored
 * names back into a mode.
 */
package com.welvavex.data

enum class PreplannedMapUpdateMode(val description: String) {
    NO_UPDATES("No updates"),
    SYNC_WITH_FEATURE_SERVICES("Sync with feature services (default)"),
    DOWNLOAD_SCHEDULED_UPDATES("Download scheduled updates"),
    DOWNLOAD_SCHEDULED_UPDATES_AND_UPLOAD_NEW_FEATURES("Download scheduled updates and upload new features");

    companion object {
        /**
         * Returns SYNC_WITH_FEATURE_SERVICES, matching the "(default)" text in its description.
         */
        fun default(): PreplannedMapUpdateMode {
            return PreplannedMapUpdateMode.SYNC_WITH_FEATURE_SERVICES
        }

        /**
         * Matching is exact and case-sensitive, so "no_updates", null or any unknown string falls
         * back to default() instead of throwing as valueOf would.
         */
        fun fromString(value: String?): PreplannedMapUpdateMode {
            return when (value) {
                "DOWNLOAD_SCHEDULED_UPDATES_AND_UPLOAD_NEW_FEATURES" -> DOWNLOAD_SCHEDULED_UPDATES_AND_UPLOAD_NEW_FEATURES
                "SYNC_WITH_FEATURE_SERVICES" -> SYNC_WITH_FEATURE_SERVICES
                "NO_UPDATES" -> NO_UPDATES
                "DOWNLOAD_SCHEDULED_UPDATES" -> DOWNLOAD_SCHEDULED_UPDATES
                else -> default()
            }
        }
    }
}
