package com.welvavex.data.repository.util

/**
 * Defines the duration for which the snackbar should be visible.
 *
 *  - [SHORT]: Short duration.
 *  - [LONG]: Long duration.
 *  - [INDEFINITE]: Indefinite duration.
 */
enum class Duration { SHORT, LONG, INDEFINITE }
