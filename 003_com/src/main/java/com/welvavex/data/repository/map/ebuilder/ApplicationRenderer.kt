/*
 * Builds a fixed Esri simple-renderer JSON string with one picture marker symbol. Its image, size
 * and vertical offset come from the constants declared here. These constants are spliced into a
 * raw-string template when the object initialises, so the renderer text is computed once and stays
 * constant at runtime.
 */
package com.welvavex.data.repository.map.ebuilder

object ApplicationRenderer {
  /**
   * Interpolated unquoted into the symbol's width field, so it must stay a plain number for the
   * JSON to parse; the same holds for height and yOffset.
   */
  const val width = 18

  /**
   * Paired with width to size the marker; yOffset is half of this value.
   */
  const val height = 22

  /**
   * Equals half of height (22 / 2 = 11) and feeds the symbol's yoffset while xoffset stays 0, so a
   * new height needs this updated to keep that ratio.
   */
  const val yOffset = 11

  /**
   * Placed inside a quoted JSON string without escaping, so it must not contain double quotes or
   * backslashes, which the base64 alphabet never produces; being private, it reaches callers only
   * through renderer.
   */
  private const val imageData =
    "iVBORw0KGgoAAAANSUhEUgAAADEAAABACAYAAACz4p94AAABYmlDQ1BpY2MAACiRdZC9S8NQFMVPq1LQOogOHRwyiUPU0gp2cWgrFEUwVAWrU5p+CW18JClScRNXKfgfWMFZcLCIVHBxcBBEBxHdnDopuGh43pdU2iLex+X9OJxzuVzAG1AZK/YCKOmWkUzEpLXUuuR7g4eeU6pmsqiiLAr+/bvr89H13k+IWU27dhDZT1yXzi6Xdp4CU3/9XdWfyZoa/d/UQY0ZFuCRiZVtiwneJR4xaCniquC8y8eC0y6fO56VZJz4lljSCmqGuEkspzv0fAeXimWttYPY3p/VV5fFHOpRzGETJhiKUFGBBAXhf/zTjj+OLXJXYFAujwIsykRJEROyxPPQoWESMnEIQeqQuHPrfg+t+8ltbe8VmG1wzi/a2kIDOJ2hk9Xb2ngEGBoAbupMNVRH6qH25nLA+wkwmAKG7yizYebCIXd7fwzoe+H8YwzwHQJ2lfOvI87tGoWfgSv9BxcparzsG/VjAAAABHNCSVQICAgIfAhkiAAABEJJREFUaIHVmrFv20YUh787Cm7cLrKLDhJclIbXApWHjkWlv6DS1i3W2Cm03cKjpbEo5KhLO9ressVds0idM0QBuhpmG1damlhBgKKORV4HmVIkixJJnUTmAzSceMd7P767d8fHE+jAukhDKodMfY1QOSAHpG9/Hl2EslHCBtmEm+fUPm3q6F7M1dp6kccwDhkaHZYuiDPonc4jKLwI6yKNvPcAoSyiGe6HDaJCLXMatmE4Ef0nfwyYYTsKgU1KFPgxYwdtEEyEdZFGfnCIwIpqWWiUqHCUqQapOlvEQcekpxos9ulPRqgWhizN8sp0ET9c5nBlA71jPywzh5e/iGQI8JgqRE5sctAxceVjkiEAoD+kDzrmpIt3RVgX6djmwHRMeup40oW7IoyVOskT4JFn9+/K+J+jc2Kvs4OYrDZRSHebnzZag+LIRaEOl25QFFz58N3iUMReZ4fkDqNx8uy/yHuFoYj3xQsDjIG9fRH7fxV5f7zgMfDGrSdS92M0Zg5EEYbDqRijJXMgvwEQfZcYjZitiY4jNlO4Mu+z+YiMuWZgffUR97/8kPSqwH7l0Dx/S/XJG+wrR29n0smnkOILnfc01wye7X1CenW4jprrBjvrq+S3Vij8+lKvEEFOIvRGpcZ3H48IeBdz3eD4W817SiVNiatPRPHze5jrxtQ6+a0V8lsruroEwWcSoW+7ncumAtWbJTQkac1TOh60imi1e4Hq2a/0RigJ2LpudvbHfzMjT/P8mub5W11dAtgSQVfnHUvHV75C7CuH8qPXOrsDxWuJo57rvGerfUPhl5ecPv13IMa+6lF98obt2j/6Fzvh2oK9toXg4ezaCUXIokQ4rdk1E0xP/tlfWvfaVzrXiyXSpZZd64dYpX6L2ZiotMBbJ6R7Eqcl0REn4Ilwei2U3lC7FBx+B09EfbOLckN/3IiZJvV+bna47ZDqLC5rotEfSjCeAfy+3UCRX7I14VHYHGU3veLoBlA5gb7MxI4QlZHinQpJ98aYF2DSVjzp3hjzAvh9KdpvPyaJuagJXgC/lyJH7CZy3XBFYdLfk0X042/ChpX7s7cujOP/enqUrSNoLsiicChsnJuK3+Xp79g9UU7EsBJOmfqmrx3TRSRhWLmqOuvwSrBjEXFFK59oNE6wlI1zXUbpy4oEQmH7RaNxgomob3Zx3dJS54cQFb9oNE7w5Fl9o8Wy5oerqmHOPYU/tLV/WQf5IHS74JxRy5bCNAifxqxtWAtbPxQ2znU5bLNoudjedUn7RPcm8pT1wI/oBxmtjolUDS0faRRdXLEddCKPEz0rXs/0n9y8HlF0cd1CVAEwb2q/nrHnD73u7m3ki8x852I9rMscUjZCZxGVW+Zo42Te7vWIgPBCNAkAnSIguBCNAkC3CJgtRLMAWIQI8BeyAAGwKBEwuo4ouginpOuU/nKxOib77QbWZW6R3fwProB483zlfDUAAAAASUVORK5CYII="

  // Esri simple renderer JSON with a picture marker symbol built from the embedded PNG
  val renderer = """{
    "symbol": {
     "imageData": "$imageData",
      "width": $width,
      "height": $height,
      "xoffset": 0,
      "angle": 0,
      "yoffset": $yOffset,
      "contentType": "image/png",
      "type": "esriPMS"
    },
    "type": "simple"
}"""
}
