package com.welvavex.data.repository.domainitem

/**
 * CustomFieldPage is a class that represents a single page on the Custom Field screen
 * @param id is from the database, e.e. "wot4".
 * @param name is from the database, e.e. "Constructed Info".
 * @property fields is the list of fields that will be displayed on the page.
 * @property isPageScrollable is set to true if the fields should be rendered as a vertical scrolling list that could go offscreen.
 * @property show is set to true if the page needs to be shown. Default value is true.
 */
data class CustomFieldPage(
    val id: String,
    val name: String,
    val fields: List<String>,
    val isPageScrollable: Boolean = true,
    val show: Boolean = true,
    var attributeUIStateColumnName: String? = null,
    val displayAsTab: Boolean = true,
    var hasLocationField: Boolean = false,
    var hasWeatherField: Boolean = false
)
