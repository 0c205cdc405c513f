/*
 * Declares string keys for the card footer's actions and attachments items.
 */
@file:JvmName("CardConfigKt")

package com.welvavex.data.repository.domainitem

val CARD_FOOTER_ITEM_ACTIONS_KEY = "single_field_actions"
val CARD_FOOTER_ITEM_ATTACHMENTS_KEY = "single_field_attachments"
