package com.welvavex.data.repository.ebuilder.workflows

import kotlinx.serialization.Serializable

/**
 * Only isDetailsMultiLine has a default, so decoding fails when any other key is missing.
 */
@Serializable
data class CommentCardConfigData(
    val showViewOnMap: Boolean,
    val badges: List<Badge>,
    val title: List<Title>,
    val subtitle: List<Subtitle>,
    val rows: List<List<Row>>,
    val footer: List<Row>,
    val isDetailsMultiLine: Boolean = false,
)
