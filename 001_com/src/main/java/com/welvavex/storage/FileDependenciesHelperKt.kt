/*
 * Relative directory names that FileStorage.FileType uses for its directory values.
 */
@file:JvmName("FileDependenciesHelperKt")

package com.welvavex.storage

const val ATTACHMENT_RELATIVE_DIR = "attachments"
const val PROJECT_IMAGES_RELATIVE_DIR = "project_images"
const val MISCELLANEOUS_RELATIVE_DIR = "miscellaneous"
