/*
 * Four content modes for a page, starting with DEFAULT.
 */
package com.welvavex.data.repository.attributedefinition

enum class PageContentType {
    DEFAULT,
    MATERIAL_EDITOR,
    CONFIRM_REVIEW,
    EDIT,
}
