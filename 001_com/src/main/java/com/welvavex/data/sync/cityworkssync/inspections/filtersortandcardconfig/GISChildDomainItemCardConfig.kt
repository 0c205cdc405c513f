/*
 * Builds the card layout JSON for GIS child domain items: one badge on the work_order_status
 * field, with its colors and icon taken from per-code maps, displayName as title, displayType as
 * subtitle, no rows, and an actions footer. The two private icon constants are spliced into the
 * badgeIcon map when config is built, so config is the only value callers read.
 */
package com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig

object GISChildDomainItemCardConfig {
    /**
     * Interpolated as the badgeIcon for status codes -1201 and -5201, which also share foreground
     * and background colors. Its text goes into the JSON as-is, so it must contain no double
     * quotes or backslashes.
     */
    private const val TODO_ICON =
        "iVBORw0KGgoAAAANSUhEUgAAACkAAAApCAYAAACoYAD2AAAACXBIWXMAACE4AAAhOAFFljFgAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAEvSVRBVHgB5daNCcMgEAXgRyfJCB2hmySbxM0yQkfICBkhjaC0TTXq3ekJfXAgQbwPfyDAn+V+1HLU7urpvnWT8agNb6Av+60LqAXuF6UOTQHVoTGgcaUOvQL6GChCc4DQhJYAfQwaQilAH4MGUA4QLaAlwPOcJtDSHUwhxaGUI85BikGpdzAXyYZSgaVIMpQDpCCLoVwgFZkNHcAHcpAxqK2Hn7AIALnIGHSJLW5ACxcZhN4Qb6aVaO/Qcc+gNeDs5IyL47avaBOCUhMC/rzwCeHX1QKaBYQQdHSLr24sDpSArqdGVYBc6Oe9XlERyIFODre5cVUgB5qKKBAVoFWAEIRWBUIA2gQIBrQpEASoChAFUFUgMqBdAJGAdgP0mdA50GdC50CfAd9/+HYsAnwBQ9/TTBfeFL8AAAAASUVORK5CYII="
    /**
     * Interpolated for codes -1202 and -5202, the second pair that shares one set of colors. A
     * status outside these four codes has no entry in any of the three maps.
     */
    private const val COMPLETE_ICON =
        "iVBORw0KGgoAAAANSUhEUgAAACkAAAApCAYAAACoYAD2AAAACXBIWXMAACE4AAAhOAFFljFgAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAJUSVRBVHgB1ZmNUfMwDIbf75ugI3iEbkBGyAjegG5ANmg2CEwAGwQmKExQNigbgEUdCLLl+C/leO909GpXeiLLNnaAP6B/KFNj7MrY1trGGunN2Kv9+2Ts0dpFRBA3xk7G3hPtaGwwprCSCG6fASZZddhr5GUuJrMaFRTKHoH3NpDCdz3CfqY6bY3dWiDJzx6ZoiAHwemI86RJVRvwecDPh4ySzxllTqNcGv7MHlKc7AUHCvWk4AeNGnqNSkMRIamkdqEfKbhPd8Q6gAiAnhCIOXgAFdaXgrvE7aWOPO0al5P2xHeyybOYNNMygHwaGUPHO/BabLGOpmQMnrYGbm2KjUesCzjfv7l4bTb/Z5BzPaK+CEiz7xq4E/PO0+dTvBZqDzXPYGjl0Kzfw9TA16ktfgcQcFeZr9LjdbAJOBgRv3amAsLG9k4e7kgCPEYGygUM8ixBbuDfLhXqA4o8McPdRQYuBRSHm2dJCQ66BYBSQNIWws53j/g9uxNAagCSWuZjlAL3C446D1ANQBJ/2G5qaCDUQSZoLiDgll4zbzyFGhNASwBbj69gwBFx6ioBkvjON/AOfOovTSAOWgqoPfGVr2MPtzYV4lRyDlJwa3EIBeK1udZJcR6TAy6Oyg5u2i99pNUxP+5Rd9b6pATApTX6hw4CqEa5NPy3dMmHv9CFFX2f8997A/cUUKWkeoR3lsECT9fRk+izwjlrdNAP3W8mDbEkjfD9Yq4R+A4VpXC+DK0FSNlbbWlTWL65DWWuS4Wr8YqE7ArfNTh/RUL2bOwFBa9IPgBoQh1s8NVZjAAAAABJRU5ErkJggg=="
    /**
     * Because both icons are const, the raw string's $ templates resolve to their text, and
     * trimIndent strips the common leading whitespace before callers read it.
     */
    val config = """
        {
          "showAvatar": false,
          "showViewOnMap" : true,
          "badges": [
           {
              "values": [
                "work_order_status"
              ],
              "key": "single_field",
              "foregroundColorMap": {
                "-1201": "#ff000000",
                "-5201": "#ff000000",
                "-1202": "#ff000000",
                "-5202": "#ff000000"
              },
              "backgroundColorMap": {
                "-1201": "#fffbad26",
                "-5201": "#fffbad26",
                "-1202": "#ff4ea646",
                "-5202": "#ff4ea646"
              },
              "badgeIcon": {
                "-1201": "$TODO_ICON",
                "-5201": "$TODO_ICON",
                "-1202": "$COMPLETE_ICON",
                "-5202": "$COMPLETE_ICON"
              }
            }
          ],
          "rows": [],
          "subtitle": [
            {
              "values": [
                "displayType"
              ],
              "key": "single_field"
            }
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
          { 
           "values": [
                "actions"
              ],
              "key": "single_field_actions"
          }
         ]
        }
    """.trimIndent()
}
