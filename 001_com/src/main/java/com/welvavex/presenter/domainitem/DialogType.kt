/*
 * Dialog kinds: text, three list styles, and unsupported-action or network-error screens.
 */
package com.welvavex.presenter.domainitem

enum class DialogType {
    TEXT_INFO_CONTENT,
    LIST_CONTENT,
    LIST_WITH_DRILL_DOWN,
    LIST_WITH_SELECT_AND_SUBMIT,
    UNSUPPORTED_ACTION,
    NETWORK_ERROR
}
