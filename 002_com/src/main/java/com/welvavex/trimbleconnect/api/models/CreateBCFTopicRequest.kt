package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to create a BCF topic
 */
@Serializable
data class CreateBCFTopicRequest(
    @SerialName("guid")
    val guid: String,
    @SerialName("title")
    val title: String,
    @SerialName("topic_status")
    val topicStatus: String,
    @SerialName("labels")
    val labels: List<String>
)
