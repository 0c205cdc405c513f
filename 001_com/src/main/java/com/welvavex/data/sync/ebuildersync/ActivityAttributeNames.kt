package com.welvavex.data.sync.ebuildersync

/**
 * Renaming an entry changes its name string, including the lower-case spelling of location.
 */
enum class ActivityAttributeNames {
    location,
    LocationId // Location domain item Id
}
