/*
 * Holds fixed JSON text for a card layout that titles GIS saved-query asset items by displayValue
 * and subtitles them by description.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

object GISSavedQueryAssetItemCardConfig {
    val config = """{
  "symbol": "",
  "rows": [],
  "subtitle": [
    {
      "values": [
        "description"
      ],
      "key": "single_field"
    }
  ],
  "title": [
    {
      "values": [
        "displayValue"
      ],
      "key": "single_field"
    }
  ],
  "footer" : []
}"""
}
