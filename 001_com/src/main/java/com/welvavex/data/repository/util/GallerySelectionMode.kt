/*
 * Sets how many gallery items one pick may return; SINGLE is the DocumentResult default.
 */
package com.welvavex.data.repository.util

enum class GallerySelectionMode {
    SINGLE,
    MULTIPLE
}
