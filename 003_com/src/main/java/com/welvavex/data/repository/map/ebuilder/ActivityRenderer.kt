/*
 * Keeps the activity layer's drawing info as a JSON string whose marker size comes from a
 * constant.
 */
package com.welvavex.data.repository.map.ebuilder

/**
 * Drawing info of the activity layer: a simple renderer with a blue circle marker, outlined in
 * white, so activities stand apart from the application layer's picture marker.
 */
object ActivityRenderer {
  /**
   * Interpolated into the symbol size by the template, so editing it alone resizes the marker.
   */
  const val size = 12

  val renderer = """{
  "renderer": {
    "symbol": {
      "color": [0, 99, 163, 255],
      "size": $size,
      "angle": 0,
      "xoffset": 0,
      "yoffset": 0,
      "style": "esriSMSCircle",
      "outline": {
        "color": [255, 255, 255, 255],
        "width": 1,
        "style": "esriSLSSolid",
        "type": "esriSLS"
      },
      "type": "esriSMS"
    },
    "type": "simple"
  }
}"""
}
