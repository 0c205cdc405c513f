/*
 * Lists the sources a camera document can come from and converts each one to and from its exact
 * name.
 */
package com.welvavex.data.repository.util

enum class CameraDocumentType {
    CAMERA,
    GALLERY,
    VIDEO,
    MAP_CAPTURE;

    override fun toString(): String =
        when (this) {
            CAMERA -> "CAMERA"
            GALLERY -> "GALLERY"
            VIDEO -> "VIDEO"
            MAP_CAPTURE -> "MAP_CAPTURE"
        }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "camera" or any unknown text returns null
         * instead of throwing.
         */
        fun fromString(value: String): CameraDocumentType? =
            when (value) {
                CAMERA.toString() -> CAMERA
                GALLERY.toString() -> GALLERY
                VIDEO.toString() -> VIDEO
                MAP_CAPTURE.toString() -> MAP_CAPTURE
                else -> null
            }
    }
}
