/*
 * Categories a SnackbarState can carry in its type field.
 */
package com.welvavex.data.repository.util

enum class SnackbarType {
    WARNING,
    ERROR,
    INFO,
    DOCUMENT_INFO,
    DOCUMENT_ERROR,
    DOCUMENT_SUCCESS,
    WEATHER_INFO,
    SUCCESS
}
