/*
 * Holds a fixed JSON card layout for smart forms: the title shows only displayName, with no
 * avatar, badges or rows.
 */
package com.welvavex.data.sync.forms

object SmartFormsCardConfig {
    val config = """{
  "showAvatar": false,
  "showViewOnMap" : true,
  "badges": [],
  "rows": [],
  "subtitle": [
    
  ],
  "title": [
    {
      "values": [
        "displayName"
      ],
      "key": "single_field"
    }
  ],
  "footer" : [
 ]
}"""
}
