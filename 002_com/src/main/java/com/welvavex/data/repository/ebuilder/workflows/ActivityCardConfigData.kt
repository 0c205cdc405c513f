/*
 * Serializable holder for card badges, title, subtitle and rows, where each row is itself a list.
 */
package com.welvavex.data.repository.ebuilder.workflows

import kotlinx.serialization.Serializable

@Serializable
data class ActivityCardConfigData(
  val badges: List<Badge>,
  val title: List<Title>,
  val subtitle: List<Subtitle>,
  val rows: List<List<Row>>
)
