/*
 * Holds the attachment kind names, the path markers that FileUtils stores, and 1024-based byte
 * units.
 */
@file:JvmName("FileUtilsKt")

package com.welvavex.data.repository.attachments

const val TYPE_PHOTO = "photo"
const val TYPE_VIDEO = "video"
const val TYPE_DOC = "other"

const val INTERNAL_DB_PREFIX = "__INTERNAL__"
const val EXTERNAL_DB_PREFIX = "__EXTERNAL__"

const val ONE_KB_IN_BYTES = 1024L
const val ONE_MB_IN_BYTES = 1024 * 1024L
const val ONE_GB_IN_BYTES = 1024 * 1024 * 1024L
