/*
 * Holds an immutable description of a dialog: its kind, title, list or text content, button
 * labels, the last action and callbacks for selection and cancellation.
 */
package com.welvavex.presenter.domainitem

import kotlinx.coroutines.CoroutineScope

/**
 * Every field has a default, so DialogState() describes a cancellable text-info dialog with no
 * content; onSelected takes a non-null args map even though extraArgs may be null.
 */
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
    val onSelected: ((DialogListContentItem, Map<ExtraArgKey, Any>, CoroutineScope) -> Unit)? = null,
    val onCancelled: (() -> Unit)? = null,
    val isCancellable: Boolean = true
)
