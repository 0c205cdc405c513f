@file:JvmName("FieldTypeKt")

package com.welvavex.data.repository.domainitem

/**
 * Character which is used to separate file name and file extension parts inside some attribute values.
 * e.g. "document1|.pdf"
 * */
const val FIELD_TYPE_FILE_PARTS_SEPARATOR = "|"
