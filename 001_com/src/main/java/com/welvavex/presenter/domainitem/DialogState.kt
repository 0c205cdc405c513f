/*
 * Immutable description of one dialog: tag, type, title, content, button labels and callbacks.
 * Every field has a default, so DialogState() is a TEXT_INFO_CONTENT dialog with nothing else set.
 */
package com.welvavex.presenter.domainitem

import kotlinx.coroutines.CoroutineScope

data class DialogState(
    val tag: DialogTag = DialogTag.DEFAULT,
    val dialogType: DialogType = DialogType.TEXT_INFO_CONTENT,
    val dialogTitle: String? = null,
    val dialogBackButtonTitle: String? = null,
    val listContent: List<DialogListContentItem>? = null,
    val textContent: String? = null,
    val positiveButtonText: String? = null,
    val negativeButtonText: String? = null,
    val neutralButtonText: String? = null,
    val performedAction: DialogAction? = null,
    val extraArgs: Map<ExtraArgKey, Any>? = null,
    val onSelected: ((item: DialogListContentItem, args: Map<ExtraArgKey, Any>?, scope: CoroutineScope) -> Unit)? = null,
    val onCancelled: (() -> Unit)? = null
)
